package crc.carsapp.modules.publicAccounts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import crc.apikit.CrcLogger;
import crc.carsapp.R;
import crc.carsapp.modules.publicAccounts.PublicAccountsLoginActivity.PublicAccountsLoginActivityRequestCode;
import crc.carsapp.util.AppModuleConfigurator;
import crc.publicaccountskit.PublicAccountsController;
import crc.publicaccountskit.PublicAccountsController.PublicAccountsAction;
import crc.publicaccountskit.models.NewAccountData;
import crc.publicaccountskit.models.PublicAccount;
import crc.uikit.DataEntryDialogData;
import crc.uikit.DataEntryDialogFragment;
import crc.uikit.DialogMessageData;
import crc.uikit.OnTextChangedTextWatcher;
import crc.uikit.SaveableFragment;
import crc.uikit.UserMessageDialogFragment;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

public class PublicAccountsLoginFragment extends SaveableFragment
										 implements PublicAccountsController.OnPublicAccountActionListener,
													DataEntryDialogFragment.DataEntryDialogFragmentListener
{
	private static final String LOG_TAG = "PublicAccountsLoginFragment";
	private static final int LOGIN_IMAGE_COUNT = 3;
	
	private EditText m_usernameTextView;
	private EditText m_passwordTextView;

	private Button m_loginOrForgotButton;
	private Button m_loginFlowButton;
	private Button m_signupFlowButton;
	private Button m_newAccountNextButton;
	private ImageView m_loginImageView;
	
	private int m_currentImageIndex;
	private Timer m_cycleImageTimer;
	
	private NewAccountData m_accountData;
	
	public PublicAccountsLoginFragment()
	{
		super();
	}
	
	public static PublicAccountsLoginFragment newInstance(NewAccountData accountData)
	{
		PublicAccountsLoginFragment fragment = new PublicAccountsLoginFragment();
		// With a retained instance, the fragment and its running timer survive configuration
		// changes, so onCreate and startCycleTimer are not rerun on rotation.
		fragment.setRetainInstance(true);
		
		Bundle args = new Bundle(1);
		args.putParcelable("newAccountData", accountData);
		
		fragment.setArguments(args);
		
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Bundle args = getArguments();
		// The account data from the arguments is dereferenced unchecked throughout this class, so
		// newInstance must be given a non-null NewAccountData.
		m_accountData = (NewAccountData)args.getParcelable("newAccountData");
		
		// Start our timer that cycles through login screen images. We have 
		// 3 images, we show one for X seconds, then we cycle through.
		startCycleTimer();			
    }
	
	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState)
	{
		m_view = layoutInflater.inflate(R.layout.public_accounts_login_page, container, false);
		m_view.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.your511_background_color));

		setupFragment(getResources().getString(R.string.publicaccounts_login_header), false);
		
		// Image
		m_loginImageView = (ImageView)m_view.findViewById(R.id.login_image_view);
		
		// Enable Login Flow Button
		m_loginFlowButton = (Button)m_view.findViewById(R.id.login_flow_button);
		m_loginFlowButton.setOnClickListener(new View.OnClickListener()
		{	
			@Override
			public void onClick(View v) { enableLoginFlow(); }
		});
		
		// Enable Sign Up Flow
		m_signupFlowButton = (Button)m_view.findViewById(R.id.signup_flow_button);
		m_signupFlowButton.setOnClickListener(new View.OnClickListener()
		{	
			@Override
			public void onClick(View v)
			{
				enableSignupFlow();
			}
		});
		
		// Carry on to the New Account flow
		m_newAccountNextButton = (Button)m_view.findViewById(R.id.new_public_account_next_button);
		m_newAccountNextButton.setOnClickListener(new View.OnClickListener()
		{	
			@Override
			public void onClick(View v) { createNewAccount(); }
		});
		
		// Bottom button. This will either be "Forgot Password" or "Login" depending on whether the
		// user has entered a password yet. They can't forget their password before they've entered
		// it.
		m_loginOrForgotButton = (Button)m_view.findViewById(R.id.public_account_login_or_forgot_button);
		m_loginOrForgotButton.setOnClickListener(new View.OnClickListener()
		{	
			@Override
			public void onClick(View view)
			{
				// Uses the same test as setLoginOrForgotButtonText, so the action always matches
				// the button's label: an empty password means forgot-password, otherwise login.
				if (m_accountData.getPassword().length() > 0) { login(); }
				else { forgotPassword(); }
			}
		});
		
		// Account or User Name/Email entry field
		m_usernameTextView = (EditText)m_view.findViewById(R.id.public_account_account_name_text_view);
		m_usernameTextView.addTextChangedListener(new OnTextChangedTextWatcher()
		{	
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// By default, the userId is the email of the user
				m_accountData.setEmail(s.toString());
				// The username field sets both the email and the userId, so the two always hold
				// the same text.
				m_accountData.setUserId(s.toString());
				
				setNewAccountButtonState();
			}
		});
		
		// Restore from a previous session if we have it
		String username = m_accountData.getEmail();
		// A name already in the account data wins over the one saved in SharedPreferences; the
		// saved name is only used when the account data's email is empty.
		if (username.length() == 0)
		{
			SharedPreferences sharedPrefs = getActivity().getSharedPreferences("PublicAcctsPrefsKey", Context.MODE_PRIVATE);
			username = sharedPrefs.getString("PublicAcctsUsername", "");
		}
		
		// setText fires the username watcher, which copies the name into m_accountData. It comes
		// before the password listener is added and before enableLoginFlow, which reads the email.
		if (username.length() > 0) { m_usernameTextView.setText(username); }
		
		// Password entry field
		m_passwordTextView = (EditText)m_view.findViewById(R.id.public_account_account_password_text_view);
		m_passwordTextView.addTextChangedListener(new OnTextChangedTextWatcher()
		{	
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count)
			{
				m_accountData.setPassword(s.toString());
				setLoginOrForgotButtonText();
			}
		});
			
		// Auto scroll when the soft keyboard is launched
		addKeyboardListener();
		
		// If we already have a username, assume they have an account
		// and start in the login flow.
		if (username.length() > 0) { enableLoginFlow(); }
		else { enableSignupFlow(); }
		
		return m_view;
	}
	
	private void enableLoginFlow()
	{
		m_loginFlowButton.setTextColor(getResources().getColor(R.color.enabledColor));
		m_loginFlowButton.setBackgroundColor(Color.WHITE);
		
		m_signupFlowButton.setTextColor(getResources().getColor(R.color.disabledColor));
		m_signupFlowButton.setBackgroundColor(getResources().getColor(R.color.your511_button_color));
		
		m_newAccountNextButton.setVisibility(View.GONE);
		
		m_passwordTextView.setVisibility(View.VISIBLE);
		m_loginOrForgotButton.setVisibility(View.VISIBLE);
		setLoginOrForgotButtonText();
		
		// If the email hasn't already been provided, show keyboard on the username
		// field instead of the password field.
		if (m_accountData.getEmail().length() > 0) { showKeyboard(m_passwordTextView); }
		else { showKeyboard(m_usernameTextView); }
		
		scrollToBottom();
	}
	
	private void scrollToBottom()
	{
		Handler handler = new Handler();
		
		// Posted so the scroll happens after the pending visibility changes have been laid out and
		// getBottom holds the final position.
		handler.post(new Runnable(){
			@Override
			public void run()
			{
				EditText editText = m_passwordTextView;
				
				// If the password text view is hidden
				// then we will scroll to the username field
				// instead.
				if (m_passwordTextView.getVisibility() == View.GONE)
				{ editText = m_usernameTextView; }
				
				m_view.scrollTo(0, editText.getBottom());
			}
		});		
	}
	
	private void enableSignupFlow()
	{
		m_signupFlowButton.setTextColor(getResources().getColor(R.color.enabledColor));
		m_signupFlowButton.setBackgroundColor(Color.WHITE);
		
		m_loginFlowButton.setTextColor(getResources().getColor(R.color.disabledColor));
		m_loginFlowButton.setBackgroundColor(getResources().getColor(R.color.your511_button_color));
		
		m_newAccountNextButton.setVisibility(View.VISIBLE);
		
		m_passwordTextView.setVisibility(View.GONE);
		m_loginOrForgotButton.setVisibility(View.GONE);
		
		setNewAccountButtonState();
	}
	
	private void setLoginOrForgotButtonText()
	{
		if (m_accountData.getPassword().length() == 0) 
		{ 
			m_loginOrForgotButton.setText(R.string.publicaccounts_login_forgot_button);
			
			// If they have forgotten their password, allow them to hit 
			// this button even if the email address is not valid. That
			// way they can recover their password.
			m_loginOrForgotButton.setEnabled(true);
		}
		else
		{ 
			m_loginOrForgotButton.setText(R.string.publicaccounts_login_flow_button); 
			
			// If we have a password, then lets do some validation on
			// it just to enable / disable the login button as provided
			// by the PublicAccounts SDK.
			if (PublicAccountsController.isPasswordValid(m_accountData.getPassword()) && 
				PublicAccountsController.isValidEmail(m_accountData.getEmail()))
			{
				m_loginOrForgotButton.setEnabled(true);
			}
			else 
			{ 
				m_loginOrForgotButton.setEnabled(false); 
			}
		}
	}
	
	private void setNewAccountButtonState()
	{
		// Validate that they have an email address
		if (m_accountData.getEmail().length() == 0) { m_newAccountNextButton.setEnabled(false); }
		else { m_newAccountNextButton.setEnabled(true); }
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		cycleImage();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		// Cancels the timer so that no further image-cycle tasks are posted after the fragment is
		// destroyed.
		if (m_cycleImageTimer != null) { m_cycleImageTimer.cancel(); }
	}
	
	@Override
	protected void cancel()
	{	
		super.cancel();
		
		CrcLogger.LOG_INFO(LOG_TAG, "Log in request cancelled");
		
		// They're out of the flow. Return a cancel to our parent activity.
		((PublicAccountsLoginActivity)getActivity()).onActivityResult(PublicAccountsLoginActivityRequestCode.LOGIN_TO_YOUR511_ACTION.getValue(), 
																	  Activity.RESULT_CANCELED, 
																	  null);
	}
	
	private void login()
	{
		dismissKeyboard();
		CrcLogger.LOG_INFO(LOG_TAG, "Log in is in progress");
		
		// Perform the login and close the activity if it's successful.
		showProgressDialog();
		
		PublicAccountsController controller = AppModuleConfigurator.getSharedInstance().getPublicAccountsController(getActivity());
		controller.login(m_accountData.getEmail(), m_accountData.getPassword(), this, getActivity());
	}

	@Override
	public void onPublicAccountActionComplete(final PublicAccountsAction action,
			  								  final boolean actionCompletedSuccessfully,
			  								  String errorMessage)
	{
		if (errorMessage == null) { errorMessage = "Unknown error. Please try again later."; }
		// Possible that the user has switched apps before we can get the result.
		if ((getActivity() == null) || (getActivity().isFinishing()))
		{ 	
			CrcLogger.LOG_WARNING(LOG_TAG, "Activity went away. Cannot inform user of login result.");
			return;
		}
		
		final String tempActionErrorMessage = errorMessage;
		
		// Report the result on the UI thread.
		getActivity().runOnUiThread(new Runnable() { public void run()
		{
			closeProgressDialog();
			
			// A successful password reset does not log the user in, so the flow stays open.
			if (actionCompletedSuccessfully && action == PublicAccountsAction.FORGOT_PASSWORD)
			{
				CrcLogger.LOG_INFO(LOG_TAG, "Password reset request completed");
			}
			// Did the login succeed?
			else if (actionCompletedSuccessfully)
			{
				// Log success, then return success to the activity.
				CrcLogger.LOG_INFO(LOG_TAG, "User successfully logged into their account");
				
				((PublicAccountsLoginActivity)getActivity()).onActivityResult(PublicAccountsLoginActivityRequestCode.LOGIN_TO_YOUR511_ACTION.getValue(), 
						  															  Activity.RESULT_OK, 
						  															  null);
			}
			else
			{
				CrcLogger.LOG_ERROR(LOG_TAG, "Error logging into account - " + tempActionErrorMessage);
				// Show an error. Default to a generic message 
	    		// if the server fails to provide one for us.
	    		DialogMessageData messageData = new DialogMessageData();
				messageData.setDetailMessage(tempActionErrorMessage);
				UserMessageDialogFragment fragment = UserMessageDialogFragment.newInstance(messageData);
				fragment.show(getFragmentManager(), "UserMessageDialogFragment");
			}
		}});
	}
	
	private void createNewAccount()
	{
		CrcLogger.LOG_INFO(LOG_TAG, "New account creation flow has been started");
		// We don't want to close this activity, just move to the
		// next page within that workflow.
		((PublicAccountsLoginActivity)getActivity()).onPublicAccountsActivityAction(PublicAccountsLoginActivityRequestCode.NEW_ACCOUNT_ACTION, 
																					m_accountData);
	}
	
	private void forgotPassword()
	{
		dismissKeyboard();
		CrcLogger.LOG_INFO(LOG_TAG, "User trying to log in, but has forgotten their pswd");
		PublicAccountsController accountsController = AppModuleConfigurator.getSharedInstance()
																		   .getPublicAccountsController(getActivity());
		
		// To recover a password we first need their email address.
		PublicAccount publicAccount = accountsController.getPublicAccount();
		
		DataEntryDialogData dialogData = new DataEntryDialogData();
		dialogData.setTitle(getResources().getString(R.string.publicaccounts_forgot_password_title));
    	dialogData.setDetailMessage(getResources().getString(R.string.publicaccounts_forgot_password_message));
    	dialogData.setPositiveMessage(getResources().getString(R.string.publicaccounts_forgot_password_confirmation));
    	// Pre-fills the dialog with the controller's stored account email, not the text typed in
    	// the username field.
    	dialogData.setDefaultValue(publicAccount.getEmail());
    	dialogData.setShouldHaveCancelOption(true);
    	dialogData.setIsSecureText(false);
    	
    	DataEntryDialogFragment dataEntryDialogFragment = DataEntryDialogFragment.newInstance(dialogData);
    	dataEntryDialogFragment.setListener(this);
    	dataEntryDialogFragment.show(getFragmentManager(), "DataEntryDialogFragment");
	}
	
	// Called when a callback is received from the DataEntryDialogFragment pop-up
	// asking the user for their email address to send the reset password for. If
	// actionCancelled is set to true, then the user either chose the cancel button
	// or just backed-out of the DataEntryDialog. If it's set to false, then enteredText
	// contains the value they entered.
	@Override
	public void onDataEntryDialogResult(boolean actionCancelled, String enteredText, Intent intent)
	{
		if (!actionCancelled)
		{
			// They want to recover their password. Send the recovery email. On
			// call completion, we will inform the user of the result. Note that
			// this does not log the user in. They still need to do that themselves.
			showProgressDialog();
			
			// A null result is sent to the server as an empty string.
			if (enteredText == null) { enteredText = ""; }
			CrcLogger.LOG_INFO(LOG_TAG, "User forgot pswd. Sending email to account - " + enteredText);
			PublicAccountsController accountsController = AppModuleConfigurator.getSharedInstance()
					 																		.getPublicAccountsController(getActivity());
			// Passing this means the reset result also arrives in onPublicAccountActionComplete,
			// where a success is not reported as a login.
			accountsController.forgotPassword(enteredText, 
							  				  this);
		}
		else { CrcLogger.LOG_INFO(LOG_TAG, "User cancelled forgot pswd flow"); }
	}
	
	public void startCycleTimer()
	{
		// If the timer is already running, we don't have to restart it.
		if (m_cycleImageTimer == null)
		{
			int cycleDuration = getResources().getInteger(R.integer.camera_cycle_duration);
			
			// Start a timer to cycle the image.
			Handler handler = new Handler();
			
			m_cycleImageTimer = new Timer();
			
			CycleImageTimerTask timerTask = new CycleImageTimerTask(handler);
			// The first change happens one cycleDuration after start and then repeats every
			// cycleDuration milliseconds; the first image itself is set by cycleImage in onStart.
			m_cycleImageTimer.schedule(timerTask, cycleDuration, cycleDuration);
		}
	}
	
	private class CycleImageTimerTask extends TimerTask
	{
		private final Handler m_handler;
		
		private CycleImageTimerTask(Handler handler)
		{
			super();
			
			m_handler = handler;
		}
		
		@Override
		public void run() 
		{
			// TimerTask.run executes on the Timer's background thread; the image change is posted
			// to the Handler, which was created on the main thread in startCycleTimer, so the view
			// is only touched on the UI thread.
			m_handler.post(new Runnable() { public void run() { cycleImage(); }});
		}
	}
	
	public void cycleImage()
	{
		// Increment our image index
		m_currentImageIndex++;
		// Wraps the index back to 1 after LOGIN_IMAGE_COUNT, so with 3 images the sequence runs 1,
		// 2, 3, 1, ... The index starts at 0 and is incremented before use, so the first image
		// shown is login_image1.
		if (m_currentImageIndex> LOGIN_IMAGE_COUNT) { m_currentImageIndex = 1; }
		
		try
		{
			// Look up the drawable by name via reflection rather than with a switch statement.
			Class<?> resourceClass = R.drawable.class;
			// The field name must match a drawable named login_image1..login_image3; a missing
			// name throws NoSuchFieldException and falls through to the default image below.
			Field resourceField = resourceClass.getField("login_image" + m_currentImageIndex);
			// Resource IDs are static fields of R.drawable, so the field is read with a null
			// receiver.
			int resourceId = resourceField.getInt(null);
			
			m_loginImageView.setImageResource(resourceId);
		}
		catch (Exception exception)
		{
			// If any of the field look-ups fail, just use the default image.
			m_loginImageView.setImageResource(R.drawable.default_login_image);
		}	
	}
}
