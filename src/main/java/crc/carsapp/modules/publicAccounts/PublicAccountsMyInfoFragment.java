package crc.carsapp.modules.publicAccounts;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.content.ContextCompat;

import crc.apikit.CrcLogger;
import crc.carsapp.R;
import crc.publicaccountskit.models.PublicAccount;
import crc.uikit.CustomBackButtonFragment;

/**
 * This fragment is where the user can view their personal information, and update it on the server.
 */
public class PublicAccountsMyInfoFragment extends CustomBackButtonFragment
{
    //region Member Variables
    /**
     * This is the name used for logging error and debugging information.
     */
    private static final String LOG_TAG           = "PublicAccountsMyProfileFragment";

    /**
     * This is the account information associated with the user
     */
    private PublicAccount       m_publicAccount;
    //endregion Member Variables

    //region Static initializers
    /**
     * This method creates a new instance of this fragment
     * @return PublicAccountsMyInfoFragment
     */
    public static PublicAccountsMyInfoFragment newInstance(PublicAccount account)
    {
        // Create the instance
        PublicAccountsMyInfoFragment fragment = new PublicAccountsMyInfoFragment();

        // Specify it should be saved it through device configuration changes
        fragment.setRetainInstance(true);

        // Setup bundle arguments
        Bundle args = new Bundle(1);
        // Uses the activity's key so the activity and every page share one name for the account
        // extra.
        args.putParcelable(PublicAccountsMyInfoActivity.PUBLIC_ACCOUNT_INFORMATION, account);
        fragment.setArguments(args);

        return fragment;
    }
    //endregion Static initializers

    //region Fragment Life Cycle
    /**
     * Fragment lifecycle: This method is called to do initial creation of the fragment. Will be called before onCreateView.
     * @param savedInstanceState If the fragment is being re-created from a previous saved state, this is the state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Get the account info provided in the bundle
        m_publicAccount = getArguments().getParcelable(PublicAccountsMyInfoActivity.PUBLIC_ACCOUNT_INFORMATION);
    }

    /**
     * Fragment lifecycle: This is called to have the fragment instantiate its user interface view. This will be called after onCreate.
     * @param inflater The LayoutInflater object that can be used to inflate any views in the fragment.
     * @param container If non-null, this is the parent view that the fragment's UI should be attached to.
     * @param savedInstanceState If non-null, this fragment is being re-constructed from a previous saved state as given here.
     * @return the views for the fragment
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the view we will use for this fragment
        m_view = inflater.inflate(R.layout.public_accounts_my_info_page, container, false);

        // Set up the fragment's basic Views
        setupFragment(getResources().getString(R.string.publicaccounts_my_profile_page));

        // Create the views
        buildPublicInformationSection(m_view);
        // Each builder assumes m_publicAccount is non-null, since it reads fields off it directly.
        buildPrivateInformationSection(m_view);
        buildDeleteAccountSection(m_view);
        buildPrivacyPolicySection(m_view);

        return m_view;
    }
    //endregion Fragment Life Cycle

    //region Private methods
    /**
     * This method builds up the user's public account information
     * @param view the view to edit on the screen
     */
    private void buildPublicInformationSection(View view) {
        // Edit full name
        Button nameButton = (Button)view.findViewById(R.id.public_account_edit_name_button);
        // Shows the current full name as the button label, so the overview reflects the account it
        // was created with, not a later controller copy.
        nameButton.setText(m_publicAccount.getFullName());
        nameButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                CrcLogger.LOG_INFO(LOG_TAG, "User wants to edit their name");
                // The cast fails if this fragment is hosted by any other activity; all clicks
                // route through PublicAccountsMyInfoActivity.
                PublicAccountsMyInfoActivity activity = (PublicAccountsMyInfoActivity)getActivity();
                activity.onPublicAccountsMyInfoActivityAction(PublicAccountsMyInfoActivity.PublicAccountsMyInfoActivityRequestCode.EDIT_NAME, m_publicAccount);
            }
        });
    }

    /**
     * This method builds up the user's private account information
     * @param view the view to edit on the screen
     */
    private void buildPrivateInformationSection(View view)
    {
        // Edit email address
        Button emailButton = (Button)view.findViewById(R.id.public_account_edit_email_button);
        emailButton.setText(m_publicAccount.getEmail());
        emailButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                CrcLogger.LOG_INFO(LOG_TAG, "User wants to edit their email address");
                PublicAccountsMyInfoActivity activity = (PublicAccountsMyInfoActivity)getActivity();
                activity.onPublicAccountsMyInfoActivityAction(PublicAccountsMyInfoActivity.PublicAccountsMyInfoActivityRequestCode.EDIT_EMAIL, m_publicAccount);
            }
        });

        // Change password
        Button pswdButton = (Button)view.findViewById(R.id.public_account_change_password_button);
        // The password button gets no label from the account; its text comes from the layout.
        pswdButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                CrcLogger.LOG_INFO(LOG_TAG, "User wants to change their pswd");
                PublicAccountsMyInfoActivity activity = (PublicAccountsMyInfoActivity)getActivity();
                activity.onPublicAccountsMyInfoActivityAction(PublicAccountsMyInfoActivity.PublicAccountsMyInfoActivityRequestCode.EDIT_PASSWORD, m_publicAccount);
            }
        });
    }

    /**
     * This method builds up the "delete account" button
     * @param view the view to configure on the screen
     */
    private void buildDeleteAccountSection(View view)
    {
        // Delete the account
        Button deleteButton = (Button)view.findViewById(R.id.public_account_delete_account_button);
        // Coloured as a destructive action; the click only opens a confirmation dialog, and
        // nothing is deleted until a password is entered.
        deleteButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.destructive_action));
        deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                CrcLogger.LOG_INFO(LOG_TAG, "User wants to delete their account");
                PublicAccountsMyInfoActivity activity = (PublicAccountsMyInfoActivity)getActivity();
                activity.onPublicAccountsMyInfoActivityAction(PublicAccountsMyInfoActivity.PublicAccountsMyInfoActivityRequestCode.DELETE_ACCOUNT, m_publicAccount);
            }
        });
    }

    /**
     * This method builds up the button for displaying the privacy policy
     * @param view view the view to configure on the screen
     */
    private void buildPrivacyPolicySection(View view)
    {
        // Show the privacy policy
        Button privacyPolicyButton = (Button)view.findViewById(R.id.public_account_privacy_policy_button);
        privacyPolicyButton.setText(getString(R.string.publicaccounts_privacy_policy_title));
        privacyPolicyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                CrcLogger.LOG_INFO(LOG_TAG, "User wants to view our privacy policy");
                PublicAccountsMyInfoActivity activity = (PublicAccountsMyInfoActivity)getActivity();
                activity.onPublicAccountsMyInfoActivityAction(PublicAccountsMyInfoActivity.PublicAccountsMyInfoActivityRequestCode.PRIVACY_POLICY, m_publicAccount);
            }
        });
    }
    //endregion Private methods

    //region CustomBackButtonFragment
    /**
     * This method is implemented by the super class and is called when the back button has
     * been pressed.
     */
    @Override
    public void goBack()
    {
        // Go back to the activity
        super.goBack();
        // Resulting in RESULT_CANCELED for VIEW_MY_INFO makes the activity finish; getActivity()
        // is assumed attached when back is pressed.
        PublicAccountsMyInfoActivity activity = (PublicAccountsMyInfoActivity)getActivity();
        // Data is null by design; the activity returns before reading data for this request code.
        activity.onActivityResult(PublicAccountsMyInfoActivity.PublicAccountsMyInfoActivityRequestCode.VIEW_MY_INFO.getValue(), Activity.RESULT_CANCELED, null);
    }
    //endregion CustomBackButtonFragment
}
