package crc.carsapp.modules.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import crc.carsapp.R;
import crc.carsapp.activities.BaseActivity;
import crc.carsapp.modules.tellme.TellMeConstants;

/**
 * The settings screen, hosting SettingsFragment (a framework preference fragment).
 */
public class SettingsActivity extends BaseActivity
{
    /**
     * @return true when the app offers a settings screen
     */
    public static boolean canDisplaySettingsActivity(Context context)
    {
        return context.getResources().getBoolean(R.bool.settings_enabled);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Only on a fresh start; after recreation the fragment manager restores SettingsFragment,
        // and replacing it again would build a second one.
        if (savedInstanceState == null)
        {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }

    /**
     * Driver mode started from the settings can end by going to the map: the settings close too,
     * passing that on to the map.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Passing the same result code on lets the activity that opened the settings react in
        // turn, as this one does here.
        if (resultCode == TellMeConstants.GOTO_MAP_RESULT_CODE)
        {
            setResult(TellMeConstants.GOTO_MAP_RESULT_CODE);
            finish();
        }
    }
}
