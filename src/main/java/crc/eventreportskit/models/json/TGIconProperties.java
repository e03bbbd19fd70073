/*
 * Carries an icon's image string and integer width and height as a Parcelable bean. writeToParcel
 * packs them into a three-entry Bundle, and the private Parcel constructor, called through
 * CREATOR, reads them back by the same keys.
 */
package crc.eventreportskit.models.json;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class TGIconProperties implements Parcelable
{
    public static final Parcelable.Creator<TGIconProperties> CREATOR = new Parcelable.Creator<TGIconProperties>()
            {

                public TGIconProperties createFromParcel(Parcel in)
                {
                    return new TGIconProperties(in);
                }

                public TGIconProperties[] newArray(int size)
                {
                    return new TGIconProperties[size];
                }
            };

    private static final String IMAGE_KEY = "image";
    private static final String WIDTH_KEY = "width";
    private static final String HEIGHT_KEY = "height";

    /**
     * The image starts as "". Width and height start at 0 and also read back as 0 if their keys
     * are absent.
     */
    private String m_image = "";
    private int m_width;
    private int m_height;



    public TGIconProperties()
    {

    }

    private TGIconProperties(Parcel in)
    {
        Bundle b = in.readBundle(TGIconProperties.class.getClassLoader());
        // A null image set through setImage(null) comes back as "" because of this default.
        m_image = b.getString(IMAGE_KEY, "");
        m_width = b.getInt(WIDTH_KEY);
        m_height = b.getInt(HEIGHT_KEY);
    }

    public int describeContents()
    {
        return 0;
    }

    public String getImage()
    {
        return m_image;
    }

    public void setImage(String image)
    {
        m_image = image;
    }

    public int getWidth()
    {
        return m_width;
    }

    public void setWidth(int width)
    {
        m_width = width;
    }

    public int getHeight()
    {
        return m_height;
    }

    public void setHeight(int height)
    {
        m_height = height;
    }

    public void writeToParcel(Parcel out, int flags)
    {
        Bundle b = new Bundle(3);
        b.putString(IMAGE_KEY, m_image);
        b.putInt(WIDTH_KEY, m_width);
        b.putInt(HEIGHT_KEY, m_height);
        out.writeBundle(b);
    }
}
