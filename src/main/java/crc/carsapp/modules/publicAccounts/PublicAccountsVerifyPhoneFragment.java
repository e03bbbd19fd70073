package crc.carsapp.modules.publicAccounts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import crc.apikit.CrcLogger;
import crc.carsapp.R;
import crc.carsapp.util.AppModuleConfigurator;
import crc.publicaccountskit.PublicAccountsController;
import crc.publicaccountskit.models.AlertSettings;
import crc.uikit.CustomBackButtonFragment;
import crc.uikit.DialogMessageData;
import crc.uikit.OnTextChangedTextWatcher;
import crc.uikit.UserMessageDialogFragment;

/**
 * Fragment class for requesting phone verification
 * <p/>
 */
public class PublicAccountsVerifyPhoneFragment extends CustomBackButtonFragment implements PublicAccountsController.OnPublicAccountActionListener, UserMessageDialogFragment.UserMessageDialogFragmentListener
{
	private final static String LOG_TAG = "PublicAccountsVerifyPhoneFragment";
	
	// Arguments
	private static final String VERIFY_PHONE_REQUEST_VERIFICATION_CODE_KEY = "requestVerificationCode";
	
	// Constants
    private static final int UNVERIFIED_PHONE_WARNING = 1;
	private static final int VERIFICATION_CODE_ACK_MESSAGE = 2;

	// Models
	private AlertSettings m_localAlertSettings; // local copy of alert settings passed in via the fragment arguments
	private String m_verificationCode = ""; // current value of the verification code text field

    // View state
    private boolean m_requestVerificationCode; // should the verification code be requested immediately

	// UI elements
	private EditText m_verificationTextField; // user enters verification code into this themselves
	private Button m_submitVerificationCodeButton; // submit button (initially disabled)

	/**
	 * Returns a new instance of this fragment for the given alert settings.
	 */
	public static PublicAccountsVerifyPhoneFragment newInstance(AlertSettings alertSettings)
	{
		PublicAccountsVerifyPhoneFragment fragment = new PublicAccountsVerifyPhoneFragment();
		// Retained so the local alert settings and the typed code survive configuration changes
		// while a request is in progress.
		fragment.setRetainInstance(true);

		// The capacity of 2 matches the two arguments put below.
		Bundle args = new Bundle(2); // should be large enough to store all arguments
		args.putParcelable("alertSettings", alertSettings);
		// Always true from this factory, so the first view creation requests a verification code
		// automatically.
		args.putBoolean(VERIFY_PHONE_REQUEST_VERIFICATION_CODE_KEY, true);
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Default constructor required by Android.
	 */
	public PublicAccountsVerifyPhoneFragment()
	{
	}

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Get information from fragment arguments
        m_localAlertSettings = getArguments().getParcelable("alertSettings");
        // Read once in onCreate; sendVerificationCode clears it, and since the instance is
        // retained a recreated view does not request again.
        m_requestVerificationCode = getArguments().getBoolean(VERIFY_PHONE_REQUEST_VERIFICATION_CODE_KEY);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Setup view
		m_view = inflater.inflate(R.layout.public_accounts_verify_phone, container, false);
		setupFragment(getResources().getString(R.string.publicaccounts_my_alerts_verify_phone_header));

		// Verification text field
		m_verificationTextField = (EditText) m_view.findViewById(R.id.public_account_my_alerts_verification_code_text_field);
		// Restores the code typed before the view was recreated, because the field is rebuilt on
		// each onCreateView.
		m_verificationTextField.setText(m_verificationCode);
		m_verificationTextField.addTextChangedListener( new OnTextChangedTextWatcher()
		{
            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3)
            {
                // Keeps m_verificationCode in step with the field so it survives view recreation
                // and is what gets submitted.
                m_verificationCode = cs.toString();
                validateForm();
            }
        });

		// Submit button
		m_submitVerificationCodeButton = (Button) m_view.findViewById(R.id.public_account_my_alerts_submit_verification_code_button);
		m_submitVerificationCodeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				submitVerificationCode();
			}
		});

        // Resend button
        Button resendVerificationCodeButton = (Button) m_view.findViewById(R.id.public_accounts_my_alerts_resend_verification_code_button);
        resendVerificationCodeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                sendVerificationCode();
            }
        });

		// Footer
		TextView footer = (TextView) m_view.findViewById(R.id.public_accounts_my_alerts_verify_phone_footer);
		footer.setText(String.format(getResources().getString(R.string.publicaccounts_my_alerts_verification_code_sent_message), m_localAlertSettings.formattedPhoneNumber()));

		// Ensure the submit button and text color reflect the current value
		validateForm();

        // Should we kick off a request for the verification code
        if (m_requestVerificationCode)
        {
            sendVerificationCode();
        }

		return m_view;
	}

	/**
	 * Callback from requesting and verifying code on server
	 */
	@Override
	public void onPublicAccountActionComplete(final PublicAccountsController.PublicAccountsAction action, final boolean wasSuccessful, final String errorMessage)
	{
		final PublicAccountsVerifyPhoneFragment localThis = this;

		// Server callbacks may arrive off the UI thread, so all dialog and view work is posted to
		// it. Nothing is posted if the fragment is no longer attached.
		Activity activity = getActivity();
		if (activity == null)
		{
			CrcLogger.LOG_WARNING(LOG_TAG, "Activity has gone away. Cannot handle server result.");
			return;
		}

		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// The progress dialog is closed for every action and outcome before the result is
				// handled.
				closeProgressDialog();
				
				if (action == PublicAccountsController.PublicAccountsAction.VERIFY_PHONE)
				{
					if (wasSuccessful)
					{
						CrcLogger.LOG_INFO(LOG_TAG, "Phone verified successfully on the server");

						// Communicate with main controlling activity what just happened and pass the results along.
						Intent intent = new Intent();
						intent.putExtra("alertSettings", m_localAlertSettings); // pass settings back to the activity

						PublicAccountsMyAlertsActivity myAlertsActivity = (PublicAccountsMyAlertsActivity) getActivity();
						// On success the result is delivered directly through the activity's
						// onActivityResult with RESULT_OK and the VERIFY_PHONE request code.
						myAlertsActivity.onActivityResult(PublicAccountsMyAlertsActivity.PublicAccountsMyAlertsActivityRequestCode.VERIFY_PHONE.getValue(), Activity.RESULT_OK, intent);
					}
					else
					{
                        // Show error message to user

                        CrcLogger.LOG_ERROR(LOG_TAG, "Error verifying phone. Reason is " + errorMessage);

                        // The activity may be finishing by the time the runnable runs; showing a
                        // dialog then is skipped.
                        if ((getActivity() == null) || (getActivity().isFinishing()))
                        {
                            CrcLogger.LOG_WARNING(LOG_TAG, "Activity has gone away. Cannot inform user of error.");
                            return;
                        }

                        DialogMessageData messageData = new DialogMessageData();

                        String message = errorMessage;
                        if (message == null)
                        {
                            // A null server message falls back to the generic unknown error
                            // string.
                            message = getString(R.string.your511_unknown_error_message);
                        }
                        messageData.setDetailMessage(message);

                        UserMessageDialogFragment.newInstance(messageData).show(getFragmentManager(), "UserMessageDialogFragment");
                    }
				}
                else if (action == PublicAccountsController.PublicAccountsAction.REQUEST_VERIFICATION_CODE)
                {
                    if (wasSuccessful)
                    {
                        CrcLogger.LOG_INFO(LOG_TAG, "Verification code is being sent to user's phone");

                        // Do not close the Activity here; show the user a prompt describing the result

                        DialogMessageData dialogMessageData = new DialogMessageData();
                        dialogMessageData.setCallbackId(VERIFICATION_CODE_ACK_MESSAGE);
                        dialogMessageData.setTitle(getString(R.string.publicaccounts_my_alerts_verification_code_title));
                        dialogMessageData.setDetailMessage(String.format(getResources().getString(R.string.publicaccounts_my_alerts_verification_code_sent_message), m_localAlertSettings.formattedPhoneNumber()));

                        UserMessageDialogFragment gotVerificationCodeDialog = UserMessageDialogFragment.newInstance(dialogMessageData);
                        // localThis is used because inside the Runnable this refers to the
                        // Runnable, not the fragment.
                        gotVerificationCodeDialog.setListener(localThis);
                        gotVerificationCodeDialog.show(getFragmentManager(), "UserMessageDialogFragment");
                    }
                    else
                    {
                        // Show error message to user

                        CrcLogger.LOG_ERROR(LOG_TAG, "Error requesting verification code. Reason is " + errorMessage);

                        if ((getActivity() == null) || (getActivity().isFinishing()))
                        {
                            CrcLogger.LOG_WARNING(LOG_TAG, "Activity has gone away. Cannot inform user of error.");
                            return;
                        }

                        DialogMessageData messageData = new DialogMessageData();

                        String message = errorMessage;
                        if (message == null)
                        {
                            message = getString(R.string.your511_unknown_error_message);
                        }
                        messageData.setDetailMessage(message);

                        UserMessageDialogFragment.newInstance(messageData).show(getFragmentManager(), "UserMessageDialogFragment");
                    }
                }
			}
		});
	}

	/**
	 * Changes color of text field and enables or disables submit button based upon whether the verification code text field contains valid input or not
	 */
	private void validateForm()
	{
		// A code of at least 4 characters enables submit, so "123" is rejected and "1234" is
		// accepted; no other format check is made here.
		if (m_verificationCode.length() >= 4) // minimum verification code length
		{
            m_submitVerificationCodeButton.setEnabled(true);
			m_verificationTextField.setTextColor(ContextCompat.getColor(getActivity(), R.color.valid_value));
		}
		else
		{
            m_submitVerificationCodeButton.setEnabled(false);
			m_verificationTextField.setTextColor(ContextCompat.getColor(getActivity(), R.color.invalid_value));
		}
	}

	/**
	 * Submits verification code from user to the server
	 */
	private void submitVerificationCode()
	{
		dismissKeyboard();

		showProgressDialog(getString(R.string.your511_saving_dialog));
		CrcLogger.LOG_INFO(LOG_TAG, "Verification code is being submitted to the server");

		PublicAccountsController controller = AppModuleConfigurator.getSharedInstance().getPublicAccountsController(getActivity());
		// The code is sent for the controller's current public account; the result arrives in
		// onPublicAccountActionComplete with VERIFY_PHONE.
		controller.verifyPhone(controller.getPublicAccount(), m_verificationCode, this);
	}

	/**
	 * Requests verification code from server.
	 */
	private void sendVerificationCode()
	{
        // Prevent future requests.
        m_requestVerificationCode = false;

		dismissKeyboard();
		
		// We are just going to send a verification code request with the current phone number to the server.
		// On completion we will look at the results and do the appropriate thing.
		
		PublicAccountsController controller = AppModuleConfigurator.getSharedInstance().getPublicAccountsController(getActivity());
		
		showProgressDialog(getString(R.string.your511_saving_dialog));
		CrcLogger.LOG_INFO(LOG_TAG, "Verification code is being requested from the server");
		
		// The result arrives in onPublicAccountActionComplete with REQUEST_VERIFICATION_CODE.
		controller.requestVerificationCode(controller.getPublicAccount(), m_localAlertSettings, this);
	}

    /**
     * Called when the back button was pressed.
     */
    @Override
    public void goBack()
    {
        super.goBack();

        // Check state of phone and warn user if it has NOT been verified.
        if (m_localAlertSettings.getVerificationStatus() != AlertSettings.PhoneVerificationStatus.VERIFIED)
        {
            CrcLogger.LOG_INFO(LOG_TAG, "Warning user their phone has not been successfully verified yet.");

            DialogMessageData dialogMessageData = new DialogMessageData();
            dialogMessageData.setCallbackId(UNVERIFIED_PHONE_WARNING);
            dialogMessageData.setTitle(getString(R.string.publicaccounts_my_alerts_warning_title));
            dialogMessageData.setDetailMessage(getResources().getString(R.string.publicaccounts_my_alerts_phone_not_verified_message));
            // The cancel option lets the user stay on this screen; only a non-cancelled result
            // closes it.
            dialogMessageData.setShouldHaveCancelOption(true);

            UserMessageDialogFragment messageDialogFragment = UserMessageDialogFragment.newInstance(dialogMessageData);
            messageDialogFragment.setListener(this);
            messageDialogFragment.show(getFragmentManager(), "UserMessageDialogFragment");
        }
        else
        {
            // Close
            Intent intent = new Intent();
            intent.putExtra("alertSettings", m_localAlertSettings); // pass settings back to the activity

            PublicAccountsMyAlertsActivity myAlertsActivity = (PublicAccountsMyAlertsActivity) getActivity();
            // Closing from back always reports RESULT_CANCELED; RESULT_OK is sent only after a
            // successful server verification.
            myAlertsActivity.onActivityResult(PublicAccountsMyAlertsActivity.PublicAccountsMyAlertsActivityRequestCode.VERIFY_PHONE.getValue(), Activity.RESULT_CANCELED, intent);
        }
    }

	/**
	 * Callback from success or warning message dialog that appears when user taps the back button on the nav bar
	 * @param callbackId
	 * @param wasCanceled 
	 */
	@Override
	public void onUserMessageDialogResult(int callbackId, boolean wasCanceled) 
	{
		// A cancelled unverified phone warning does nothing, leaving the user on this screen.
		if (callbackId == UNVERIFIED_PHONE_WARNING)
        {
            if (!wasCanceled)
            {
                // Close without confirming the phone was validated
                Intent intent = new Intent();
                intent.putExtra("alertSettings", m_localAlertSettings); // pass settings back to the activity

                PublicAccountsMyAlertsActivity myAlertsActivity = (PublicAccountsMyAlertsActivity) getActivity();
                myAlertsActivity.onActivityResult(PublicAccountsMyAlertsActivity.PublicAccountsMyAlertsActivityRequestCode.VERIFY_PHONE.getValue(), Activity.RESULT_CANCELED, intent);
            }
        }
		else if (callbackId == VERIFICATION_CODE_ACK_MESSAGE)
		{
			showKeyboard(m_verificationTextField); // open keyboard for entering verification code
		}
	}
}
