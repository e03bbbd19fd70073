/*
 * End-to-end Robolectric tests of the accounts screens (sign-up and login, My Info, text alerts,
 * log-out, an expired token) against the backend held by BackendRule. Before the class, standard
 * output is teed into s_log, so mail and text contents the server prints can be pulled out with
 * fromLog; the real stream is restored afterwards. Before each test the configurator's static
 * controller field is set to null by reflection. Most tests first create an account through the
 * controller with loggedInAccount, then open a screen by tapping its preference in the settings
 * list (fromSettings) and drive it, waiting with waitFor where the service answers later.
 */
package crc.carsapp.modules.publicAccounts;

import static crc.carsapp.testing.ScreenRun.click;
import static crc.carsapp.testing.ScreenRun.dialog;
import static crc.carsapp.testing.ScreenRun.idle;
import static crc.carsapp.testing.ScreenRun.press;
import static crc.carsapp.testing.ScreenRun.text;
import static crc.carsapp.testing.ScreenRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import crc.carsapp.R;
import crc.carsapp.activities.RootActivity;
import crc.carsapp.modules.settings.SettingsActivity;
import crc.carsapp.testing.BackendRule;
import crc.carsapp.util.AppModuleConfigurator;
import crc.publicaccountskit.PublicAccountsController;

/**
 * The accounts jobs through the publicAccounts screens, against the backend stand-in;
 * the codes and links the service would mail or text are read from its log.
 */
@RunWith(RobolectricTestRunner.class)
public class PublicAccountsJobsTest
{
    /**
     * The real System.out, kept so stopReadingServerLog can put it back.
     */
    private static PrintStream s_stdout;
    /**
     * Grows through the whole class run and is never cleared; fromLog takes the last match so
     * older entries don't get in the way.
     */
    private static final ByteArrayOutputStream s_log = new ByteArrayOutputStream();
    private static int s_accounts;

    private Application m_app;

    @ClassRule
    public static final BackendRule BACKEND = new BackendRule();

    /** The server writes what it would mail or text to its log (standard output): keep a copy. */
    @BeforeClass
    public static void readServerLog()
    {
        s_stdout = System.out;
        // Every byte goes to both the console and s_log; autoflush pushes each println through at
        // once, so the log can be searched while a test waits.
        System.setOut(new PrintStream(new TeeStream(s_stdout, s_log), true));
    }

    @AfterClass
    public static void stopReadingServerLog()
    {
        System.setOut(s_stdout);
    }

    /** Each test is a fresh start of the app: the shared controller is made again for it. */
    @Before
    public void freshController() throws Exception
    {
        // Read by reflection because the field is not reachable directly.
        Field controller = AppModuleConfigurator.class.getDeclaredField("SHARED_PUBLIC_ACCOUNTS_CONTROLLER");
        controller.setAccessible(true);
        // A static field takes null as its target object; the value set is null.
        controller.set(null, null);
        m_app = RuntimeEnvironment.getApplication();
    }

    //region Helpers
    private static class TeeStream extends OutputStream
    {
        /**
         * First is the console, second the in-memory copy.
         */
        private final OutputStream m_first, m_second;

        TeeStream(OutputStream first, OutputStream second) { m_first = first; m_second = second; }

        /**
         * OutputStream's array writes call write(int) once per byte, so this single override sends
         * every write to both streams.
         */
        @Override
        public synchronized void write(int b) throws java.io.IOException { m_first.write(b); m_second.write(b); }
    }

    /** The last match of the pattern's first group in the server's log. */
    private static String fromLog(String regex)
    {
        // The whole log is searched each time; the regex must have a capturing group 1.
        Matcher matcher = Pattern.compile(regex).matcher(s_log.toString());
        String found = null;
        // Keeps the last match, so a message printed twice gives the newest one.
        while (matcher.find()) {
            found = matcher.group(1);
        }
        // No match fails the test with the regex in the message.
        if (found == null) {
            throw new AssertionError("not in the server log: " + regex);
        }
        return found;
    }

    private static void type(Activity activity, int id, String text)
    {
        ((EditText)activity.findViewById(id)).setText(text);
        // Idles after each edit so work posted by the change, such as button enabling, has run
        // before the caller checks it.
        idle();
    }

    private static Button header(Activity activity, int id)
    {
        return (Button)activity.getActionBar().getCustomView().findViewById(id);
    }

    private PublicAccountsController controller()
    {
        // Fetched on every call instead of kept, so it is whatever the shared configurator holds
        // at that moment.
        return AppModuleConfigurator.getSharedInstance().getPublicAccountsController(m_app);
    }

    /** An account made and logged in through the kit; returns its email. */
    private String loggedInAccount(String password) throws InterruptedException
    {
        // The counter is pre-incremented, so numbering starts at 1.
        final String email = "user" + (++s_accounts) + "@example.com";
        crc.publicaccountskit.models.NewAccountData data = new crc.publicaccountskit.models.NewAccountData();
        data.setEmail(email);
        data.setUserId(email);
        data.setPassword(password);
        data.setFirstName("Pat");
        data.setLastName("Lee");
        // A one-element array so the callback lambda can write it; a failed creation leaves it
        // false and waitFor never sees true.
        final boolean[] done = {false};
        controller().createPublicAccount(data, (action, ok, message) -> done[0] = ok, m_app);
        waitFor("the account", () -> done[0]);
        return email;
    }

    private <T extends Activity> T start(Class<T> activityClass)
    {
        // Starts the activity with an explicit intent and runs it through resume.
        return Robolectric.buildActivity(activityClass, new Intent(m_app, activityClass)).setup().get();
    }

    /** Taps the preference in the settings screen and starts the activity its intent names. */
    private <T extends Activity> T fromSettings(String key, Class<T> activityClass)
    {
        SettingsActivity settings = start(SettingsActivity.class);
        // The settings screen's PreferenceFragment sits in the content view.
        PreferenceFragment prefs = (PreferenceFragment)settings.getFragmentManager().findFragmentById(android.R.id.content);
        ListView list = prefs.getView().findViewById(android.R.id.list);
        // populateItems makes the ListView build its rows so performItemClick can act on the row
        // at that position.
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(position(prefs, key));
        idle();
        // The intent the preference click started; the assert checks it names the wanted class,
        // and the activity is built from it so its extras reach the screen.
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(activityClass.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }
    //endregion Helpers

    /** Sign up through the terms of use, log in (wrong password first), forgot password. */
    @Test
    public void signUpLogInAndForgotPassword() throws Exception
    {
        PublicAccountsLoginActivity signUp = fromSettings("pref_publicAccounts_login", PublicAccountsLoginActivity.class);
        type(signUp, R.id.public_account_account_name_text_view, "sam@example.com");
        click(signUp, R.id.new_public_account_next_button);

        type(signUp, R.id.public_account_create_account_first_name, "Sam");
        type(signUp, R.id.public_account_create_account_last_name, "Ray");
        type(signUp, R.id.public_account_create_account_password, "trails2024");
        // A confirmation that differs ("trails2025") keeps Save disabled; the matching one typed
        // next enables it.
        type(signUp, R.id.public_account_create_account_confirm_password, "trails2025");
        assertFalse(header(signUp, R.id.uikit_save_button).isEnabled());
        type(signUp, R.id.public_account_create_account_confirm_password, "trails2024");
        header(signUp, R.id.uikit_save_button).performClick();
        idle();

        // Terms of use: Agree, confirm
        assertEquals("Agree", header(signUp, R.id.uikit_save_button).getText().toString());
        header(signUp, R.id.uikit_save_button).performClick();
        // Each dialog(...) call is given part of the expected message.
        press(dialog("Do you agree"), DialogInterface.BUTTON_POSITIVE);
        press(dialog("Check your email at sam@example.com"), DialogInterface.BUTTON_POSITIVE);
        // After the final confirmation the sign-up screen finishes, but the account is not active
        // until the mailed link is used.
        assertTrue(signUp.isFinishing());
        assertFalse(controller().isAccountActive(controller().getPublicAccount()));

        // The mailed activation link opens the app's first screen, which activates the account
        String link = fromLog("mail to sam@example\\.com: activate your account at (http://\\S+)");
        // The link is delivered as ACTION_VIEW data to RootActivity, as the mail client would open
        // it.
        Robolectric.buildActivity(RootActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
        press(dialog("Your account is now active."), DialogInterface.BUTTON_POSITIVE);
        assertTrue(controller().isAccountActive(controller().getPublicAccount()));

        // Log in: the stored user name opens the log-in tab
        PublicAccountsLoginActivity login = start(PublicAccountsLoginActivity.class);
        assertEquals("sam@example.com", text(login, R.id.public_account_account_name_text_view));
        Button loginButton = login.findViewById(R.id.public_account_login_or_forgot_button);
        // With the password empty the button reads Forgot Password; once a password is typed it
        // reads Log In.
        assertEquals("Forgot Password", loginButton.getText().toString());
        type(login, R.id.public_account_account_password_text_view, "short1");
        assertEquals("Log In", loginButton.getText().toString());
        // The six-character "short1" leaves Log In disabled; the ten-character "wrongpass1"
        // enables it.
        assertFalse(loginButton.isEnabled());
        type(login, R.id.public_account_account_password_text_view, "wrongpass1");
        assertTrue(loginButton.isEnabled());
        loginButton.performClick();
        press(dialog("The email address or password is incorrect."), DialogInterface.BUTTON_POSITIVE);
        // A refused login keeps the login screen open.
        assertFalse(login.isFinishing());

        // Forgot password: the dialog offers the account's email
        type(login, R.id.public_account_account_password_text_view, "");
        loginButton.performClick();
        idle();
        AlertDialog forgot = dialog("send you a link");
        ((EditText)forgot.findViewById(R.id.uikit_data_entry_field)).setText("sam@example.com");
        press(forgot, DialogInterface.BUTTON_POSITIVE);
        // Waits for the server's reset mail line in the log, then for the latest dialog to close.
        waitFor("the reset mail", () -> s_log.toString().contains("mail to sam@example.com: reset your password"));
        waitFor("the reset answer", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse("a reset leaves the login screen open", login.isFinishing());

        // The reset only mails a link, so the original password still logs in.
        type(login, R.id.public_account_account_password_text_view, "trails2024");
        click(login, R.id.public_account_login_or_forgot_button);
        waitFor("the log in", login::isFinishing);
        assertTrue(controller().isLoggedIn(controller().getPublicAccount()));
    }

    /** My info: edit name and email, change password, privacy policy, delete the account. */
    @Test
    public void myInfo() throws Exception
    {
        // The starting password; the change-password and delete steps below depend on it.
        String email = loggedInAccount("first1234");
        PublicAccountsMyInfoActivity myInfo = fromSettings("pref_publicAccounts_profile", PublicAccountsMyInfoActivity.class);
        // My Info's content appears only after this view exists, so the test waits for it.
        waitFor("my info", () -> myInfo.findViewById(R.id.public_account_edit_name_button) != null);
        assertEquals("Pat Lee", text(myInfo, R.id.public_account_edit_name_button));
        assertEquals(email, text(myInfo, R.id.public_account_edit_email_button));

        click(myInfo, R.id.public_account_edit_name_button);
        // Save stays disabled until a field changes.
        assertFalse(header(myInfo, R.id.uikit_save_button).isEnabled());
        type(myInfo, R.id.public_account_edit_last_name, "Moss");
        header(myInfo, R.id.uikit_save_button).performClick();
        // The button shows first and last name, so a new last name of Moss gives "Pat Moss".
        waitFor("the new name", () -> myInfo.findViewById(R.id.public_account_edit_name_button) != null
                && text(myInfo, R.id.public_account_edit_name_button).equals("Pat Moss"));

        click(myInfo, R.id.public_account_edit_email_button);
        // An address without the email form keeps Save disabled.
        type(myInfo, R.id.public_account_edit_email_address, "not-an-email");
        assertFalse(header(myInfo, R.id.uikit_save_button).isEnabled());
        type(myInfo, R.id.public_account_edit_email_address, "pat.moss@example.com");
        header(myInfo, R.id.uikit_save_button).performClick();
        press(dialog("Your email address has been changed."), DialogInterface.BUTTON_POSITIVE);
        assertEquals("pat.moss@example.com", text(myInfo, R.id.public_account_edit_email_button));

        click(myInfo, R.id.public_account_change_password_button);
        type(myInfo, R.id.public_account_change_password_current_password, "first1234");
        type(myInfo, R.id.public_account_change_password_new_password, "second1234");
        type(myInfo, R.id.public_account_change_password_new_password_again, "second1234");
        header(myInfo, R.id.uikit_save_button).performClick();
        // After the password save the main My Info view, with its delete button, comes back.
        waitFor("my info again", () -> myInfo.findViewById(R.id.public_account_delete_account_button) != null);

        click(myInfo, R.id.public_account_privacy_policy_button);
        // The privacy policy page loads the URL from the string resource; the WebView shadow
        // records the last loaded URL.
        assertEquals(m_app.getString(R.string.your511_privacypolicyurl),
                shadowOf((android.webkit.WebView)myInfo.findViewById(R.id.privacy_policy_webview)).getLastLoadedUrl());
        // Back leaves the privacy policy for the main My Info view.
        myInfo.getOnBackPressedDispatcher().onBackPressed();
        idle();

        // Delete: the old password is refused, the new one deletes the account
        click(myInfo, R.id.public_account_delete_account_button);
        AlertDialog delete = dialog("Enter your password to delete");
        ((EditText)delete.findViewById(R.id.uikit_data_entry_field)).setText("first1234");
        // The old password first1234 is refused because it was changed to second1234 above.
        press(delete, DialogInterface.BUTTON_POSITIVE);
        press(dialog("The password is incorrect."), DialogInterface.BUTTON_POSITIVE);
        click(myInfo, R.id.public_account_delete_account_button);
        delete = dialog("Enter your password to delete");
        ((EditText)delete.findViewById(R.id.uikit_data_entry_field)).setText("second1234");
        press(delete, DialogInterface.BUTTON_POSITIVE);
        // A successful delete closes My Info and leaves the account logged out.
        waitFor("my info to close", myInfo::isFinishing);
        assertFalse(controller().isLoggedIn(controller().getPublicAccount()));
    }

    /** Text alerts: number, carrier, verify with the texted code, alert levels, statewide. */
    @Test
    public void myAlerts() throws Exception
    {
        loggedInAccount("alerts1234");
        PublicAccountsMyAlertsActivity alerts = fromSettings("pref_publicAccounts_alertSettings", PublicAccountsMyAlertsActivity.class);
        waitFor("my alerts", () -> alerts.findViewById(R.id.public_account_my_alerts_settings_verify_now_button) != null);
        Button verify = alerts.findViewById(R.id.public_account_my_alerts_settings_verify_now_button);

        // Eight digits keep Verify disabled; ten digits still do while no carrier is chosen.
        type(alerts, R.id.public_account_my_alerts_settings_mobile_number, "30355501");
        assertFalse(verify.isEnabled());
        type(alerts, R.id.public_account_my_alerts_settings_mobile_number, "3035550123");
        assertFalse(verify.isEnabled());
        assertEquals("Carrier: None", text(alerts, R.id.public_account_my_alerts_settings_mobile_carrier_button));

        click(alerts, R.id.public_account_my_alerts_settings_mobile_carrier_button);
        ListView carriers = alerts.findViewById(R.id.public_account_mobile_carriers_list_view);
        shadowOf(carriers).populateItems();
        // Picks the first carrier; its name is the adapter item's toString.
        String carrier = carriers.getAdapter().getItem(0).toString();
        shadowOf(carriers).performItemClick(0);
        idle();
        assertEquals("Carrier: " + carrier, text(alerts, R.id.public_account_my_alerts_settings_mobile_carrier_button));
        // The typed number survives the trip to the carrier list.
        assertEquals("3035550123", text(alerts, R.id.public_account_my_alerts_settings_mobile_number));

        verify = alerts.findViewById(R.id.public_account_my_alerts_settings_verify_now_button);
        assertTrue(verify.isEnabled());
        verify.performClick();
        // Two dialogs follow: confirm sending, then the notice; the ten digits 3035550123 are
        // shown as (303) 555-0123.
        press(dialog("will be sent to (303) 555-0123"), DialogInterface.BUTTON_POSITIVE);
        press(dialog("A verification code was sent to (303) 555-0123"), DialogInterface.BUTTON_POSITIVE);
        // The four-digit code the server printed for this number; the carrier name is any
        // non-whitespace run.
        String code = fromLog("text to 3035550123 via carrier \\S+: verification code (\\d{4})");
        Button submit = alerts.findViewById(R.id.public_account_my_alerts_submit_verification_code_button);
        // Three of the four digits keep Submit disabled.
        type(alerts, R.id.public_account_my_alerts_verification_code_text_field, code.substring(0, 3));
        assertFalse(submit.isEnabled());
        type(alerts, R.id.public_account_my_alerts_verification_code_text_field, code);
        submit.performClick();
        // Once the phone is verified the Verify Now button is gone from the layout.
        waitFor("the verified phone", () -> alerts.findViewById(R.id.public_account_my_alerts_settings_verify_now_button) != null
                && alerts.findViewById(R.id.public_account_my_alerts_settings_verify_now_button).getVisibility() == View.GONE);
        assertEquals("Mobile number", text(alerts, R.id.public_account_add_text_alerts_section));

        // The text alerts switch is saved at once
        click(alerts, R.id.public_accounts_my_alerts_enable_text_alerts_switch);
        // No Save step: the test waits until the controller's account shows SMS alerts on.
        waitFor("text alerts on", () -> controller().getPublicAccount().getAlertSettings().getSendSMSTextAlerts());

        // Alert levels: routine warns of many messages; statewide switch; Save
        click(alerts, R.id.public_accounts_my_alerts_change_alert_settings_button);
        // The levels screen shows a header whose Save is disabled until something changes.
        waitFor("the alert levels", () -> header(alerts, R.id.uikit_save_button) != null);
        assertFalse(header(alerts, R.id.uikit_save_button).isEnabled());
        click(alerts, R.id.public_accounts_routine_reports_button);
        // Choosing routine reports shows the warning about a high number of messages.
        assertEquals(View.VISIBLE, alerts.findViewById(R.id.public_accounts_my_alerts_high_number_of_messages_text_view).getVisibility());
        click(alerts, R.id.public_accounts_my_alerts_statewide_emergency_switch);
        header(alerts, R.id.uikit_save_button).performClick();
        waitFor("the saved levels", () -> controller().getPublicAccount().getAlertSettings().getSendStatewideMessages());
        // The saved level is checked by its enum constant name.
        assertEquals("ROUTINE", controller().getPublicAccount().getAlertSettings().getSMSReportLevel().name());
    }

    /** Log out from the settings; the list then offers to log in again. */
    @Test
    public void logOut() throws Exception
    {
        loggedInAccount("leave1234");
        SettingsActivity settings = start(SettingsActivity.class);
        PreferenceFragment prefs = (PreferenceFragment)settings.getFragmentManager().findFragmentById(android.R.id.content);
        // While logged in the settings list has no login preference.
        assertEquals(null, prefs.findPreference("pref_publicAccounts_login"));

        ListView list = prefs.getView().findViewById(android.R.id.list);
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(position(prefs, "pref_publicAccounts_logout"));
        idle();
        press(dialog("Are you sure you want to sign out?"), DialogInterface.BUTTON_POSITIVE);
        assertFalse(controller().isLoggedIn(controller().getPublicAccount()));
        // Looked up again after the log-out so the checks see the fragment as it is now.
        prefs = (PreferenceFragment)settings.getFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(prefs.findPreference("pref_publicAccounts_login") != null);
        assertEquals(null, prefs.findPreference("pref_publicAccounts_logout"));
    }

    /** Account calls need the account's token: a stale one gets the service's 401 message and My Info closes. */
    @Test
    public void staleTokenIsRefused() throws Exception
    {
        loggedInAccount("stale1234");
        String id = controller().getPublicAccount().getAuthToken().getId();
        // A token with the account's id but a bogus value is saved over the real one.
        new crc.publicaccountskit.models.PublicAccountsAuthToken(id, "not-a-token").save(m_app);
        PublicAccountsMyInfoActivity myInfo = fromSettings("pref_publicAccounts_profile", PublicAccountsMyInfoActivity.class);
        press(dialog("Your session has expired. Please log in again."), DialogInterface.BUTTON_POSITIVE);
        // Confirming the expired-session message closes My Info.
        assertTrue(myInfo.isFinishing());
    }

    /** The position of the preference in the screen's flattened list. */
    private static int position(PreferenceFragment prefs, String key)
    {
        // The root adapter flattens the whole screen into one list, so its indexes match the
        // ListView positions.
        android.widget.ListAdapter adapter = prefs.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Items that are not Preferences are skipped; calling equals on the key argument keeps
            // a preference with a null key from throwing.
            if ((adapter.getItem(i) instanceof Preference) && key.equals(((Preference)adapter.getItem(i)).getKey())) {
                return i;
            }
        }
        // No preference has that key, so the test fails.
        throw new AssertionError("no preference " + key);
    }
}
