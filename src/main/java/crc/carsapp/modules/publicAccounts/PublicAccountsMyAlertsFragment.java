package crc.carsapp.modules.publicAccounts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import crc.apikit.CrcLogger;
import crc.carsapp.R;
import crc.carsapp.util.AppModuleConfigurator;
import crc.publicaccountskit.PublicAccountsController;
import crc.publicaccountskit.models.AlertSettings;
import crc.publicaccountskit.models.PublicAccount;
import crc.uikit.CustomBackButtonFragment;
import crc.uikit.DialogMessageData;
import crc.uikit.OnTextChangedTextWatcher;
import crc.uikit.UserMessageDialogFragment;

/**
 * This fragment manages all the aspects of setting up "My Alerts" for a given public account.
 * <p/>
 * It inherits from CustomBackButtonFragment to have a back button.
 */
public class PublicAccountsMyAlertsFragment extends CustomBackButtonFragment implements PublicAccountsController.OnPublicAccountActionListener, UserMessageDialogFragment.UserMessageDialogFragmentListener {

    private final static String LOG_TAG = "PublicAccountMyAlertsFragment";

    private TextView m_verifyFooter;
    private Button m_verifyNowButton;
    private EditText m_mobileNumberTextField;
    AlertSettings m_localAlertSettings;

    // Callback ids of the dialogs shown by this fragment
    private static final int VERIFY_PHONE_DIALOG = 0;
    private static final int UNSAVED_CHANGES_DIALOG = 1;


    public static PublicAccountsMyAlertsFragment newInstance(AlertSettings alertSettings) {
        PublicAccountsMyAlertsFragment fragment = new PublicAccountsMyAlertsFragment();

        // Keep the fragment defined here around as long as the containing activity is up so that the fragment isn't re-created
        // every time coming back from every sub-activity
        fragment.setRetainInstance(true);

        Bundle fragmentArguments = new Bundle(1);
        fragmentArguments.putParcelable("alertSettings", alertSettings);
        fragment.setArguments(fragmentArguments);

        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Retrieve the alert settings and work on them locally
        m_localAlertSettings = getArguments().getParcelable("alertSettings");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        m_view = inflater.inflate(R.layout.public_accounts_my_alerts_page, container, false);
        setupFragment(getResources().getString(R.string.publicaccounts_my_alerts_header));

        // Change alert settings...

        Button changeAlertSettingsButton = (Button) m_view.findViewById(R.id.public_accounts_my_alerts_change_alert_settings_button);
        changeAlertSettingsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                changeAlertSettings();
            }
        });


        // The section header depends on whether the phone is verified
        TextView addTextAlertSectionHeader = (TextView) m_view.findViewById(R.id.public_account_add_text_alerts_section);
        if(m_localAlertSettings.getVerificationStatus() != AlertSettings.PhoneVerificationStatus.VERIFIED) {
            addTextAlertSectionHeader.setText(getResources().getString(R.string.publicaccounts_my_alerts_add_text_alerts_section));
        }
        else {
            addTextAlertSectionHeader.setText(getResources().getString(R.string.publicaccounts_my_alerts_mobile_number_section));
        }


        // Enable text alerts...

        Switch enableTextAlertsSwitch = (Switch) m_view.findViewById(R.id.public_accounts_my_alerts_enable_text_alerts_switch);
        enableTextAlertsSwitch.setChecked(m_localAlertSettings.getSendSMSTextAlerts());
        enableTextAlertsSwitch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // The flip is based on the stored setting rather than the switch's state, so both
                // must start in step, which setChecked above ensures. Every toggle is saved to the
                // server at once.
                boolean sendTextAlertsSetting = m_localAlertSettings.getSendSMSTextAlerts();

                CrcLogger.LOG_INFO(LOG_TAG, "Send Text Alerts setting toggled");

                m_localAlertSettings.setSendSMSTextAlerts(!sendTextAlertsSetting);
                saveSendTextAlerts();
            }
        });


        // Phone number...

        m_mobileNumberTextField = (EditText) m_view.findViewById(R.id.public_account_my_alerts_settings_mobile_number);
        // getPhoneNumber is expected to be non-null here and in validateForm. An empty string
        // means no number has been entered yet.
        if(m_localAlertSettings.getPhoneNumber().length() > 0) {

            m_mobileNumberTextField.setText(m_localAlertSettings.getPhoneNumber());
            addTextAlertSectionHeader.setFocusableInTouchMode(true);
        }
        else {
            // With no number stored, focus goes to the section header rather than the text field.
            addTextAlertSectionHeader.requestFocus();
        }

        // A listener for when the text changes so the form can be validated again
        m_mobileNumberTextField.addTextChangedListener(new OnTextChangedTextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Every keystroke writes into the local settings and re-runs validation. The
                // verification status and the verify button therefore follow the text as it is
                // typed.
                m_localAlertSettings.setPhoneNumber(s.toString());
                validateForm();
            }
        });


        // Mobile carrier...

        Button mobileCarrierButton = (Button) m_view.findViewById(R.id.public_account_my_alerts_settings_mobile_carrier_button);

        int mobileCarrierId = m_localAlertSettings.getMobileCarrierId();
        PublicAccountsController publicAccountsController = AppModuleConfigurator.getSharedInstance().getPublicAccountsController(getActivity());
        String mobileCarrierName = publicAccountsController.getMobileCarrierWithId(mobileCarrierId);
        // A null name means the id has no matching carrier, so a placeholder title is shown
        // instead.
        if(mobileCarrierName == null) {
            mobileCarrierName = getString(R.string.publicaccounts_my_alerts_settings_no_carrier);
        }

        // The carrier string resource must contain exactly one format placeholder for the carrier
        // name.
        String mobileCarrierButtonTitle = String.format(getString(R.string.publicaccounts_my_alerts_settings_mobile_carrier), mobileCarrierName);
        mobileCarrierButton.setText(mobileCarrierButtonTitle);

        mobileCarrierButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                selectMobileCarrier();
            }
        });


        // Email alerts footer...

        TextView emailAlertsFooterLabel = (TextView) m_view.findViewById(R.id.public_account_my_alerts_email_alerts_footer);

        PublicAccount publicAccount = AppModuleConfigurator.getSharedInstance().getPublicAccountsController(getActivity()).getPublicAccount();
        // The footer message format takes the account email as its single argument.
        String emailAlertsFooterMessage = String.format(getResources().getString(R.string.publicaccounts_my_alerts_email_alerts_footer_message), publicAccount.getEmail());
        emailAlertsFooterLabel.setText(emailAlertsFooterMessage);


        // Verify now/phone verification status...

        m_verifyNowButton = (Button) m_view.findViewById(R.id.public_account_my_alerts_settings_verify_now_button);
        m_verifyNowButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                verifyPhone();
            }
        });

        // If the status is verified, hide the button so the user can't do anything
        if(m_localAlertSettings.getVerificationStatus() == AlertSettings.PhoneVerificationStatus.VERIFIED) {
            // This is only the initial state; validateForm shows the button again if the number or
            // carrier is changed.
            m_verifyNowButton.setVisibility(Button.GONE);
        }


        // Verification status footer

        m_verifyFooter = (TextView) m_view.findViewById(R.id.public_account_my_alerts_settings_footer);
        if(m_localAlertSettings.getVerificationStatus() == AlertSettings.PhoneVerificationStatus.VERIFIED) {
            m_verifyFooter.setVisibility(Button.GONE);
        }

        // Set up the form
        validateForm();

        return m_view;
    }


    private void validateForm() {

        PublicAccountsController publicAccountsController = AppModuleConfigurator.getSharedInstance().getPublicAccountsController(getActivity());
        PublicAccount publicAccount = publicAccountsController.getPublicAccount();

        // Set the phone verification status depending on the state of the phone and mobile carrier

        // If the phone number or mobile carrier differ from the saved values a new verification is needed
        if(   (!m_localAlertSettings.getPhoneNumber().equals(publicAccount.getAlertSettings().getPhoneNumber()))
                || (m_localAlertSettings.getMobileCarrierId() != publicAccount.getAlertSettings().getMobileCarrierId())) {

            m_localAlertSettings.setPhoneVerificationStatus(AlertSettings.PhoneVerificationStatus.VERIFICATION_CODE_NEEDED);
            m_verifyNowButton.setVisibility(Button.VISIBLE);
            m_verifyFooter.setVisibility(Button.VISIBLE);
        }
        else {

            // Unchanged values take the verification status of the account's saved settings
            if((m_localAlertSettings.getPhoneNumber().equals(publicAccount.getAlertSettings().getPhoneNumber())) && (m_localAlertSettings.getMobileCarrierId() == publicAccount.getAlertSettings().getMobileCarrierId())) {
                // Copying the saved status back matters because the branch above may already have
                // set VERIFICATION_CODE_NEEDED on the local settings during an earlier edit.
                m_localAlertSettings.setPhoneVerificationStatus(publicAccount.getAlertSettings().getVerificationStatus());

                // If the status is verified, hide the button and footer so the user can't do anything
                if (m_localAlertSettings.getVerificationStatus() == AlertSettings.PhoneVerificationStatus.VERIFIED) {
                    m_verifyNowButton.setVisibility(Button.GONE);
                    m_verifyFooter.setVisibility(Button.GONE);
                } else {
                    m_verifyNowButton.setVisibility(Button.VISIBLE);
                    m_verifyFooter.setVisibility(Button.VISIBLE);
                }
            }
        }

        // Enable the verify phone button by default but we'll turn it off if we have invalid info
        m_verifyNowButton.setEnabled(true);

        // The number must be exactly ten digits with nothing else in it. "0123456789" passes,
        // while "012-345-6789" or "+10123456789" fails. An invalid number is coloured red and
        // cannot be verified.
        if(!m_localAlertSettings.getPhoneNumber().matches("[0-9]{10}")) {
            m_mobileNumberTextField.setTextColor(ContextCompat.getColor(getActivity(), R.color.invalid_value));
            m_verifyNowButton.setEnabled(false);
        } else {
            m_mobileNumberTextField.setTextColor(ContextCompat.getColor(getActivity(), R.color.valid_value));
        }

        // A carrier id of -999 keeps the verify button disabled even when the number is valid, so
        // this check has to run after the button is enabled above.
        if (m_localAlertSettings.getMobileCarrierId() == -999) {
            m_verifyNowButton.setEnabled(false);
        }
    }


    @Override
    public void goBack() {

        super.goBack();

        // Warn the user that if they're in the middle of setting up their Alerts and they're not finished doing that, they'll lose their changes

        // If the user has completed the alerts properly then just go back normally
        if(m_localAlertSettings.getVerificationStatus() == AlertSettings.PhoneVerificationStatus.VERIFIED) {

            Intent returnIntent = new Intent();
            returnIntent.putExtra("alertSettings", m_localAlertSettings);
            PublicAccountsMyAlertsActivity fragmentHostActivity = (PublicAccountsMyAlertsActivity)getActivity();
            // The result is delivered by calling the host activity directly, so the host must be a
            // PublicAccountsMyAlertsActivity or the cast fails. RESULT_CANCELED still carries the
            // current local settings.
            fragmentHostActivity.onActivityResult(PublicAccountsMyAlertsActivity.PublicAccountsMyAlertsActivityRequestCode.ALERTS_OVERVIEW.getValue(), Activity.RESULT_CANCELED, returnIntent);
        }
        else {

            CrcLogger.LOG_INFO(LOG_TAG, "Warning the user their changes will be lost if they cancel while making changes to their alerts");

            DialogMessageData dialogData = new DialogMessageData();
            // The callback id lets onUserMessageDialogResult tell this dialog apart from the
            // verify-phone dialog.
            dialogData.setCallbackId(PublicAccountsMyAlertsFragment.UNSAVED_CHANGES_DIALOG);
            dialogData.setTitle(this.getResources().getString(R.string.publicaccounts_my_alerts_warning_title));
            dialogData.setDetailMessage(this.getResources().getString(R.string.publicaccounts_my_alerts_unsaved_changes_message));
            dialogData.setShouldHaveCancelOption(true);
            UserMessageDialogFragment dialogFragment = UserMessageDialogFragment.newInstance(dialogData);
            dialogFragment.setListener(this);
            dialogFragment.show(getFragmentManager(), "UserMessageDialogFragment");
        }
    }


    @Override
    public void onUserMessageDialogResult(int callbackId, boolean cancelled) {

        // The dialogs shown by this fragment are told apart only by callback id. The error dialog
        // from a failed save registers no listener, so it never reaches this method.
        if(callbackId == PublicAccountsMyAlertsFragment.VERIFY_PHONE_DIALOG) {

            if(!cancelled) {
                CrcLogger.LOG_INFO(LOG_TAG, "User confirmed they want to verify their phone");

                PublicAccountsMyAlertsActivity fragmentHostActivity = (PublicAccountsMyAlertsActivity)getActivity();
                // Verification is handed to the host activity along with the local settings,
                // including the unsaved number and carrier.
                fragmentHostActivity.onPublicAccountsMyAlertsActivityAction(PublicAccountsMyAlertsActivity.PublicAccountsMyAlertsActivityRequestCode.VERIFY_PHONE, m_localAlertSettings);
            }
            else {
                CrcLogger.LOG_INFO(LOG_TAG, "User cancelled verification of their phone");
            }
        }
        else if(callbackId == PublicAccountsMyAlertsFragment.UNSAVED_CHANGES_DIALOG) {

            // If they confirmed they're OK with losing their changes just send them back to the overview screen
            if(!cancelled) {

                CrcLogger.LOG_INFO(LOG_TAG, "User confirmed they are fine with losing their changes to their alert settings by");

                Intent returnIntent = new Intent();
                returnIntent.putExtra("alertSettings", m_localAlertSettings);
                PublicAccountsMyAlertsActivity fragmentHostActivity = (PublicAccountsMyAlertsActivity)getActivity();
                fragmentHostActivity.onActivityResult(PublicAccountsMyAlertsActivity.PublicAccountsMyAlertsActivityRequestCode.ALERTS_OVERVIEW.getValue(), Activity.RESULT_CANCELED, returnIntent);
            }
        }
    }


    /**
     * The text alerts switch toggled to on/off so save the alert settings.
     */
    private void saveSendTextAlerts() {

        // The progress dialog is closed in onPublicAccountActionComplete, on both success and
        // failure.
        showProgressDialog(getString(R.string.your511_saving_dialog));
        dismissKeyboard();

        CrcLogger.LOG_INFO(LOG_TAG, "Saving send text alert settings");

        PublicAccountsController publicAccountsController = AppModuleConfigurator.getSharedInstance().getPublicAccountsController(getActivity());
        PublicAccount publicAccount = publicAccountsController.getPublicAccount();

        // This fragment is passed as the listener, so the outcome arrives in
        // onPublicAccountActionComplete with the CHANGE_ALERT_SETTINGS action.
        publicAccountsController.updateAlertSettings(m_localAlertSettings, publicAccount, this);
    }

    // OnPublicAccountActionListener...

    /**
     * Callback for when changing alert settings has completed.  On success the saved alert settings are handed back to
     * the host activity, otherwise the error message is shown.
     *
     * @param action the completed action
     * @param successful whether the action succeeded
     * @param message the error message when the action failed
     */
    @Override
    public void onPublicAccountActionComplete(PublicAccountsController.PublicAccountsAction action, boolean successful, final String message) {

        // Other actions reported to this listener are ignored.
        if(action == PublicAccountsController.PublicAccountsAction.CHANGE_ALERT_SETTINGS) {

            // The save can finish after the fragment has left its activity. In that case the
            // result is only logged, because there is no activity to report to or to run UI work
            // on.
            if(getActivity() == null) {
                CrcLogger.LOG_WARNING(LOG_TAG, "Result of changing alert settings completed, but activity has gone away.");
                CrcLogger.LOG_WARNING(LOG_TAG, "Result was " + ((successful) ? "successful" : message));
                return;
            }

            // Do the completion for addressing the action on the UI thread
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    closeProgressDialog();
                    // The anonymous Runnable reads successful and message, so both must stay
                    // unassigned after the call starts.
                    if(successful) {
                        CrcLogger.LOG_INFO(LOG_TAG, "Alert settings successfully saved on the server");

                        // Hand the saved alert settings back to the host activity
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("alertSettings", m_localAlertSettings);
                        PublicAccountsMyAlertsActivity fragmentHostActivity = (PublicAccountsMyAlertsActivity)getActivity();
                        // On success the result goes back with RESULT_OK under the
                        // CHANGE_ALERT_SETTINGS request code, unlike the ALERTS_OVERVIEW cancel
                        // path.
                        fragmentHostActivity.onActivityResult(PublicAccountsMyAlertsActivity.PublicAccountsMyAlertsActivityRequestCode.CHANGE_ALERT_SETTINGS.getValue(), Activity.RESULT_OK, returnIntent);
                    } else {
                        // Show error message
                        DialogMessageData dialogData = new DialogMessageData();
                        dialogData.setDetailMessage(message);
                        UserMessageDialogFragment dialogFragment = UserMessageDialogFragment.newInstance(dialogData);
                        dialogFragment.show(getFragmentManager(), "UserMessageDialogFragment");
                    }
                }
            });
        }
    }


    /**
     * The user wants to change/edit their alert settings.  Forward this user action on to the parent activity to handle it.
     */
    private void changeAlertSettings() {

        dismissKeyboard();
        CrcLogger.LOG_INFO(LOG_TAG, "User wants to change their alert settings");

        PublicAccountsMyAlertsActivity fragmentHostActivity = (PublicAccountsMyAlertsActivity)getActivity();
        // The host receives the same local settings object this fragment keeps editing.
        fragmentHostActivity.onPublicAccountsMyAlertsActivityAction(PublicAccountsMyAlertsActivity.PublicAccountsMyAlertsActivityRequestCode.CHANGE_ALERT_SETTINGS, m_localAlertSettings);
    }


    /**
     * The user wants to select or change their mobile carrier.  Forward this user action on to the parent activity to handle it.
     */
    private void selectMobileCarrier() {

        dismissKeyboard();
        CrcLogger.LOG_INFO(LOG_TAG, "User wants to select/change their mobile carrier");

        PublicAccountsMyAlertsActivity fragmentHostActivity = (PublicAccountsMyAlertsActivity)getActivity();
        // The carrier choice is made by the host activity; this fragment only passes along its
        // local settings.
        fragmentHostActivity.onPublicAccountsMyAlertsActivityAction(PublicAccountsMyAlertsActivity.PublicAccountsMyAlertsActivityRequestCode.SELECT_MOBILE_CARRIER, m_localAlertSettings);
    }


    /**
     * The user wants to verify their phone so present them with a confirmation dialog.
     */
    private void verifyPhone() {

        dismissKeyboard();

        CrcLogger.LOG_INFO(LOG_TAG, "User wants to request a 4-digit verification for their phone");

        DialogMessageData dialogData = new DialogMessageData();
        dialogData.setCallbackId(PublicAccountsMyAlertsFragment.VERIFY_PHONE_DIALOG);
        dialogData.setTitle(this.getResources().getString(R.string.publicaccounts_my_alerts_phone_verification_title));
        // The confirmation text inserts the number as formattedPhoneNumber returns it, not the raw
        // ten digits.
        dialogData.setDetailMessage(String.format(this.getResources().getString(R.string.publicaccounts_my_alerts_verify_phone_message), m_localAlertSettings.formattedPhoneNumber()));
        dialogData.setShouldHaveCancelOption(true);
        UserMessageDialogFragment dialogFragment = UserMessageDialogFragment.newInstance(dialogData);
        dialogFragment.setListener(this);
        dialogFragment.show(getFragmentManager(), "UserMessageDialogFragment");
    }
}
