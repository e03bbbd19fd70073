/*
 * Holds display settings for an event as a mutable Parcelable bean: line and fill colour, width
 * and opacity, two icons, a z-index offset and several flags. writeToParcel packs all twelve
 * fields into one Bundle under fixed keys. The private Parcel constructor, reached through
 * CREATOR, reads those keys back, so both key lists must change together. Only the public
 * constructor applies defaults; an unparceled object takes exactly what was written.
 */
package crc.eventreportskit.models.json;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class TGEventRepresentation implements Parcelable
{
    /**
     * Android finds this by its exact name when unmarshalling; createFromParcel hands off to the
     * private Parcel constructor.
     */
    public static final Parcelable.Creator<TGEventRepresentation> CREATOR = new Parcelable.Creator<TGEventRepresentation>()
            {

                public TGEventRepresentation createFromParcel(Parcel in)
                {
                    return new TGEventRepresentation(in);
                }

                public TGEventRepresentation[] newArray(int size)
                {
                    return new TGEventRepresentation[size];
                }
            };

    /**
     * Keys shared by writeToParcel and the Parcel constructor; a key changed on one side only
     * reads back as null, 0, false or "".
     */
    private static final String COLOR_KEY = "color";
    private static final String LINE_WIDTH_KEY = "lineWidth";
    private static final String LINE_OPACITY_KEY = "lineOpacity";
    private static final String FILL_COLOR_KEY = "fillColor";
    private static final String FILL_OPACITY_KEY = "fillOpacity";
    private static final String ICON_PROPERTIES_KEY = "iconProperties";
    private static final String DELAY_ICON_PROPERTIES_KEY = "delayIconProperties";
    private static final String Z_INDEX_OFFSET_KEY = "zIndexOffset";
    private static final String EXTENT_ALWAYS_VISIBLE_KEY = "extentAlwaysVisible";
    private static final String HIDE_ICON_KEY = "hideIcon";
    private static final String DISPLAY_CONDITIONS_KEY = "displayConditions";
    private static final String INCLUDE_TRAFFIC_DISPLAY_KEY = "includeTrafficDisplay";

    /**
     * m_color starts as "", while m_fillColor, both icon fields and m_displayConditions start
     * null.
     */
    private String m_color = "";
    private double m_lineWidth;
    private double m_lineOpacity;
    private String m_fillColor;
    private double m_fillOpacity;
    private TGIconProperties m_iconProperties;
    private TGIconProperties m_delayIconProperties;
    private int m_zIndexOffset;
    private boolean m_extentAlwaysVisible;
    private boolean m_hideIcon;
    private TGDisplayConditions m_displayConditions;
    private boolean m_includeTrafficDisplay = false;



    /**
     * Defaults are width 5, line opacity 0.7 and fill opacity 0.2. The opacities are float
     * literals widened to double, so the stored values are about 0.699999988 and 0.200000003.
     */
    public TGEventRepresentation()
    {
        m_lineOpacity = 0.7f;
        m_lineWidth = 5;
        m_fillOpacity = 0.2f;
    }

    /**
     * Every field is replaced from the Bundle, so the constructor defaults above do not apply. An
     * absent double key reads as 0.0, not 5 or 0.7.
     */
    private TGEventRepresentation(Parcel in)
    {
        // The class loader lets the Bundle rebuild the nested icon and condition objects.
        Bundle b = in.readBundle(TGEventRepresentation.class.getClassLoader());
        // The default maps both an absent key and a stored null to "". By contrast, m_fillColor
        // below uses plain getString and keeps a null.
        m_color = b.getString(COLOR_KEY, "");
        m_lineWidth = b.getDouble(LINE_WIDTH_KEY);
        m_lineOpacity = b.getDouble(LINE_OPACITY_KEY);
        m_fillColor = b.getString(FILL_COLOR_KEY);
        m_fillOpacity = b.getDouble(FILL_OPACITY_KEY);
        m_iconProperties = b.getParcelable(ICON_PROPERTIES_KEY);
        m_delayIconProperties = b.getParcelable(DELAY_ICON_PROPERTIES_KEY);
        m_zIndexOffset = b.getInt(Z_INDEX_OFFSET_KEY);
        m_extentAlwaysVisible = b.getBoolean(EXTENT_ALWAYS_VISIBLE_KEY);
        m_hideIcon = b.getBoolean(HIDE_ICON_KEY);
        m_displayConditions = b.getParcelable(DISPLAY_CONDITIONS_KEY);
        // The explicit false equals what getBoolean returns for an absent key anyway.
        m_includeTrafficDisplay = b.getBoolean(INCLUDE_TRAFFIC_DISPLAY_KEY, false);
    }

    /**
     * 0 means the flattened contents hold no file descriptors.
     */
    public int describeContents()
    {
        return 0;
    }

    public String getColor()
    {
        return m_color;
    }

    public void setColor(String color)
    {
        m_color = color;
    }

    public double getLineWidth()
    {
        return m_lineWidth;
    }

    public void setLineWidth(double lineWidth)
    {
        m_lineWidth = lineWidth;
    }

    public double getLineOpacity()
    {
        return m_lineOpacity;
    }

    public void setLineOpacity(double lineOpacity)
    {
        m_lineOpacity = lineOpacity;
    }

    public String getFillColor()
    {
        return m_fillColor;
    }

    public void setFillColor(String fillColor)
    {
        m_fillColor = fillColor;
    }

    public double getFillOpacity()
    {
        return m_fillOpacity;
    }

    public void setFillOpacity(double fillOpacity)
    {
        m_fillOpacity = fillOpacity;
    }

    public TGIconProperties getIconProperties()
    {
        return m_iconProperties;
    }

    public void setIconProperties(TGIconProperties iconProperties)
    {
        m_iconProperties = iconProperties;
    }

    public TGIconProperties getDelayIconProperties()
    {
        return m_delayIconProperties;
    }

    public void setDelayIconProperties(TGIconProperties delayIconProperties)
    {
        m_delayIconProperties = delayIconProperties;
    }

    public int getZIndexOffset()
    {
        return m_zIndexOffset;
    }

    public void setZIndexOffset(int zIndexOffset)
    {
        m_zIndexOffset = zIndexOffset;
    }

    public boolean getExtentAlwaysVisible()
    {
        return m_extentAlwaysVisible;
    }

    public void setExtentAlwaysVisible(boolean extentAlwaysVisible)
    {
        m_extentAlwaysVisible = extentAlwaysVisible;
    }

    public boolean getHideIcon()
    {
        return m_hideIcon;
    }

    public void setHideIcon(boolean hideIcon)
    {
        m_hideIcon = hideIcon;
    }

    public TGDisplayConditions getDisplayConditions()
    {
        return m_displayConditions;
    }

    public void setDisplayConditions(TGDisplayConditions displayConditions)
    {
        m_displayConditions = displayConditions;
    }

    public boolean getIncludeTrafficDisplay()
    {
        return m_includeTrafficDisplay;
    }

    public void setIncludeTrafficDisplay(boolean includeTrafficDisplay)
    {
        m_includeTrafficDisplay = includeTrafficDisplay;
    }

    public void writeToParcel(Parcel out, int flags)
    {
        // 12 is an initial capacity matching the twelve keys always written below.
        Bundle b = new Bundle(12);
        b.putString(COLOR_KEY, m_color);
        b.putDouble(LINE_WIDTH_KEY, m_lineWidth);
        b.putDouble(LINE_OPACITY_KEY, m_lineOpacity);
        b.putString(FILL_COLOR_KEY, m_fillColor);
        b.putDouble(FILL_OPACITY_KEY, m_fillOpacity);
        // Null icons or conditions are stored as null entries, and getParcelable returns null for
        // them on reading.
        b.putParcelable(ICON_PROPERTIES_KEY, m_iconProperties);
        b.putParcelable(DELAY_ICON_PROPERTIES_KEY, m_delayIconProperties);
        b.putInt(Z_INDEX_OFFSET_KEY, m_zIndexOffset);
        b.putBoolean(EXTENT_ALWAYS_VISIBLE_KEY, m_extentAlwaysVisible);
        b.putBoolean(HIDE_ICON_KEY, m_hideIcon);
        b.putParcelable(DISPLAY_CONDITIONS_KEY, m_displayConditions);
        b.putBoolean(INCLUDE_TRAFFIC_DISPLAY_KEY, m_includeTrafficDisplay);
        out.writeBundle(b);
    }
}
