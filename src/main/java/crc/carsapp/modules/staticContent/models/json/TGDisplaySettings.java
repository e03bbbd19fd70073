/*
 * Holds two display flags, whether to show the user's distance and whether to hide the map, and
 * carries them between Android components as a Parcelable. writeToParcel packs both flags into one
 * Bundle under fixed keys. The private Parcel constructor, reached through CREATOR, reads that
 * same Bundle back, so the keys and the single-Bundle layout must match on both sides.
 */
package crc.carsapp.modules.staticContent.models.json;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class TGDisplaySettings implements Parcelable
{
    private boolean m_uiShouldDisplayUserDistance;
    private boolean m_shouldHideMap;
    
    /**
     * These Bundle keys are shared by writeToParcel and the Parcel constructor, so renaming one
     * breaks the reading of data written with the other.
     */
    private static final String DISPLAY_SETTINGS_DISTANCE_KEY = "displayDistance";
    private static final String DISPLAY_SETTINGS_HIDE_MAP_KEY = "hideMap";

    /**
     * Both flags start false, the Java default for boolean fields.
     */
    public TGDisplaySettings() { }

    /**
     * @return the m_uiShouldDisplayUserDistance
     */
    public boolean getDisplayDistance() 
    {
        return m_uiShouldDisplayUserDistance;
    }

    /**
     * @param shouldDisplayUserDistance the m_uiShouldDisplayUserDistance to set
     */
    public void setDisplayDistance(boolean shouldDisplayUserDistance) 
    {
        m_uiShouldDisplayUserDistance = shouldDisplayUserDistance;
    }

    /**
     * Returns false by default
     * @return true if should hide map, false otherwise
     */
    public boolean getHideMap()
    {
        return m_shouldHideMap;
    }

    public void setHideMap(boolean shouldHideMap)
    {
        m_shouldHideMap = shouldHideMap;
    }

    /**
     * The Parcelable contract requires this static field, which the framework uses to rebuild
     * single instances and arrays.
     */
    public static final Parcelable.Creator<TGDisplaySettings> CREATOR =
            new Parcelable.Creator<TGDisplaySettings>()
            {
                public TGDisplaySettings createFromParcel(Parcel in)
                {
                        return new TGDisplaySettings(in);
                }
                public TGDisplaySettings[] newArray(int size)
                {
                        return new TGDisplaySettings[size];
                }
            };

    //allow recreation as parcel
    private TGDisplaySettings(Parcel in)
    {
        Bundle data = in.readBundle(TGDisplaySettings.class.getClassLoader());
        // getBoolean yields false when a key is absent, so a Bundle missing either key restores
        // that flag as false.
        m_uiShouldDisplayUserDistance = data.getBoolean(DISPLAY_SETTINGS_DISTANCE_KEY);
        m_shouldHideMap = data.getBoolean(DISPLAY_SETTINGS_HIDE_MAP_KEY);
    }
    
    public void writeToParcel(Parcel dest, int flags)
    {
        Bundle data = new Bundle(2);
        data.putBoolean(DISPLAY_SETTINGS_DISTANCE_KEY, m_uiShouldDisplayUserDistance);
        data.putBoolean(DISPLAY_SETTINGS_HIDE_MAP_KEY, m_shouldHideMap);
        dest.writeBundle(data);
    }

    public int describeContents()
    {
        // Zero means the parcel carries no file descriptors.
        return 0;
    }

}
