/*
 * Drives the settings screen and the about page under Robolectric. The screen is opened with the
 * intent the map's settings button builds, and its preference fragment is found in the content
 * container. Each shown entry is then read as a title from that fragment's list adapter, in
 * display order. The first test clears the shared accounts controller held statically by
 * AppModuleConfigurator so the screen starts signed out. It then saves a token and checks that the
 * screen rebuilds. The second test follows the about entry's intent into AboutActivity and
 * inspects the HTML its WebView loaded.
 */
package crc.carsapp.modules.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import crc.carsapp.R;
import crc.carsapp.activities.AboutActivity;
import crc.carsapp.util.AppModuleConfigurator;
import crc.publicaccountskit.models.PublicAccountsAuthToken;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The settings screen, opened with the intent of the map's settings button, and the about page
 * opened from it.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest
{
    private final Context m_context = RuntimeEnvironment.getApplication();

    /**
     * setup() runs create, start and resume, so the fragment's views exist when the caller reads
     * them.
     */
    private SettingsActivity openSettings()
    {
        // The intent RootActivity.settingsButtonClick builds.
        return Robolectric.buildActivity(SettingsActivity.class, new Intent(m_context, SettingsActivity.class)).setup().get();
    }

    private static List<String> shownTitles(PreferenceFragment fragment)
    {
        // The preference fragment lists its entries in the standard list view, and each adapter
        // item is a Preference.
        ListAdapter adapter = ((ListView) fragment.getView().findViewById(android.R.id.list)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
        {
            // String.valueOf turns a missing title into "null" instead of throwing, so a
            // title-less row shows up as a mismatch in the list comparison.
            titles.add(String.valueOf(((Preference) adapter.getItem(i)).getTitle()));
        }
        return titles;
    }

    @Test
    public void signedOutSettingsShowTheEnabledFeaturesAndSignInOnly()
    {
        // A fresh start, signed out: the accounts controller an earlier test of this run made
        // still reads that test's stored login.
        ReflectionHelpers.setStaticField(AppModuleConfigurator.class, "SHARED_PUBLIC_ACCOUNTS_CONTROLLER", null);
        SettingsActivity activity = openSettings();
        // The settings fragment is attached to the activity's content container, not to a layout
        // view of its own.
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);

        // The screen's title and back button live in the action bar's custom view, not in the
        // fragment.
        View header = activity.getActionBar().getCustomView();
        assertEquals("Settings and My Account",
                ((TextView) header.findViewById(R.id.public_account_custom_back_header_title)).getText().toString());

        // Every feature is on; signed out, the account entries but sign-in are removed, and the
        // about entry takes the title that names the account service.
        assertEquals(Arrays.asList("Settings", "Sign In", "Travel Mode", "Keep Screen On", "Tell Me Settings",
                "Take the Tour", "Contact Us", "About the App and My Account", "About My Account", "Privacy Policy",
                "Version 1.0"), shownTitles(fragment));
        // The version entry stays visible but cannot be tapped.
        assertFalse(fragment.findPreference("pref_version").isEnabled());

        // a sign-in rebuilds the screen for it, the version still shown
        new PublicAccountsAuthToken("1", "token").save(activity);
        // Running the queued main-looper work lets the screen react to the saved token before its
        // titles are read again.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        List<String> signedIn = shownTitles(fragment);
        // Only the last row is checked after sign-in, so the test does not fix the signed-in entry
        // list.
        assertEquals("Version 1.0", signedIn.get(signedIn.size() - 1));

        header.findViewById(R.id.public_account_custom_back_button).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aboutPageShowsTheVersionAndTheYearAndOpensItsLinksOutside()
    {
        SettingsActivity settings = openSettings();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        // The about entry opens its page through the intent attached to the preference rather than
        // through a click handler.
        Intent aboutIntent = fragment.findPreference("pref_about").getIntent();
        assertEquals(AboutActivity.class.getName(), aboutIntent.getComponent().getClassName());

        Activity about = Robolectric.buildActivity(AboutActivity.class, aboutIntent).setup().get();
        WebView webView = about.findViewById(R.id.about_webview);
        // The page is read from the last data loaded into the WebView, as the shadow recorded it.
        String page = shadowOf(webView).getLastLoadData().data;
        String year = new SimpleDateFormat("yyyy", Locale.US).format(new Date());

        assertTrue(page, page.contains("Version 1.0 ("));
        assertTrue(page, page.contains("&copy; " + year + " "));
        // No unfilled template markers may remain in the loaded page.
        assertFalse(page, page.contains("{{"));
        assertTrue(page, page.contains("20-06-25 06:50"));

        // Its links open outside the app.
        java.util.regex.Matcher link = java.util.regex.Pattern.compile("href=\"([^\"]+)\"").matcher(page);
        // Only the first href in the page is followed.
        assertTrue(page, link.find());
        // A true result means the WebView does not load the link itself; the page hands it to
        // another activity instead.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link.group(1)));
        Intent opened = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The started view intent must carry the link exactly as it appears in the page.
        assertEquals(link.group(1), opened.getDataString());
        assertEquals("About", ((TextView) about.getActionBar().getCustomView()
                .findViewById(R.id.uikit_custom_back_header_title)).getText().toString());

        // The header's back button closes the page.
        about.getActionBar().getCustomView().findViewById(R.id.uikit_custom_back_button).performClick();
        // The about page's back button finishes the activity rather than navigating inside the
        // WebView.
        assertTrue(about.isFinishing());
    }
}
