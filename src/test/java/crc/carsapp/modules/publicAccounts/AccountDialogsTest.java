/*
 * Robolectric tests that drive PublicAccountsLoginActivity through its text fields and action-bar
 * header buttons, then check the dialogs it raises by finding their dialog fragments by tag in the
 * support fragment manager. Each test calls startLogin first, which stores the activity in
 * m_activity; every helper reads that field, so none works before it. After each click the tests
 * call idle() before checking anything, so posted work and pending fragment transactions have run.
 */
package crc.carsapp.modules.publicAccounts;

import static crc.carsapp.testing.ScreenRun.idle;
import static crc.carsapp.testing.ScreenRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import crc.carsapp.R;
import crc.carsapp.testing.BackendRule;

/**
 * The account screens' message and entry dialogs (crc.uikit) as their callers use them: the
 * terms-of-use confirmation (a message dialog with Cancel) and the forgot-password entry.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountDialogsTest
{
    @ClassRule
    public static final BackendRule BACKEND = new BackendRule();

    /**
     * Set by startLogin at the start of each test and read by all the instance helpers below.
     */
    private PublicAccountsLoginActivity m_activity;

    /** Disagreeing with the terms asks first: Cancel keeps the terms, OK goes back to the account form. */
    @Test
    public void disagreeWithTermsAsksForConfirmation()
    {
        startLogin();
        type(R.id.public_account_account_name_text_view, "new.driver@example.com");
        // Next leads to the create-account form, whose fields the test fills next.
        m_activity.findViewById(R.id.new_public_account_next_button).performClick();
        idle();

        type(R.id.public_account_create_account_first_name, "Dana");
        type(R.id.public_account_create_account_last_name, "Driver");
        type(R.id.public_account_create_account_password, "roadtrip42");
        type(R.id.public_account_create_account_confirm_password, "roadtrip42");
        // Saving with matching passwords moves on to the terms-of-use step, as the title check
        // confirms.
        headerButton(R.id.uikit_save_button).performClick();
        idle();
        assertEquals("Terms of Use", headerTitle());

        // On the terms step the header's cancel button is relabelled Disagree.
        Button disagree = headerButton(R.id.uikit_cancel_button);
        assertEquals("Disagree", disagree.getText().toString());
        disagree.performClick();
        idle();
        AlertDialog confirm = shownAlert("UserMessageDialogFragment");
        assertEquals("An account cannot be created without agreeing to the terms of use.", message(confirm));
        // Negative is the confirmation's Cancel: the dialog closes, the terms step stays, and its
        // save (Agree) button is still enabled.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(confirm.isShowing());
        assertEquals("Terms of Use", headerTitle());
        assertTrue(headerButton(R.id.uikit_save_button).isEnabled());

        // Second round: the positive button confirms, going back to Create Account with the typed
        // first name kept.
        headerButton(R.id.uikit_cancel_button).performClick();
        idle();
        confirm = shownAlert("UserMessageDialogFragment");
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Create Account", headerTitle());
        assertEquals("Dana", ((EditText) m_activity.findViewById(R.id.public_account_create_account_first_name)).getText().toString());
    }

    /** Cancelling the forgot-password entry sends nothing; an emptied entry is sent and the service's refusal shown. */
    @Test
    public void forgotPasswordEntry() throws Exception
    {
        startLogin();
        m_activity.findViewById(R.id.login_flow_button).performClick();
        type(R.id.public_account_account_name_text_view, "driver@example.com");
        Button forgot = m_activity.findViewById(R.id.public_account_login_or_forgot_button);
        assertEquals("Forgot Password", forgot.getText().toString());

        forgot.performClick();
        idle();
        AlertDialog entry = shownAlert("DataEntryDialogFragment");
        assertEquals("Send", entry.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Cancelling the entry dialog: no progress dialog appears and no message fragment is
        // added.
        entry.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(entry.isShowing());
        assertNull("no request, no progress", shownDialog(ProgressDialog.class));
        assertNull(m_activity.getSupportFragmentManager().findFragmentByTag("UserMessageDialogFragment"));

        forgot.performClick();
        idle();
        entry = shownAlert("DataEntryDialogFragment");
        ((EditText) entry.findViewById(R.id.uikit_data_entry_field)).setText("");
        entry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // The emptied entry reaches the service as the address, which it refuses.
        AlertDialog error = waitForAlert("UserMessageDialogFragment");
        // The address is placed before the final period, so an empty one leaves "address ." with a
        // space and no text.
        assertEquals("No account has the email address .", message(error));
        assertNull(shownDialog(ProgressDialog.class));
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(error.isShowing());
    }

    private void startLogin()
    {
        // As the app starts it (UserTripDetailsFragment, settings).
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PublicAccountsLoginActivity.class);
        // setup() runs the activity through create, start and resume before get() returns it.
        m_activity = Robolectric.buildActivity(PublicAccountsLoginActivity.class, intent).setup().get();
        idle();
    }

    private void type(int id, String text)
    {
        ((EditText) m_activity.findViewById(id)).setText(text);
    }

    private Button headerButton(int id)
    {
        // Header buttons are looked up in the action bar's custom view.
        return m_activity.getActionBar().getCustomView().findViewById(id);
    }

    private String headerTitle()
    {
        TextView title = m_activity.getActionBar().getCustomView().findViewById(R.id.uikit_save_cancel_header_title);
        return title.getText().toString();
    }

    private AlertDialog shownAlert(String tag)
    {
        // Fails the test if no fragment has the tag, or if its dialog is not showing; the cast
        // fails for a dialog that is not an AlertDialog.
        Fragment fragment = m_activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag + " shown", fragment);
        Dialog dialog = ((DialogFragment) fragment).getDialog();
        assertTrue(dialog.isShowing());
        return (AlertDialog) dialog;
    }

    private AlertDialog waitForAlert(String tag) throws InterruptedException
    {
        // The service answers later, so this waits for the tagged fragment to be added instead of
        // idling once.
        waitFor(tag, () -> m_activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return shownAlert(tag);
    }

    private static Dialog shownDialog(Class<? extends Dialog> type)
    {
        // getShownDialogs can include dialogs dismissed since; the isShowing check skips them, the
        // first showing match wins, and null means none.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
        {
            if (type.isInstance(dialog) && dialog.isShowing())
            {
                return dialog;
            }
        }
        return null;
    }

    private static String message(AlertDialog dialog)
    {
        // Reads the AlertDialog's standard message view.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
