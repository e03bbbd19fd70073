package crc.carsapp.modules.publicAccounts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import crc.apikit.CrcLogger;
import crc.carsapp.R;
import crc.carsapp.util.AppModuleConfigurator;
import crc.publicaccountskit.PublicAccountsController;
import crc.publicaccountskit.models.PublicAccount;
import crc.uikit.DialogMessageData;
import crc.uikit.OnTextChangedTextWatcher;
import crc.uikit.UserMessageDialogFragment;

/**
 * Edits the email of an existing public account. The change is sent to the server, and the local
 * account object is updated only after the server reports success.
 */
public class PublicAccountsEditEmailFragment extends PublicAccountsSaveableFragment {

    // Class members
    private static final String LOG_TAG = "PublicAccountEditEmailFragment";

    /**
     * Holds the edited email separately from m_publicAccount, so the account keeps its old value
     * until the server confirms the change.
     */
    private String m_localEmail = "";
    private PublicAccount m_publicAccount;

    // UI Elements
    private EditText m_emailTextField;

    // Use this factory method to create a new instance of this fragment using the provided parameters
    public static PublicAccountsEditEmailFragment newInstance(PublicAccount publicAccount) {
        PublicAccountsEditEmailFragment fragment = new PublicAccountsEditEmailFragment();
        // Retained across configuration changes, which keeps m_localEmail and the pending server
        // callback target alive.
        fragment.setRetainInstance(true);

        // Put our arguments bundle together
        Bundle args = new Bundle(1);
        args.putParcelable("publicAccount", publicAccount);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get our passed in parameters setup from them
        m_publicAccount = getArguments().getParcelable("publicAccount");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the view for this fragment
        m_view = inflater.inflate(R.layout.public_accounts_edit_email, container, false);

        setupFragment(getResources().getString(R.string.publicaccounts_edit_email_header), true);

        // Initialize the local email data to the account's current email
        m_localEmail = m_publicAccount.getEmail();

        m_emailTextField = m_view.findViewById(R.id.public_account_edit_email_address);
        m_emailTextField.setText(m_localEmail);
        // Set our focus to this UI element and make sure the keyboard is showing
        showKeyboard(m_emailTextField);
        m_emailTextField.addTextChangedListener(new OnTextChangedTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke revalidates, so the save button tracks both format and whether
                // the value differs from the saved email.
                m_localEmail = s.toString();
                validateForm();
            }
        });

        disableSaveButton();

        return m_view;
    }

    @Override
    protected void save() {
        super.save();
        CrcLogger.LOG_INFO(LOG_TAG, "Saving our new public account email");
        // Attempt to save our public account's new email to the server
        AppModuleConfigurator.getSharedInstance().getPublicAccountsController(getActivity()).updatePublicAccountEmail(m_localEmail, m_publicAccount, this);
    }

    @Override
    public void onPublicAccountActionComplete(final PublicAccountsController.PublicAccountsAction action, final boolean successful, String confirmationId) {
        super.onPublicAccountActionComplete(action, successful, confirmationId);

        // Update UI on the main activity thread, unless the fragment has left its activity.
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Now that the account email has been updated on the server, show a dialog to user that it has been saved
                // before moving on to the next activity
                if (successful) {
                    CrcLogger.LOG_INFO(LOG_TAG, "Public account email has been saved to the server. Updating locally as well");
                    // Applied only after server success, so a failed save leaves the account
                    // unchanged and the user can retry.
                    m_publicAccount.setEmail(m_localEmail);

                    // Update the locally stored username as well
                    SharedPreferences prefs = getActivity().getSharedPreferences("PublicAcctsPrefsKey", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    // The stored username follows the email, because the email is the account's
                    // user id.
                    editor.putString("PublicAcctsUsername", m_localEmail);
                    // apply() writes asynchronously, so a read straight after this may still see
                    // the old username.
                    editor.apply();

                    String message = getString(R.string.publicaccounts_edit_email_confirmation_message);
                    // Let the user know the email has been updated on the server
                    DialogMessageData dialogData = new DialogMessageData();
                    dialogData.setDetailMessage(message);
                    UserMessageDialogFragment dialog = UserMessageDialogFragment.newInstance(dialogData);
                    dialog.show(getFragmentManager(), "UserMessageDialogFragment");

                    // Pass the updated public account back to the action where this data is used
                    Intent returnData = new Intent();
                    returnData.putExtra("publicAccount", m_publicAccount);
                    ((PublicAccountsMyInfoActivity) getActivity()).onActivityResult(PublicAccountsMyInfoActivity.PublicAccountsMyInfoActivityRequestCode.EDIT_EMAIL.getValue(), Activity.RESULT_OK, returnData);
                }
            }
        });
    }

    @Override
    protected void cancel() {
        super.cancel();
        CrcLogger.LOG_INFO(LOG_TAG, "User cancelled editing of their public account email");
        // Pass the account back to the My Info activity
        Intent returnData = new Intent();
        // Cancel returns the unmodified account, since m_publicAccount is only changed on a
        // successful save.
        returnData.putExtra("publicAccount", m_publicAccount);
        ((PublicAccountsMyInfoActivity)getActivity()).onActivityResult(PublicAccountsMyInfoActivity.PublicAccountsMyInfoActivityRequestCode.EDIT_EMAIL.getValue(), Activity.RESULT_CANCELED, returnData);
    }

    /**
     * Make sure our public account email is valid before allowing it to be saved
     */
    @Override
    protected void validateForm() {

        // Check if our email address is valid
        if (!PublicAccountsController.isValidEmail(m_localEmail)) {
            m_emailTextField.setTextColor(ContextCompat.getColor(getActivity(), R.color.invalid_value));
            disableSaveButton();
        } else {
            m_emailTextField.setTextColor(ContextCompat.getColor(getActivity(), R.color.valid_value));
            // The email address has changed if it doesn't equal the original public account email address
            if (m_localEmail.equals(m_publicAccount.getEmail())) {
                disableSaveButton();
            } else {
                enableSaveButton();
            }
        }
    }
}
