package crc.carsapp.modules.publicAccounts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;

import crc.carsapp.R;
import crc.publicaccountskit.models.PublicAccount;
import crc.uikit.CustomBackButtonFragment;

/**
 * This class implements a fragment that allows the user to view the privacy policy
 */
public class PublicAccountsPrivacyPolicyFragment extends CustomBackButtonFragment
{
    //region Member Variables
    private PublicAccount m_publicAccount;
    //endregion Member Variables

    //region Static initializers
    /**
     * This method creates a new instance of this fragment
     * @return PublicAccountsPrivacyPolicyFragment
     */
    public static PublicAccountsPrivacyPolicyFragment newInstance(PublicAccount account)
    {
        // Create the instance
        PublicAccountsPrivacyPolicyFragment fragment = new PublicAccountsPrivacyPolicyFragment();

        // Specify it should be saved it through device configuration changes
        fragment.setRetainInstance(true);

        // Setup bundle arguments
        Bundle args = new Bundle(1);
        // The account is only carried through so goBack can hand it back, keeping the overview
        // populated.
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

        // Get the account information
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
        m_view = inflater.inflate(R.layout.public_accounts_privacy_policy_fragment, container, false);
        // Set explicitly so the page is not transparent over the container while the web page
        // loads.
        m_view.setBackgroundColor(ContextCompat.getColor(getActivity(), android.R.color.white));

        // Set up the fragment's basic Views
        setupFragment(getString(R.string.publicaccounts_privacy_policy_title));

        // Bind the information to the views
        WebView webview = (WebView)m_view.findViewById(R.id.privacy_policy_webview);
        // The URL comes from a string resource, so changing the policy location needs no code
        // change.
        webview.loadUrl(getActivity().getString(R.string.your511_privacypolicyurl));

        return m_view;
    }
    //endregion Fragment Life Cycle

    //region CustomBackButtonFragment
    /**
     * This method is implemented by the super class and is called when the back button has
     * been pressed.
     */
    @Override
    public void goBack()
    {
        // Tell the activity to go back to the profile page
        Intent data = new Intent();
        // The activity rebuilds the overview from this extra; without it, it logs an error and
        // stays here.
        data.putExtra(PublicAccountsMyInfoActivity.PUBLIC_ACCOUNT_INFORMATION, m_publicAccount);
        PublicAccountsMyInfoActivity activity = (PublicAccountsMyInfoActivity)getActivity();
        // The PRIVACY_POLICY code is never VIEW_MY_INFO, so the activity returns to the overview
        // rather than finishing.
        activity.onActivityResult(PublicAccountsMyInfoActivity.PublicAccountsMyInfoActivityRequestCode.PRIVACY_POLICY.getValue(), Activity.RESULT_OK, data);
    }
    //endregion CustomBackButtonFragment
}
