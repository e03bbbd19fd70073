package crc.carsapp.modules.publicAccounts;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.ContextCompat;

import crc.apikit.CrcLogger;
import crc.carsapp.R;
import crc.carsapp.util.AppModuleConfigurator;
import crc.publicaccountskit.PublicAccountsController;
import crc.publicaccountskit.models.NewAccountData;
import crc.uikit.DialogMessageData;
import crc.uikit.UserMessageDialogFragment;

/**
 * Fragment class showing the terms of use before creating a public account
 * <p/>
 */
public class PublicAccountsTermsOfUseFragment extends PublicAccountsSaveableFragment implements UserMessageDialogFragment.UserMessageDialogFragmentListener
{
	private final static String LOG_TAG = "PublicAccountsTermsOfUseFragment";
	
	// Constants
	private static final int CONFIRM_AGREE_DIALOG = 0;
	private static final int CONFIRM_DISAGREE_DIALOG = 1;
    private static final int ACCOUNT_CREATED_DIALOG = 2;

	// Models
	private NewAccountData m_accountData; // Passed in via the fragment arguments
	
	/**
	 * Returns a new instance of this fragment for the given account data.
	 */
	public static PublicAccountsTermsOfUseFragment newInstance(NewAccountData newAccountData)
	{
		PublicAccountsTermsOfUseFragment fragment = new PublicAccountsTermsOfUseFragment();
		// Retained across configuration changes so the fragment instance, and m_accountData with
		// it, survives while the create account request is outstanding.
		fragment.setRetainInstance(true);

		Bundle args = new Bundle();
		// The key "newAccountData" must match the one read back in onCreateView.
		args.putParcelable("newAccountData", newAccountData);
		fragment.setArguments(args);
		return fragment;
	}
	
	/**
	 * Default constructor required by Android.
	 */
	public PublicAccountsTermsOfUseFragment()
	{
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Get information from fragment arguments
		m_accountData = getArguments().getParcelable("newAccountData");
		
		m_view = inflater.inflate(R.layout.public_accounts_terms_of_use, container, false);
		m_view.setBackgroundColor(ContextCompat.getColor(getActivity(), android.R.color.white));

		// Setup header and buttons
		setupFragment(getString(R.string.publicaccounts_terms_of_use_title), true);
		m_saveButton.setText(R.string.publicaccounts_terms_of_use_agree);
		m_saveButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				agree();
			}
		});
		m_cancelButton.setText(R.string.publicaccounts_terms_of_use_disagree);
		m_cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				disagree();
			}
		});

		// Inflate WebView
		WebView termsOfUseWebview = (WebView) m_view.findViewById(R.id.terms_of_use_webview);
		// Without this client, links tapped inside the terms page would navigate the WebView away
		// from the terms.
		termsOfUseWebview.setWebViewClient(new TermsOfUseWebviewClient());
		termsOfUseWebview.loadUrl(getActivity().getString(R.string.your511_termsofuseurl));
		
		return m_view;
	}
	
	/**
	 * User tapped agree for terms of use.
	 */
	private void agree()
	{
		CrcLogger.LOG_INFO(LOG_TAG, "User tapped agree");
		
		// Show model dialog to user to confirm they agree.
		DialogMessageData dialogData = new DialogMessageData();
		// The callback id is what onUserMessageDialogResult uses to tell the agree confirmation
		// from the disagree one.
		dialogData.setCallbackId(CONFIRM_AGREE_DIALOG);
		dialogData.setTitle(getResources().getString(R.string.publicaccounts_terms_of_use_agree_confirmation_title));
		dialogData.setDetailMessage(getResources().getString(R.string.publicaccounts_terms_of_use_agree_confirmation_detail));
		dialogData.setShouldHaveCancelOption(true);
		
		UserMessageDialogFragment messageDialogFragment = UserMessageDialogFragment.newInstance(dialogData);
		messageDialogFragment.setListener(this);
		messageDialogFragment.show(getFragmentManager(), "UserMessageDialogFragment");
	}

	/**
	 * User tapped disagree for terms of use.
	 */
	private void disagree()
	{
		CrcLogger.LOG_INFO(LOG_TAG, "User tapped disagree");
		
		// Show model dialog to user to confirm they do not agree.
		// Note the nuance that the message is confirm cancellation. So we are really confirming that the user wants to cancel.
		DialogMessageData dialogData = new DialogMessageData();
		// A non-cancelled result from this dialog means the user confirmed cancelling account
		// creation, not that they agreed.
		dialogData.setCallbackId(CONFIRM_DISAGREE_DIALOG);
		dialogData.setTitle(getResources().getString(R.string.publicaccounts_terms_of_use_disagree_confirmation_title));
		dialogData.setDetailMessage(getResources().getString(R.string.publicaccounts_terms_of_use_disagree_confirmation_detail));
		dialogData.setShouldHaveCancelOption(true);
		
		UserMessageDialogFragment messageDialogFragment = UserMessageDialogFragment.newInstance(dialogData);
		messageDialogFragment.setListener(this);
		messageDialogFragment.show(getFragmentManager(), "UserMessageDialogFragment");
	}
	
	/**
	 * Callback from message dialogs.
	 * @param callbackId
	 * @param wasCanceled 
	 */
	@Override
	public void onUserMessageDialogResult(int callbackId, boolean wasCanceled) 
	{
		// Did the user agree to the terms and we should now create the public account on the server?
		if ((callbackId == CONFIRM_AGREE_DIALOG) && (!wasCanceled))
		{
			// Disable the save and cancel buttons
			disableSaveButton();
            // Both buttons stay disabled from here on, so only one create request can be started
            // from this screen.
            disableCancelButton();

            CrcLogger.LOG_INFO(LOG_TAG, "User agreed and we are now going to create the public account on the server");

            // Start create account request
            PublicAccountsController controller = AppModuleConfigurator.getSharedInstance().getPublicAccountsController(getActivity());
            // The completion callback may arrive after the activity has gone, which
            // onPublicAccountActionComplete checks for.
            controller.createPublicAccount(m_accountData, this, getActivity()); // on completion will call onPublicAccountActionComplete
        }
		// Did the user disagree to the terms of use?
		else if ((callbackId == CONFIRM_DISAGREE_DIALOG) && (!wasCanceled))
		{
			// User disagrees with terms of use. We are done.
			Intent userNeedsToAgree = new Intent();
			userNeedsToAgree.putExtra("newAccountData", m_accountData);
			
			CrcLogger.LOG_INFO(LOG_TAG, "User confirmed that they disagree to the terms of use. Cancelling account creation");
			
			// getActivity returns null once the fragment is detached, so the result is dropped
			// rather than delivered in that case.
			PublicAccountsLoginActivity loginActivity = (PublicAccountsLoginActivity) getActivity();
			if (loginActivity != null)
			{
                // The result is passed by calling the activity's onActivityResult directly, using
                // the TERMS_OF_USE_ACTION request code.
                loginActivity.onActivityResult(PublicAccountsLoginActivity.PublicAccountsLoginActivityRequestCode.TERMS_OF_USE_ACTION.getValue(), Activity.RESULT_CANCELED, userNeedsToAgree);
            }
            else
            {
                CrcLogger.LOG_INFO(LOG_TAG, "Activity has been stopped. Not communicating result");
            }
		}
        else if (callbackId == ACCOUNT_CREATED_DIALOG)
        {
            Intent accountCreated = new Intent();
            accountCreated.putExtra("newAccountData", m_accountData);

            CrcLogger.LOG_INFO(LOG_TAG, "New account successfully created");

            PublicAccountsLoginActivity loginActivity = (PublicAccountsLoginActivity) getActivity();
            if (loginActivity != null)
            {
                loginActivity.onActivityResult(PublicAccountsLoginActivity.PublicAccountsLoginActivityRequestCode.TERMS_OF_USE_ACTION.getValue(), Activity.RESULT_OK, accountCreated);
            }
            else
            {
                CrcLogger.LOG_INFO(LOG_TAG, "Activity has been stopped. Not communicating result");
            }
        }
	}
	
	/**
	 * Callback from creating a public account
	 */
	@Override
	public void onPublicAccountActionComplete(final PublicAccountsController.PublicAccountsAction action, final boolean wasSuccessful, String errorMessage)
	{
		super.onPublicAccountActionComplete(action, wasSuccessful, errorMessage);
		
		// Note that the view and activity may have gone away
		if (isAdded() && (getActivity() != null))
		{
			if (wasSuccessful)
			{
                CrcLogger.LOG_INFO(LOG_TAG, "New account created. User is being informed there will be an email sent to finalize account activation.");

                // Save email to shared preferences
                SharedPreferences prefs = getActivity().getSharedPreferences("PublicAcctsPrefsKey", getActivity().MODE_PRIVATE);
                // The email is stored under "PublicAcctsUsername" in "PublicAcctsPrefsKey"; apply
                // writes it asynchronously.
                prefs.edit().putString("PublicAcctsUsername", m_accountData.getEmail()).apply();
				
				// Show message dialog asking user to check their email so the account can be finalized.
				DialogMessageData dialogData = new DialogMessageData();
				dialogData.setCallbackId(ACCOUNT_CREATED_DIALOG);
				dialogData.setTitle(getResources().getString(R.string.publicaccounts_create_account_account_created_title));
				dialogData.setDetailMessage(String.format(getString(R.string.publicaccounts_create_account_email_confirmation), m_accountData.getEmail()));
				dialogData.setShouldHaveCancelOption(true);
				
				final UserMessageDialogFragment messageDialogFragment = UserMessageDialogFragment.newInstance(dialogData);
				messageDialogFragment.setListener(this);

                // The dialog is shown on the UI thread because this callback is not guaranteed to
                // run on it.
                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        messageDialogFragment.show(getFragmentManager(), "UserMessageDialogFragment");
                    }
                });
			}
			else
            {
                final Intent userNeedsToAgree = new Intent();
                userNeedsToAgree.putExtra("newAccountData", m_accountData);

                String reason = (errorMessage != null) ? errorMessage : "Unknown";

                CrcLogger.LOG_INFO(LOG_TAG, "There was a problem creating the user account. Reason is " + reason);
                final PublicAccountsLoginActivity loginActivity = (PublicAccountsLoginActivity) getActivity();
                // The cast result is used without a null check; the outer isAdded and getActivity
                // checks are what keep it non-null here.
                loginActivity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        loginActivity.onActivityResult(PublicAccountsLoginActivity.PublicAccountsLoginActivityRequestCode.TERMS_OF_USE_ACTION.getValue(), Activity.RESULT_CANCELED, userNeedsToAgree);
                    }
                });
            }
		}
		else
		{
			// For example, a failed request logs "Operation was not successful" and a successful
			// one "Operation was successful".
			CrcLogger.LOG_WARNING(LOG_TAG, "Activity went away before completion. Operation was " + ((wasSuccessful == true) ? "" : "not ") + "successful");
		}	
	}

    /**
     * Custom WebViewClient that prevents the WebView from following links
     * and instead opens them in an external activity.
     */
    private class TermsOfUseWebviewClient extends WebViewClient
    {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            try
            {
                // Every link, including ones that fail to open, is handed to an external
                // ACTION_VIEW activity.
                Uri privacyPolicyUri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(privacyPolicyUri);
                startActivity(intent);
            }
            catch (ActivityNotFoundException exception)
            {
                // No activity found to open http page
                CrcLogger.LOG_WARNING(LOG_TAG, "No activity found to open external http page. Ignoring request.");
            }

            // Returning true means it won't be loaded
            return true;
        }
    }
}
