/*
 * Drives the settings screen reached from the map's settings button under Robolectric. The start
 * screen is launched as after an earlier start, and the settings activity it asks to start is
 * built from that same intent. Each entry is tapped through its list view, and the test then
 * checks the next started activity or the stored preference. The Tell Me settings screen is built
 * the same way from the intent its entry starts. Choosing Driver as the travel mode is checked by
 * the service and album it starts, and the shared follow-me flag is reset after the test.
 */
package crc.carsapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import crc.carsapp.R;
import crc.carsapp.modules.onboarding.OnboardingActivity;
import crc.carsapp.modules.settings.SettingsActivity;
import crc.carsapp.modules.tellme.TellMeDriverModeAlbumActivity;
import crc.carsapp.modules.tellme.TellMeSessionService;
import crc.carsapp.modules.tellme.TellMeSettingsActivity;
import crc.carsapp.testing.BackendRule;
import crc.carsapp.util.AppModuleConfigurator;

import java.util.Arrays;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The settings the map's settings button opens, and what their entries do. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFromMapTest
{
    @ClassRule
    public static final BackendRule BACKEND = new BackendRule();

    /**
     * The application Robolectric sets up for the test; preferences, granted permissions and
     * started services are all read and written on it.
     */
    private final Application m_app = RuntimeEnvironment.getApplication();

    /** Taps the entry with the title, as the settings list does. */
    private static void tap(PreferenceFragment fragment, String title)
    {
        // Goes through the same list and click path a user tap takes, so the fragment's own click
        // handling decides what happens.
        ListView list = fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
        {
            // Each adapter item is taken to be a Preference; String.valueOf turns a missing title
            // into "null", which matches no real entry.
            if (title.equals(String.valueOf(((Preference)adapter.getItem(i)).getTitle())))
            {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                return;
            }
        }
        // Reached only when no row's title matches, so a renamed entry fails here rather than
        // silently doing nothing.
        throw new AssertionError("no entry " + title);
    }

    /**
     * JUnit runs this even when the test fails, so the shared configurator never carries follow-me
     * into the next test.
     */
    @After
    public void followMeOff()
    {
        AppModuleConfigurator.getSharedInstance().setFollowMe(false);
    }

    @Test
    public void settingsEntriesOpenTheirScreensAndDriverModeStartsTellMe()
    {
        RootActivityRun.startedBefore();
        // Marks Tell Me as having run before; with this flag, as TellMeTest shows, Tell Me starts
        // without its first-time explanation.
        m_app.getSharedPreferences(RootActivity.SHARED_PREFERENCES_FILENAME, 0).edit().putBoolean("HasTellMeRunPreviously", true).commit();
        // Without fine location, Tell Me shows a permission message instead of starting, so the
        // Driver choice at the end would start no service.
        shadowOf(m_app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        RootActivity activity = RootActivityRun.launch().get();
        RootActivityRun.loadedMap(activity);

        activity.findViewById(R.id.settings_btn).performClick();
        // The shadow hands out started intents in order, and each one is taken before the next
        // tap, so the checks never mix up two entries.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(RootActivity.RootActivityRequestCode.SETTINGS_ACTIVITY.getValue(), started.requestCode);
        // Built from the captured intent, so any extras the map put on it reach the settings
        // screen.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started.intent).setup().get();
        // The framework settings fragment sits in android.R.id.content; the Tell Me screen below
        // uses the androidx PreferenceFragmentCompat instead.
        PreferenceFragment fragment = (PreferenceFragment)settings.getFragmentManager().findFragmentById(android.R.id.content);
        ShadowActivity shadow = shadowOf(settings);

        // the tour, and the privacy policy outside the app
        tap(fragment, "Take the Tour");
        assertEquals(OnboardingActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        tap(fragment, "Privacy Policy");
        Intent privacy = shadow.getNextStartedActivity();
        // The privacy policy leaves the app as an ACTION_VIEW on the URL from the string resource,
        // not as one of the app's own screens.
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals(settings.getString(R.string.your511_privacypolicyurl), privacy.getDataString());

        // Tell Me's settings: announcing rest areas, on by default, is switched off
        tap(fragment, "Tell Me Settings");
        Intent tellMeSettingsIntent = shadow.getNextStartedActivity();
        assertEquals(TellMeSettingsActivity.class.getName(), tellMeSettingsIntent.getComponent().getClassName());
        TellMeSettingsActivity tellMeSettings = Robolectric.buildActivity(TellMeSettingsActivity.class, tellMeSettingsIntent).setup().get();
        PreferenceFragmentCompat tellMeFragment = (PreferenceFragmentCompat)tellMeSettings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        SwitchPreferenceCompat restAreas = tellMeFragment.findPreference("pref_tellme_restareas_enabled");
        assertEquals(settings.getString(R.string.tellme_restareas_pref_title), restAreas.getTitle().toString());
        // Checked before the click, so the stored false below can only come from the click.
        assertTrue(restAreas.isChecked());
        restAreas.performClick();
        // The default given here is true, so false proves the click stored a false value.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(m_app).getBoolean("pref_tellme_restareas_enabled", true));

        // choosing Driver as the travel mode starts Tell Me and its driver-mode album
        shadowOf(m_app).clearStartedServices();
        tap(fragment, "Travel Mode");
        ListPreference travelMode = (ListPreference)fragment.findPreference("pref_travelModeSetting");
        assertEquals(Arrays.asList("Driver", "Passenger"), Arrays.asList(travelMode.getEntries()));
        // what choosing Driver in its list dialog stores (under Robolectric the dialog's item tap
        // does not reach the preference)
        travelMode.getDialog().dismiss();
        travelMode.setValue("0");
        // A condition that already holds still runs the main looper once for 50 ms, so the work
        // posted by the value change runs before the checks.
        RootActivityRun.waitFor("the choice", () -> true);
        // A null default means a missing value fails here as well as a wrong one.
        assertEquals("0", PreferenceManager.getDefaultSharedPreferences(m_app).getString("pref_travelModeSetting", null));
        // Started services were cleared before the tap, so the next one comes from this choice.
        assertEquals(TellMeSessionService.class.getName(), shadowOf(m_app).getNextStartedService().getComponent().getClassName());
        // Taken from the settings activity's shadow: the driver-mode album is started for a result
        // from the settings screen, not from the map.
        ShadowActivity.IntentForResult album = shadow.getNextStartedActivityForResult();
        assertEquals(TellMeDriverModeAlbumActivity.class.getName(), album.intent.getComponent().getClassName());
    }
}
