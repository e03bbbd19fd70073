package crc.carsapp.modules.publicAccounts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import crc.apikit.CrcLogger;
import crc.carsapp.R;
import crc.carsapp.util.AppModuleConfigurator;
import crc.publicaccountskit.PublicAccountsController;
import crc.publicaccountskit.models.PublicAccount;
import crc.uikit.OnTextChangedTextWatcher;

import org.apache.commons.lang3.StringUtils;

/**
 * Edits an existing account's first and last name. The account object changes only after the
 * server confirms the update.
 */
public class PublicAccountsEditNameFragment extends PublicAccountsSaveableFragment {

    // Class members
    private static final String LOG_TAG = "PublicAccountEditNameFragment";

    /**
     * These working copies hold the edits, so the originals in m_publicAccount stay available for
     * change detection and cancel.
     */
    private String m_firstName = "";
    private String m_lastName = "";
    private PublicAccount m_publicAccount;

    // Use this factory method to create a new instance of this fragment using the provided parameters
    public static PublicAccountsEditNameFragment newInstance(PublicAccount publicAccount) {
        PublicAccountsEditNameFragment fragment = new PublicAccountsEditNameFragment();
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
        m_view = inflater.inflate(R.layout.public_accounts_edit_name, container, false);

        setupFragment(getResources().getString(R.string.publicaccounts_edit_name_header), true);

        // Initialize the local data to the account's current values
        m_firstName = m_publicAccount.getFirstName();
        m_lastName = m_publicAccount.getLastName();

        EditText edittext = m_view.findViewById(R.id.public_account_edit_first_name);
        edittext.setText(m_firstName);
        // Set our focus to this UI element and make sure the keyboard is showing
        showKeyboard(edittext);
        edittext.addTextChangedListener(new OnTextChangedTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                m_firstName = s.toString();
                validateForm();
            }
        });

        edittext = m_view.findViewById(R.id.public_account_edit_last_name);
        edittext.setText(m_lastName);
        edittext.addTextChangedListener(new OnTextChangedTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                m_lastName = s.toString();
                validateForm();
            }
        });

        // The initial state is disabled, since nothing has changed yet; validateForm then takes
        // over on each edit.
        disableSaveButton();

        return m_view;
    }

    @Override
    protected void save() {
        super.save();
        CrcLogger.LOG_INFO(LOG_TAG, "Saving our user's public account name");
        // Attempt to save our public account's new name to the server
        AppModuleConfigurator.getSharedInstance().getPublicAccountsController(getActivity()).updatePublicAccountName(m_firstName, m_lastName, m_publicAccount, this);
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
                // Now that the user's name has been updated on the server return to the activity where we modified data
                if (successful) {
                    CrcLogger.LOG_INFO(LOG_TAG, "User's name saved on the server");
                    m_publicAccount.setFirstName(m_firstName);
                    m_publicAccount.setLastName(m_lastName);

                    // Pass the updated public account back to the action where this data is used
                    Intent returnData = new Intent();
                    returnData.putExtra("publicAccount", m_publicAccount);
                    ((PublicAccountsMyInfoActivity) getActivity()).onActivityResult(PublicAccountsMyInfoActivity.PublicAccountsMyInfoActivityRequestCode.EDIT_NAME.getValue(), Activity.RESULT_OK, returnData);
                }
            }
        });
    }

    @Override
    protected void cancel() {
        super.cancel();
        CrcLogger.LOG_INFO(LOG_TAG, "User cancelled changing their public account name");
        // Pass the account back to the My Info activity
        Intent returnData = new Intent();
        returnData.putExtra("publicAccount", m_publicAccount);
        ((PublicAccountsMyInfoActivity)getActivity()).onActivityResult(PublicAccountsMyInfoActivity.PublicAccountsMyInfoActivityRequestCode.EDIT_NAME.getValue(), Activity.RESULT_CANCELED, returnData);
    }

    /**
     * Make sure our public account first and last name fields are not blank before allowing them to be saved
     */
    @Override
    protected void validateForm() {

        // Check to make sure our first and last name fields are valid and set fields appropriately
        if (StringUtils.isBlank(m_firstName) ||
                StringUtils.isBlank(m_lastName)) {
            disableSaveButton();
        } else {
            // The name has changed if it doesn't equal the original public account name
            if (m_firstName.equals(m_publicAccount.getFirstName()) &&
                    m_lastName.equals(m_publicAccount.getLastName())) {
                disableSaveButton();
            } else {
                enableSaveButton();
            }
        }
    }
}
