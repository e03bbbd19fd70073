/*
 * Holds one rest area image's last-update text, URL and weight, and makes it a Parcelable so it
 * can travel in intents or bundles. writeToParcel and the protected Parcel constructor must keep
 * the same field order, and the platform uses CREATOR to rebuild instances.
 */
package crc.carsapp.modules.restAreas.models;

import android.os.Parcel;
import android.os.Parcelable;

public class RestAreaImage implements Parcelable {
    private static final String LOG_TAG = "RestAreaImage";

    private String m_lastUpdate;
    private String m_imageUrl;
    private Integer m_weight;

    public String getLastUpdate(){
        return m_lastUpdate;
    }
    public void setLastUpdate(String lastUpdate){
        m_lastUpdate = lastUpdate;
    }
    public String getImageUrl(){
        return m_imageUrl;
    }
    public void setImageUrl(String imageUrl){
        m_imageUrl = imageUrl;
    }
    public Integer getWeight(){
        return m_weight;
    }
    public void setWeight(Integer weight){
        m_weight = weight;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(m_lastUpdate);
        dest.writeString(m_imageUrl);
        // writeValue is used instead of a primitive write so a null weight survives; readValue in
        // the parcel constructor restores it as null.
        dest.writeValue(m_weight);
    }

    public RestAreaImage(){

    }
    @Override
    public int describeContents() {
        return 0;
    }
    protected RestAreaImage(Parcel in) {
        m_lastUpdate = in.readString();
        m_imageUrl = in.readString();
        // Integer's class loader is enough to read back the boxed value that writeValue stored.
        m_weight = (Integer)in.readValue(Integer.class.getClassLoader());
    }

    public static final Creator<RestAreaImage> CREATOR = new Creator<RestAreaImage>() {
        @Override
        public RestAreaImage createFromParcel(Parcel in) {
            return new RestAreaImage(in);
        }

        @Override
        public RestAreaImage[] newArray(int size) {
            return new RestAreaImage[size];
        }
    };
}
