/*
 * Builds the settings screen from the XML preference resource, prunes entries according to the
 * app's module configuration and the user's sign-in state, writes the version into its row, and
 * puts a custom back header in the action bar. The fragment listens to both the default preference
 * store and the "CARSAPPPrefs" store. It reacts to three keys: a changed auth token rebuilds the
 * whole screen, and switching travel mode to driver or setting the TellMe-run flag starts TellMe,
 * or shows a location dialog when permissions are missing. Every listener registered in onCreate
 * is unregistered in onDestroy.
 */
package crc.carsapp.modules.settings;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import crc.apikit.CrcLogger;
import crc.carsapp.R;
import crc.carsapp.activities.AboutActivity;
import crc.carsapp.activities.AboutYour511Activity;
import crc.carsapp.modules.onboarding.OnboardingCollection;
import crc.carsapp.modules.tellme.TellMeManager;
import crc.carsapp.modules.tellme.TellMeSettingsActivity;
import crc.carsapp.util.AppModuleConfigurator;
import crc.publicaccountskit.PublicAccountsController;

import java.util.Locale;

/**
 * Fragment (Programmatically) for Settings (Powered by PreferenceScreen)
 *
 * Also listens to the user's sign in state and changes the settings state accordingly.
 */
public class SettingsFragment extends PreferenceFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * Tag for the error logged when TellMe cannot start; removePreferenceWithKey logs under its
     * own literal tag instead.
     */
    private final static String LOG_TAG = "SettingFragment";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The resource must be inflated before the next three calls, because they look preferences
        // up by key, and findPreference returns null on an empty screen.
        addPreferencesFromResource(R.xml.preferences);
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        setPreferenceOptions();
        setVersion();

        // The header title depends only on whether Your511 is enabled, not on sign-in state.
        String title = AppModuleConfigurator.isYour511Enabled(getActivity()) ? getString(R.string.settings_screen_title_with_my511) : getString(R.string.settings_screen_title);
        setupFragment(title);

        Activity parent = getActivity();

        // The same listener is attached to this second store too, and the callback switches on the
        // key alone, so a key is handled the same way whichever store it comes from.
        SharedPreferences prefsPrivate = parent.getSharedPreferences("CARSAPPPrefs", Context.MODE_PRIVATE);
        prefsPrivate.registerOnSharedPreferenceChangeListener(this);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // The base class can return a null view, so the padding change is skipped then.
        if(v != null)
        {
            ListView lv = (ListView) v.findViewById(android.R.id.list);
            // Zeroes the list's padding so the rows run to the edges of the fragment.
            lv.setPadding(0, 0, 0, 0);
        }

        return v;
    }

    @Override
    public void onDestroy()
    {
        // Both registrations from onCreate are undone before super.onDestroy, while getActivity()
        // still returns the host needed to reach the private store.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        Activity parent = getActivity();

        SharedPreferences prefsPrivate = parent.getSharedPreferences("CARSAPPPrefs", Context.MODE_PRIVATE);
        prefsPrivate.unregisterOnSharedPreferenceChangeListener(this);

        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // A new auth token means the sign-in state may have changed. Entries removed earlier
        // cannot be put back one by one, so the screen is cleared and inflated again, then pruned
        // and versioned as in onCreate. Clearing first matters because addPreferencesFromResource
        // adds to the current hierarchy.
        if("PublicAcctsAuthToken".equals(key))
        {
            setPreferenceScreen(null); // clear out the preference screen
            addPreferencesFromResource(R.xml.preferences); // reload from resource xml
            setPreferenceOptions(); // set enable/disable states for preference categories
            setVersion();
        }
        else if("pref_travelModeSetting".equals(key))
        {
            // Only a switch to DRIVER does anything; a switch to PASSENGER is ignored here.
            if(TravelMode.getCurrentTravelMode(getActivity()) == TravelMode.DRIVER)
            {
                FragmentActivity parentActivity = (FragmentActivity) getActivity();

                if(AppModuleConfigurator.tellMePermissionsEnabled(parentActivity))
                {
                    TellMeManager.startTellMe(parentActivity);
                }
                else
                {
                    CrcLogger.LOG_ERROR(LOG_TAG, "Unable to start TellMe as user has not granted all necessary permissions.");
                    // Show the no location available dialog using the title and body from the app resources.
                    String messageBody = getResources().getString(R.string.cannot_find_location_body);

                    // On Android 6.0 (API 23) and later, the message comes from a format string
                    // that has the app name inserted into it.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        messageBody = String.format(Locale.US, getResources().getString(R.string.cannot_find_location_body_android_m), getResources().getString(R.string.app_name));

                    // The positive button has no listener, so pressing it only dismisses the
                    // dialog.
                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.cannot_find_location_title).setMessage(messageBody).setPositiveButton(R.string.cannot_find_location_button, null).show();
                }
            }
        }
        else if("HasTellMeRunPreviously".equals(key))
        {
            // Writing the flag is not enough; TellMe only starts when the flag reads as true.
            if(TellMeManager.hasTellMeRunPreviously((FragmentActivity) getActivity()))
            {
                Activity parent = getActivity();
                SharedPreferences prefsPrivate = parent.getSharedPreferences("CARSAPPPrefs", Context.MODE_PRIVATE);
                // After this, changes in "CARSAPPPrefs" no longer reach this fragment, so a later
                // write of the same flag does not start TellMe again. onDestroy's second
                // unregister is then a no-op.
                prefsPrivate.unregisterOnSharedPreferenceChangeListener(this);
                FragmentActivity parentActivity = (FragmentActivity) getActivity();

                if(AppModuleConfigurator.tellMePermissionsEnabled(parentActivity))
                {
                    TellMeManager.startTellMe(parentActivity);
                }
                else
                {
                    CrcLogger.LOG_ERROR(LOG_TAG, "Unable to start TellMe as user has not granted all necessary permissions.");
                    // Show the no location available dialog using the title and body from the app resources.
                    String messageBody = getResources().getString(R.string.cannot_find_location_body);

                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        messageBody = String.format(Locale.US, getResources().getString(R.string.cannot_find_location_body_android_m), getResources().getString(R.string.app_name));

                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.cannot_find_location_title).setMessage(messageBody).setPositiveButton(R.string.cannot_find_location_button, null).show();
                }
            }
        }
    }

    private void removeTravelModeCategoryIfDisabled()
    {
        // This helper and the seven like it each check one configuration switch and, when it is
        // off, remove a single keyed entry.
        if(!TravelMode.canSelectTravelMode(getActivity()))
        {
            removePreferenceWithKey("pref_travelModeSetting");
        }
    }

    private void removeAboutCategoryIfDisabled()
    {
        if(!AboutActivity.canDisplayAboutActivity(getActivity()))
        {
            removePreferenceWithKey("pref_about");
        }
    }

    private void removeTellTellMeCategoryIfDisabled()
    {
        if (!TellMeSettingsActivity.isTellMeRestAreasAvailable(getActivity()))
        {
            removePreferenceWithKey("pref_tellme_restareas_available");
        }
    }

    private void removeAboutYour511CategoryIfDisabled()
    {
        if (!AboutYour511Activity.canDisplayAboutYour511Activity(getActivity()))
        {
            removePreferenceWithKey("pref_about_your_511");
        }
    }

    private void removePrivacyPolicyIfDisabled()
    {
        if (!AboutYour511Activity.canDisplayPrivacyPolicyActivity(getActivity()))
        {
            removePreferenceWithKey("pref_privacypolicy");
        }
    }

    private void removeOnboardingCategoryIfDisabled()
    {
        if(!OnboardingCollection.getSharedInstance(getActivity()).onboardingEnabled())
        {
            removePreferenceWithKey("pref_onboarding");
        }
    }

    private void removeExternalContactIfDisabled()
    {
        if (!AppModuleConfigurator.isExternalContactLinkEnabled(getActivity()))
        {
            removePreferenceWithKey("pref_contact");
        }
    }

    private void removeKeepScreenOnOptionIfDisabled()
    {
        if (!AppModuleConfigurator.showKeepScreenOnOption(getActivity()))
        {
            removePreferenceWithKey("pref_stayAwakeSetting");
        }
    }

    /**
     * Removes the {@link Preference} associated with the specified key if it exists. If not, it will log an error.
     * @param keyToBeRemove The key for the {@link Preference} to be removed.
     */
    private void removePreferenceWithKey(String keyToBeRemove)
    {
        // A missing key is only logged, so calling a remover again after a rebuild, or for an
        // entry absent from the XML, does not fail.
        Preference prefKeyToRemove = findPreference(keyToBeRemove);
        if(prefKeyToRemove != null)
        {
            // Removal always goes through this one category, and removePreference only removes
            // direct children. Every key passed here must therefore be a child of
            // "pref_publicAccounts_profile_category".
            PreferenceCategory category = (PreferenceCategory) findPreference("pref_publicAccounts_profile_category");
            category.removePreference(prefKeyToRemove);
        }
        else
            CrcLogger.LOG_ERROR("SettingsFragment", "Preference with key " + keyToBeRemove + " not found");
    }

    /**
     * Sets the specified key's associated {@link Preference} to the new name specified.
     * @param preferenceKey The key for the {@link Preference} to be changed.
     * @param newTitle The new title for the specified {@link Preference}
     */
    private void setPreferenceKeyName(String preferenceKey, String newTitle)
    {
        // A missing key is ignored silently here, whereas removal logs it.
        Preference preference = findPreference(preferenceKey);
        if (preference != null)
        {
            preference.setTitle(newTitle);
        }
    }

    /**
     * Sets specific options for {@link Preference}s based on the application's configuration.
     */
    private void setPreferenceOptions()
    {
        // Runs on a freshly inflated screen, both from onCreate and after each auth token change,
        // so each removal applies to the full resource.
        removeAboutCategoryIfDisabled();
        removeAboutYour511CategoryIfDisabled();
        removePrivacyPolicyIfDisabled();
        removeTravelModeCategoryIfDisabled();
        removeKeepScreenOnOptionIfDisabled();
        removeOnboardingCategoryIfDisabled();
        removeExternalContactIfDisabled();
        removeTellTellMeCategoryIfDisabled();

        // There are three outcomes. If Your511 is on and the user is signed in, only login is
        // removed. If Your511 is on and the user is signed out, logout, alert settings and profile
        // are removed and "About" gets the Your511 title. If Your511 is off, all four account
        // entries are removed and "About" gets the title without Your511.
        if(AppModuleConfigurator.isYour511Enabled(getActivity()))
        {
            PublicAccountsController publicAccountsController = AppModuleConfigurator.getSharedInstance().getPublicAccountsController(getActivity());
            if(publicAccountsController.isLoggedIn(publicAccountsController.getPublicAccount()))
            {
                //If already logged in, do not show the login item but keep the
                //logout, alert settings and profile items
                removeLoginActivity();
            }
            else
            {
                //If user is not logged in, show only login activity
                String preferenceKey = "pref_about";
                String newPrefName = getResources().getString(R.string.about_activity_title_with_your511);
                setPreferenceKeyName(preferenceKey, newPrefName);
                removeLogoutActivity();
                removeAlertSettingsActivity();
                removeMyProfileActivity();
            }
        }
        else
        {
            removeLoginActivity();
            removeLogoutActivity();
            removeAlertSettingsActivity();
            removeMyProfileActivity();
            String preferenceKey = "pref_about";
            String newPrefName = getResources().getString(R.string.about_activity_title_without_your511);
            setPreferenceKeyName(preferenceKey, newPrefName);
        }
    }

    private void removeLoginActivity()
    {
        removePreferenceWithKey("pref_publicAccounts_login");
    }

    private void removeLogoutActivity()
    {
        removePreferenceWithKey("pref_publicAccounts_logout");
    }

    private void removeAlertSettingsActivity()
    {
        removePreferenceWithKey("pref_publicAccounts_alertSettings");
    }

    private void removeMyProfileActivity()
    {
        removePreferenceWithKey("pref_publicAccounts_profile");
    }

    // Display current version number
    private void setVersion()
    {
        Preference verPref = findPreference("pref_version");
        if(verPref != null)
        {
            // For example, the title string, then a space, then the value returned by getVersion.
            String version = getString(R.string.pref_version_title) + " " + AppModuleConfigurator.getVersion(false, getActivity());
            verPref.setTitle(version);
            // Disabled so the version row shows text but cannot be tapped.
            verPref.setEnabled(false);
        }
    }

    private void setupFragment(String title)
    {
        // The framework ActionBar is used; if the host has none, the whole header setup is skipped
        // and the title is never shown.
        ActionBar actionBar = getActivity().getActionBar();

        if (actionBar != null)
        {
            // The default title, logo, home icon and up arrow are hidden so that only the custom
            // view shows.
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);

            LayoutInflater mInflater = LayoutInflater.from(getActivity());
            View mCustomView = mInflater.inflate(R.layout.custom_back_header_with_title, null);

            ImageButton back_button = (ImageButton) mCustomView.findViewById(R.id.public_account_custom_back_button);
            back_button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Back finishes the whole host activity rather than popping this fragment.
                    getActivity().finish();
                }
            });

            TextView textView = (TextView) mCustomView.findViewById(R.id.public_account_custom_back_header_title);
            textView.setText(title);

            actionBar.setCustomView(mCustomView);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.show();
        }
    }
}
