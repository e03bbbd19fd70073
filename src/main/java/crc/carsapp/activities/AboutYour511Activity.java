package crc.carsapp.activities;

import android.content.Context;

import crc.carsapp.R;
import crc.carsapp.util.AppModuleConfigurator;

/**
 * The about page of the accounts and saved-trips service (Your511), shown like the app's own
 * about page.
 */
public class AboutYour511Activity extends AboutActivity
{
    /**
     * @return true when the accounts service is on
     */
    public static boolean canDisplayAboutYour511Activity(Context context)
    {
        return AppModuleConfigurator.isYour511Enabled(context);
    }

    /**
     * @return true when the accounts service is on and has a privacy policy to show
     */
    public static boolean canDisplayPrivacyPolicyActivity(Context context)
    {
        // An empty privacy-policy URL string hides the policy even with the service on.
        return AppModuleConfigurator.isYour511Enabled(context)
                && !context.getString(R.string.your511_privacypolicyurl).isEmpty();
    }
}
