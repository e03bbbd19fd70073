package crc.carsapp.modules.publicAccounts;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import crc.apikit.CrcLogger;
import crc.carsapp.R;
import crc.publicaccountskit.PublicAccountsController;
import crc.publicaccountskit.models.NewAccountData;
import crc.uikit.OnTextChangedTextWatcher;
import crc.uikit.SaveableFragment;

import org.apache.commons.lang3.StringUtils;

/**
 * Collects the details for a new public account. Text edits write straight into m_newAccountData,
 * so the same object travels back to the login activity on both save and cancel, and typed values
 * survive leaving this screen.
 */
public class PublicAccountsCreateAccountFragment extends SaveableFragment {

    // Class members
    private static final String LOG_TAG = "PublicAccountsCreateAccountFragment";

    /**
     * Replaced in onCreate by the instance passed through the arguments; this default only covers
     * use before onCreate.
     */
    private NewAccountData m_newAccountData = new NewAccountData();

    // UI Elements
    private EditText m_emailTextField;
    private EditText m_passwordTextField;
    private EditText m_confirmPasswordTextField;


    // Use this factory method to create a new instance of this fragment using the provided parameters
    public static PublicAccountsCreateAccountFragment newInstance(NewAccountData newAccountData) {
        PublicAccountsCreateAccountFragment fragment = new PublicAccountsCreateAccountFragment();
        // Retained across configuration changes, so m_newAccountData and the field references
        // outlive an activity recreation.
        fragment.setRetainInstance(true);

        // Put our arguments bundle together
        // The capacity for the single parcelable argument below.
        Bundle args = new Bundle(1);
        // The key is shared with PublicAccountsLoginActivity, which reads the data back under the
        // same key.
        args.putParcelable(PublicAccountsLoginActivity.NEW_ACCOUNT_DATA_KEY, newAccountData);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get our passed in parameters setup from them
        m_newAccountData = (NewAccountData)getArguments().getParcelable(PublicAccountsLoginActivity.NEW_ACCOUNT_DATA_KEY);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the view for this fragment
        m_view = inflater.inflate(R.layout.public_accounts_create_account, container, false);

        setupFragment(getResources().getString(R.string.publicaccounts_create_account_header), true);

        // Fill the fields from the account data and keep the data updated as the user types
        EditText edittext = m_view.findViewById(R.id.public_account_create_account_first_name);
        // Setting the text before adding the watcher keeps the prefill from triggering
        // validateForm while later fields are still unbound.
        edittext.setText(m_newAccountData.getFirstName());
        edittext.requestFocus();
        edittext.addTextChangedListener(new OnTextChangedTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                m_newAccountData.setFirstName(s.toString());
                validateForm();
            }
        });

        edittext = m_view.findViewById(R.id.public_account_create_account_last_name);
        edittext.setText(m_newAccountData.getLastName());
        edittext.addTextChangedListener(new OnTextChangedTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                m_newAccountData.setLastName(s.toString());
                validateForm();
            }
        });

        m_emailTextField = m_view.findViewById(R.id.public_account_create_account_email);
        m_emailTextField.setText(m_newAccountData.getEmail());
        m_emailTextField.addTextChangedListener(new OnTextChangedTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                m_newAccountData.setEmail(s.toString());
                // The user id is the email address
                m_newAccountData.setUserId(s.toString());
                validateForm();
            }
        });

        // No initial text is restored for either password field, but the data object keeps any
        // earlier password. A returning user can then see empty password fields while the stored
        // values still pass validation.
        m_passwordTextField = m_view.findViewById(R.id.public_account_create_account_password);
        // Use the default typeface for the password field
        m_passwordTextField.setTypeface(Typeface.DEFAULT);
        m_passwordTextField.addTextChangedListener(new OnTextChangedTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                m_newAccountData.setPassword(s.toString());
                validateForm();
            }
        });

        m_confirmPasswordTextField = m_view.findViewById(R.id.public_account_create_account_confirm_password);
        // Use the default typeface for the password field
        m_confirmPasswordTextField.setTypeface(Typeface.DEFAULT);
        m_confirmPasswordTextField.addTextChangedListener(new OnTextChangedTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                m_newAccountData.setConfirmPassword(s.toString());
                validateForm();
            }
        });

        // The save button should be disabled until the form is validated
        disableSaveButton();

        return m_view;
    }

    /**
     * Complete new account creation. Update the original activity with the new account data entered
     * above.
     */
    @Override
    protected void save() {

        // Dismiss the keyboard
        dismissKeyboard();

        // Pass new account data we've been modifying back to the action where this data is used to build a new public account
        Intent returnData = new Intent();
        returnData.putExtra(PublicAccountsLoginActivity.NEW_ACCOUNT_DATA_KEY, m_newAccountData);
        CrcLogger.LOG_INFO(LOG_TAG, "User has entered new account information and wants to proceed with account creation");
        ((PublicAccountsLoginActivity)getActivity()).onActivityResult(PublicAccountsLoginActivity.PublicAccountsLoginActivityRequestCode.NEW_ACCOUNT_ACTION.getValue(), Activity.RESULT_OK, returnData);
    }

    @Override
    protected void cancel() {
        // The data is still sent back on cancel so the login screen keeps what was entered.
        super.cancel();
        // Pass new account data we've been modifying back to the action where this data is used to build a new public account in case
        // the user wants to continue with account creation
        Intent returnData = new Intent();
        returnData.putExtra(PublicAccountsLoginActivity.NEW_ACCOUNT_DATA_KEY, m_newAccountData);
        CrcLogger.LOG_INFO(LOG_TAG, "User cancelled account creation");
        ((PublicAccountsLoginActivity)getActivity()).onActivityResult(PublicAccountsLoginActivity.PublicAccountsLoginActivityRequestCode.NEW_ACCOUNT_ACTION.getValue(), Activity.RESULT_CANCELED, returnData);
    }

    /**
     * Make sure our new account data is valid before allowing the form to be saved. If invalid fields
     * exist, notify the user and disable the save button.
     */
    @Override
    protected void validateForm() {

        // Starts enabled and each failing check below disables it. The checks must not re-enable
        // the button, or an earlier failure would be hidden.
        enableSaveButton();

        // Check to make sure our first and last name fields are not blank
        if (StringUtils.isBlank(m_newAccountData.getFirstName()) ||
                StringUtils.isBlank(m_newAccountData.getLastName())) {
            disableSaveButton();
        }

        // Check if our email address is valid
        if (!PublicAccountsController.isValidEmail(m_newAccountData.getEmail())) {
            // Colouring only runs after the first edit; before that, fields keep their layout
            // colours.
            m_emailTextField.setTextColor(ContextCompat.getColor(getActivity(), R.color.invalid_value));
            disableSaveButton();
        } else {
            m_emailTextField.setTextColor(ContextCompat.getColor(getActivity(), R.color.valid_value));
        }

        // Check to see if our passwords values are valid
        if (!PublicAccountsController.isPasswordValid(m_newAccountData.getPassword(), m_newAccountData.getConfirmPassword())) {
            disableSaveButton();
            // See if either password value is invalid and highlight fields accordingly
            if (PublicAccountsController.isPasswordValid(m_newAccountData.getPassword())) {
                m_passwordTextField.setTextColor(ContextCompat.getColor(getActivity(), R.color.valid_value));
            } else {
                m_passwordTextField.setTextColor(ContextCompat.getColor(getActivity(), R.color.invalid_value));
            }
            // Are the passwords the same or not?
            if (m_newAccountData.getPassword().equals(m_newAccountData.getConfirmPassword()) &&
                    PublicAccountsController.isPasswordValid(m_newAccountData.getConfirmPassword())) {
                // The confirm field turns valid only when it both matches and passes the
                // single-password rule on its own.
                m_confirmPasswordTextField.setTextColor(ContextCompat.getColor(getActivity(), R.color.valid_value));
            } else {
                m_confirmPasswordTextField.setTextColor(ContextCompat.getColor(getActivity(), R.color.invalid_value));
            }
        } else {
            m_passwordTextField.setTextColor(ContextCompat.getColor(getActivity(), R.color.valid_value));
            m_confirmPasswordTextField.setTextColor(ContextCompat.getColor(getActivity(), R.color.valid_value));
        }
    }
}
