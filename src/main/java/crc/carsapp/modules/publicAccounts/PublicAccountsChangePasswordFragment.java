/*
 * Form for changing the password of a public account, hosted by PublicAccountsMyInfoActivity.
 * Three text watchers copy each field into a string and rerun validateForm, which enables save
 * only when the current password is valid and the new pair passes the two-argument check; it also
 * colours each field. save sends the current and new passwords to the shared controller, and the
 * result arrives in onPublicAccountActionComplete, which hands the account back to the host
 * through its onActivityResult. A forgot-password button opens a data-entry dialog prefilled with
 * the account email and sends a recovery request through the same controller and listener.
 */
package crc.carsapp.modules.publicAccounts;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import crc.apikit.CrcLogger;
import crc.carsapp.R;
import crc.carsapp.util.AppModuleConfigurator;
import crc.publicaccountskit.PublicAccountsController;
import crc.publicaccountskit.models.PublicAccount;
import crc.uikit.DataEntryDialogData;
import crc.uikit.DataEntryDialogFragment;
import crc.uikit.OnTextChangedTextWatcher;

/**
 * As the dialog listener, the fragment receives the forgot-password dialog result in
 * onDataEntryDialogResult.
 */
public class PublicAccountsChangePasswordFragment extends PublicAccountsSaveableFragment implements DataEntryDialogFragment.DataEntryDialogFragmentListener
{
    private static final String LOG_TAG = "PublicAccountChangePasswordFragment";

    /**
     * Read from the arguments in onCreate and returned to the host activity on success or cancel.
     */
    private PublicAccount m_publicAccount;
    /**
     * Latest text of each field, set only by the text watchers, so each stays null until the user
     * types in that field.
     */
    private String m_currentPassword, m_newPassword, m_newPasswordAgain;
    private EditText m_currentPasswordTextField, m_newPasswordTextField, m_newPasswordAgainTextField;

    public static PublicAccountsChangePasswordFragment newInstance(PublicAccount publicAccount)
    {
        PublicAccountsChangePasswordFragment fragment = new PublicAccountsChangePasswordFragment();
        // The retained instance keeps the typed passwords and account across configuration
        // changes.
        fragment.setRetainInstance(true);

        Bundle args = new Bundle(1);
        // The key "publicAccount" must match the one read in onCreate.
        args.putParcelable("publicAccount", publicAccount);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        // The fragment must be built through newInstance; without arguments, getArguments returns
        // null and this line throws.
        this.m_publicAccount = arguments.getParcelable("publicAccount");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        this.m_view = inflater.inflate(R.layout.public_accounts_change_password, container, false);
        this.setupFragment(this.getResources().getString(R.string.publicaccounts_change_password_header), true);

        // Setup our current password input field
        this.m_currentPasswordTextField = (EditText)this.m_view.findViewById(R.id.public_account_change_password_current_password);
        this.m_currentPasswordTextField.setTypeface(Typeface.DEFAULT);
        // The keyboard opens on the current-password field, the first field the user fills in.
        this.showKeyboard(this.m_currentPasswordTextField);
        this.m_currentPasswordTextField.addTextChangedListener(new OnTextChangedTextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Every keystroke stores the full text and revalidates, so the save button follows
                // the fields live.
                PublicAccountsChangePasswordFragment.this.m_currentPassword = s.toString();
                PublicAccountsChangePasswordFragment.this.validateForm();
            }
        });

        // Setup the password forgot button
        Button forgotPasswordButton = (Button)this.m_view.findViewById(R.id.public_account_change_password_forgot_button);
        forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PublicAccountsChangePasswordFragment.this.forgotPassword();
            }
        });

        // Setup the new/change password input field
        this.m_newPasswordTextField = (EditText)this.m_view.findViewById(R.id.public_account_change_password_new_password);
        this.m_newPasswordTextField.setTypeface(Typeface.DEFAULT);
        this.m_newPasswordTextField.addTextChangedListener(new OnTextChangedTextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                PublicAccountsChangePasswordFragment.this.m_newPassword = s.toString();
                PublicAccountsChangePasswordFragment.this.validateForm();
            }
        });

        // Setup the new/change password again input field
        this.m_newPasswordAgainTextField = (EditText)this.m_view.findViewById(R.id.public_account_change_password_new_password_again);
        this.m_newPasswordAgainTextField.setTypeface(Typeface.DEFAULT);
        this.m_newPasswordAgainTextField.addTextChangedListener(new OnTextChangedTextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                PublicAccountsChangePasswordFragment.this.m_newPasswordAgain = s.toString();
                PublicAccountsChangePasswordFragment.this.validateForm();
            }
        });

        // Disable the save button
        this.disableSaveButton();

        return this.m_view;
    }



    //#region SaveableFragment (Overrides)
    @Override
    protected void save()
    {
        super.save();

        CrcLogger.LOG_INFO(LOG_TAG, "Saving our new public account pswd!");
        // Ask the controller to change the pswd to our new pswd (after verifying with current user's given pswd).
        PublicAccountsController publicAccountsController = AppModuleConfigurator.getSharedInstance().getPublicAccountsController(this.getActivity());
        CrcLogger.LOG_INFO(LOG_TAG, "User wants to change their pswd. Sending server request");
        // The request runs with this fragment as listener, so its outcome arrives in
        // onPublicAccountActionComplete.
        publicAccountsController.changePublicAccountPassword(this.m_currentPassword, this.m_newPassword, this.m_publicAccount, this);
    }

    @Override
    public void onPublicAccountActionComplete(PublicAccountsController.PublicAccountsAction action, boolean success, String descriptionMessage)
    {
        super.onPublicAccountActionComplete(action, success, descriptionMessage);

        // Only a successful CHANGE_PASSWORD counts. Any other action through this listener, such
        // as the forgot-password request from onDataEntryDialogResult, gives false even when it
        // succeeds.
        final boolean successFinal = success && (action == PublicAccountsController.PublicAccountsAction.CHANGE_PASSWORD);
        final Activity activity = this.getActivity();
        // The callback can arrive after the fragment has been detached. getActivity is then null
        // and the result is dropped.
        if(activity == null) {
            return;
        }
        // The controller callback may not be on the main thread, so the navigation work is posted
        // to the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // On failure, or after a forgot-password request, nothing is done here, and the user stays on this screen.
                if(successFinal) {
                    CrcLogger.LOG_INFO(LOG_TAG, "User's pswd changed.");

                    // Our user's pswd was changed. Let's take our user to the My Info page
                    // that is configured for editing the user's data
                    Intent intent = new Intent();
                    intent.putExtra("publicAccount", PublicAccountsChangePasswordFragment.this.m_publicAccount);
                    // The host must be a PublicAccountsMyInfoActivity, or this cast throws.
                    PublicAccountsMyInfoActivity parentActivity = (PublicAccountsMyInfoActivity)PublicAccountsChangePasswordFragment.this.getActivity();
                    // The host's onActivityResult is called directly, with the EDIT_PASSWORD code,
                    // RESULT_OK and the account as the extra "publicAccount".
                    parentActivity.onActivityResult(PublicAccountsMyInfoActivity.PublicAccountsMyInfoActivityRequestCode.EDIT_PASSWORD.getValue(), Activity.RESULT_OK, intent);
                }
            }
        });
    }

    @Override
    protected void cancel()
    {
        super.cancel();

        // The user wants to cancel editing their pswd. Let's take user to the My Info page
        // that is configured for editing the user's data
        CrcLogger.LOG_INFO(LOG_TAG, "User cancelled changing their pswd.");
        Intent intent = new Intent();
        intent.putExtra("publicAccount", this.m_publicAccount);
        PublicAccountsMyInfoActivity parentActivity = (PublicAccountsMyInfoActivity)PublicAccountsChangePasswordFragment.this.getActivity();
        // Cancelling reports the same request code and account to the host, but with
        // RESULT_CANCELED.
        parentActivity.onActivityResult(PublicAccountsMyInfoActivity.PublicAccountsMyInfoActivityRequestCode.EDIT_PASSWORD.getValue(), Activity.RESULT_CANCELED, intent);
    }
    //#endregion


    //#region Helper Methods
    @Override
    protected void validateForm()
    {
        // The button is disabled first on every call, so it ends up enabled only if all checks
        // pass right now.
        this.disableSaveButton();

        // Are both our new pswd fields and our current pswd valid?
        if(PublicAccountsController.isPasswordValid(this.m_newPassword, this.m_newPasswordAgain) && PublicAccountsController.isPasswordValid(this.m_currentPassword)) {
            this.enableSaveButton();
        }

        // Color our current pswd input field depending on whether its value is valid
        if(PublicAccountsController.isPasswordValid(this.m_currentPassword)) {
            this.m_currentPasswordTextField.setTextColor(ContextCompat.getColor(this.getActivity(), R.color.valid_value));
        }
        else {
            this.m_currentPasswordTextField.setTextColor(ContextCompat.getColor(this.getActivity(), R.color.invalid_value));
        }

        // Color our new pswd input field depending on whether its value is valid
        if(PublicAccountsController.isPasswordValid(this.m_newPassword)) {
            this.m_newPasswordTextField.setTextColor(ContextCompat.getColor(this.getActivity(), R.color.valid_value));
        }
        else {
            this.m_newPasswordTextField.setTextColor(ContextCompat.getColor(this.getActivity(), R.color.invalid_value));
        }

        // Color our confirm new pswd input field depending on whether its value is valid
        if(PublicAccountsController.isPasswordValid(this.m_newPassword, this.m_newPasswordAgain)) {
            this.m_newPasswordAgainTextField.setTextColor(ContextCompat.getColor(this.getActivity(), R.color.valid_value));
        }
        else {
            this.m_newPasswordAgainTextField.setTextColor(ContextCompat.getColor(this.getActivity(), R.color.invalid_value));
        }
    }

    private void forgotPassword()
    {
        CrcLogger.LOG_INFO(LOG_TAG, "User indicated they have forgotten their pswd when trying to change it.");

        // Ask the user for their email address associated with the account
        PublicAccount publicAccount = AppModuleConfigurator.getSharedInstance().getPublicAccountsController(this.getActivity()).getPublicAccount();

        DataEntryDialogData dataEntryDialogData = new DataEntryDialogData() ;
        dataEntryDialogData.setTitle(this.getResources().getString(R.string.publicaccounts_forgot_password_title));
        dataEntryDialogData.setDetailMessage(this.getResources().getString(R.string.publicaccounts_forgot_password_message));
        dataEntryDialogData.setPositiveMessage(this.getResources().getString(R.string.publicaccounts_forgot_password_confirmation));
        dataEntryDialogData.setDefaultValue(publicAccount.getEmail());
        dataEntryDialogData.setShouldHaveCancelOption(true);
        // The entry is an email address, so it is shown as plain rather than masked text.
        dataEntryDialogData.setIsSecureText(false);
        DataEntryDialogFragment dataEntryDialogFragment = DataEntryDialogFragment.newInstance(dataEntryDialogData);
        dataEntryDialogFragment.setListener(this);
        // Because the listener is this fragment, the typed address comes back in
        // onDataEntryDialogResult.
        dataEntryDialogFragment.show(this.getFragmentManager(), "DataEntryDialogFragment");
    }
    //#endregion


    //#region DataEntryDialogFragmentListener (Overrides)
    @Override
    public void onDataEntryDialogResult(boolean cancelled, String textFieldValue, Intent payload)
    {
        if(!cancelled) {

            // The progress dialog is shown before the request is sent and stays up while it is
            // pending.
            this.showProgressDialog();

            if(textFieldValue == null) {
                // A null entry is replaced with an empty string, so the log line and the request
                // always get a non-null address.
                textFieldValue = "";
            }

            CrcLogger.LOG_INFO(LOG_TAG, "User forgot pswd. Sending email to account - " + textFieldValue);

            PublicAccountsController publicAccountsController = AppModuleConfigurator.getSharedInstance().getPublicAccountsController(this.getActivity());

            CrcLogger.LOG_INFO(LOG_TAG, "Sending a Forgot Pswd Recovery email to the user.");
            // The completion reaches onPublicAccountActionComplete, where successFinal is false
            // because the action is not CHANGE_PASSWORD, so the user stays on this screen.
            publicAccountsController.forgotPassword(textFieldValue, this);
        }
        else {
            CrcLogger.LOG_INFO(LOG_TAG, "User cancelled forgot pswd flow");
        }
    }
    //#endregion
}
