package crc.carsapp.modules.tellme;

import android.content.Context;
import android.os.Bundle;

import crc.carsapp.activities.BaseActivity;
import crc.carsapp.modules.tellme.fragments.TellMeSettingsFragment;
import crc.carsapp.util.AppModuleConfigurator;

/**
 * The settings of the spoken driving mode (Tell Me), hosting TellMeSettingsFragment.
 */
public class TellMeSettingsActivity extends BaseActivity
{
    /**
     * @return true when Tell Me can speak of rest areas, so that its settings are worth showing
     */
    public static boolean isTellMeRestAreasAvailable(Context context)
    {
        // Both modules must be switched on; if either is off there is no rest-area setting to
        // show.
        return AppModuleConfigurator.isTellMeEnabled(context) && AppModuleConfigurator.isRestAreaEnabled(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Only on a fresh start; after recreation the restored TellMeSettingsFragment is kept
        // rather than replaced with a new one.
        if (savedInstanceState == null)
        {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, TellMeSettingsFragment.newInstance())
                    .commit();
        }
    }
}
