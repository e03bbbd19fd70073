/*
 * Checks what the start screen asks of the user on a first launch and on a later one. A fresh
 * launch with no stored preferences asks for fine location and starts onboarding for a result.
 * Only after that result does it show the disclaimer, and accepting the disclaimer stores both
 * flags and brings up the travel mode dialog. A launch after startedBefore(), with the permission
 * rationale flagged, skips onboarding and the disclaimer and shows an explanation instead of a
 * permission request. Every screen still open is stopped after each test.
 */
package crc.carsapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import crc.carsapp.R;
import crc.carsapp.modules.onboarding.OnboardingActivity;
import crc.carsapp.testing.BackendRule;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** What the start screen asks of the user on its first starts. */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest
{
    @ClassRule
    public static final BackendRule BACKEND = new BackendRule();

    @After
    public void stopScreens()
    {
        RootActivityRun.stopAll();
    }

    @Test
    public void firstStartRunsOnboardingThenTheDisclaimerThenTheTravelMode()
    {
        // No startedBefore() here, so the app's preferences hold neither the onboarding flag nor a
        // disclaimer date.
        RootActivity activity = RootActivityRun.launch().get();
        RootActivityRun.loadedMap(activity);
        ShadowActivity shadow = shadowOf(activity);

        // the location permission is asked for
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadow.getLastRequestedPermission().requestedPermissions[0]);
        // the services' API versions (1) are those the app speaks: no update alert
        for (Dialog dialog : ShadowDialog.getShownDialogs())
        {
            // Passes for any dialog that is not an AlertDialog, or whose title differs from the
            // incompatible-API alert; String.valueOf keeps a null title from throwing.
            assertTrue(!(dialog instanceof AlertDialog)
                    || !activity.getString(R.string.api_incompatible_alert_title).equals(String.valueOf(shadowOf((AlertDialog)dialog).getTitle())));
        }

        // onboarding opens first; coming back from it shows the disclaimer
        ShadowActivity.IntentForResult onboarding = shadow.getNextStartedActivityForResult();
        assertEquals(OnboardingActivity.class.getName(), onboarding.intent.getComponent().getClassName());
        // Delivers RESULT_OK with no data, as if onboarding had finished; the disclaimer is shown
        // only after this.
        shadow.receiveResult(onboarding.intent, Activity.RESULT_OK, null);
        // The disclaimer is a DialogFragment that appears once the main looper runs, so the test
        // waits for its tag instead of checking at once.
        RootActivityRun.waitFor("the disclaimer", () -> activity.getSupportFragmentManager().findFragmentByTag("disclaimerDialog") != null);
        AlertDialog disclaimer = (AlertDialog)((DialogFragment)activity.getSupportFragmentManager().findFragmentByTag("disclaimerDialog")).getDialog();
        assertEquals(activity.getString(R.string.disclaimer_text), ((TextView)disclaimer.findViewById(android.R.id.message)).getText().toString());
        // Back leaves it up: only accepting it closes it
        disclaimer.onBackPressed();
        // The dialog still showing after Back is the rule under test: only the positive button
        // closes it.
        assertTrue(disclaimer.isShowing());

        // accepting it is stored, and the travel mode dialog follows
        disclaimer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RootActivityRun.waitFor("the travel mode dialog", () -> activity.getSupportFragmentManager().findFragmentByTag("SettingsDialogFragment") != null);
        SharedPreferences prefs = activity.getSharedPreferences(RootActivity.SHARED_PREFERENCES_FILENAME, 0);
        // The default of -1 means any positive value is a stored timestamp.
        assertTrue(prefs.getLong("AcceptedDisclaimerDate", -1) > 0);
        assertTrue(prefs.getBoolean("UserDidOnboarding", false));
        assertTrue(((DialogFragment)activity.getSupportFragmentManager().findFragmentByTag("SettingsDialogFragment")).getDialog().isShowing());
    }

    @Test
    public void laterStartsGoStraightToTheTravelModeAndExplainADeniedPermission()
    {
        // startedBefore() stores both flags, so neither onboarding nor the disclaimer should come
        // up on this launch.
        RootActivityRun.startedBefore();
        // Flagging the rationale for fine location makes the app behave as after an earlier
        // denial.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);

        RootActivity activity = RootActivityRun.launch().get();
        RootActivityRun.waitFor("the start dialogs", () -> activity.getSupportFragmentManager().findFragmentByTag("SettingsDialogFragment") != null);

        // Null means no activity was started, so onboarding was skipped.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("disclaimerDialog"));
        // after a denial the app explains why it needs the location before asking again
        DialogFragment rationale = (DialogFragment)activity.getSupportFragmentManager().findFragmentByTag("UserMessageDialogFragment");
        assertEquals(activity.getString(R.string.request_user_location_permission_tell_me_enabled),
                ((TextView)rationale.getDialog().findViewById(android.R.id.message)).getText().toString());
        // No permission request has been made while the explanation is up.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }
}
