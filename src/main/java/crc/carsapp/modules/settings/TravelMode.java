package crc.carsapp.modules.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import crc.carsapp.R;
import crc.carsapp.util.AppModuleConfigurator;

public enum TravelMode
{
    /**
     * The string values are what pref_travelModeSetting stores; "0" and "1" must match the entry
     * values used for that preference.
     */
    DRIVER("0", R.drawable.driver_icon),
    PASSENGER("1", R.drawable.passenger_icon);

    /**
     * Returns an indication if travel modes in the application can be selected, which is the case
     * if any of the application's modules that need a travel mode to be selected are enabled.
     *
     * Note: The modules that need a travel mode are TellMe and Event Feedback.
     *
     * @param context The context to use to resolve resources, etc. for checking module enablement.
     * @return true when travel modes can be selected in the application; otherwise false.
     */
    public static boolean canSelectTravelMode(Context context)
    {
        return AppModuleConfigurator.isTellMeEnabled(context)
        || AppModuleConfigurator.isEventFeedbackEnabled(context);
    }

    public static TravelMode getCurrentTravelMode(Context context)
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // If nothing has been saved yet, the mode defaults to PASSENGER.
        String preferenceValue = sharedPreferences.getString("pref_travelModeSetting", PASSENGER.m_preferenceValue);

        return getByPreferencesValue(preferenceValue);
    }

    public static TravelMode getByPreferencesValue(String preferenceValue)
    {
        for (TravelMode travelMode : values())
        {
            if (travelMode.m_preferenceValue.equals(preferenceValue))
                return travelMode;
        }

        // A stored value that matches no mode throws instead of falling back to a default.
        throw new IllegalArgumentException("Unknown preferences value: " + preferenceValue);
    }

    /**
     * Maps each stored value to its icon in the same order, e.g. {"1","0"} gives {passenger_icon,
     * driver_icon}; any unknown value throws.
     */
    public static int[] mapValuesToImageResources(String[] array)
    {
        int[] result = new int[array.length];
        for(int i = 0; i < array.length; ++i)
        {
            result[i] = getByPreferencesValue(array[i]).m_iconResource;
        }
        return result;
    }

    private final String m_preferenceValue;
    private final int m_iconResource;

    TravelMode(String preferenceValue, int iconResource)
    {
        m_preferenceValue = preferenceValue;
        m_iconResource = iconResource;
    }

    public int getIconResource()
    {
        return m_iconResource;
    }

}
