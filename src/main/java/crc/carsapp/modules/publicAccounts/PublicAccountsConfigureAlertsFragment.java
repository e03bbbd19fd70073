/*
 * Screen for editing a public account's SMS alert settings on a local copy, hosted by
 * PublicAccountsMyAlertsActivity. Four level buttons act as a single-choice group:
 * enableAlertSettings stores the chosen level, highlights one button, shows a warning for ROUTINE
 * and ALL, and then calls validateForm. A switch toggles the statewide-messages flag. validateForm
 * enables save only while the copy differs, by equals, from the settings on the controller's
 * current account. save sends the copy to the controller, and on success stores it on the account
 * and returns it to the host through its onActivityResult.
 */
package crc.carsapp.modules.publicAccounts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import crc.apikit.CrcLogger;
import crc.carsapp.R;
import crc.carsapp.util.AppModuleConfigurator;
import crc.publicaccountskit.PublicAccountsController;
import crc.publicaccountskit.models.AlertSettings;
import crc.publicaccountskit.models.PublicAccount;

public class PublicAccountsConfigureAlertsFragment extends PublicAccountsSaveableFragment
{
    private static final String LOG_TAG = "PublicAccountsConfigureAlertsFragment";

    /**
     * These view references are set in onCreateView and used by enableAlertSettings and
     * setButtonSelected.
     */
    Button m_criticalAlertsButton, m_urgentAlertsButton, m_routineAlertsButton, m_allAlertsButton;
    TextView m_highNumberOfAlertsTextView;
    Switch m_statewideEmergencySwitch;
    /**
     * This default instance is replaced in onCreate by the settings from the arguments. All edits
     * go to this object until a save succeeds.
     */
    private AlertSettings m_localAlertSettings = new AlertSettings();

    public static PublicAccountsConfigureAlertsFragment newInstance(AlertSettings alertSettings)
    {
        PublicAccountsConfigureAlertsFragment fragment = new PublicAccountsConfigureAlertsFragment();
        fragment.setRetainInstance(true);

        Bundle args = new Bundle(1);
        // A copy is stored, so edits on this screen change a separate object from the one passed
        // in.
        args.putParcelable("alertSettings", alertSettings.copy());
        fragment.setArguments(args);

        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        // The fragment must be built through newInstance so that this key is present.
        this.m_localAlertSettings = arguments.getParcelable("alertSettings");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Set up our view and then deal with our individual views
        this.m_view = inflater.inflate(R.layout.public_accounts_configure_alert_settings, container, false);
        this.setupFragment(this.getResources().getString(R.string.publicaccounts_my_alerts_header), true);

        this.m_criticalAlertsButton = (Button)this.m_view.findViewById(R.id.public_accounts_critical_reports_button);
        this.m_criticalAlertsButton.setText(AlertSettings.SMSReportLevel.CRITICAL.getLabel());
        this.m_criticalAlertsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PublicAccountsConfigureAlertsFragment.this.enableAlertSettings(AlertSettings.SMSReportLevel.CRITICAL);
            }
        });

        this.m_urgentAlertsButton = (Button)this.m_view.findViewById(R.id.public_accounts_urgent_reports_button);
        this.m_urgentAlertsButton.setText(AlertSettings.SMSReportLevel.URGENT.getLabel());
        this.m_urgentAlertsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PublicAccountsConfigureAlertsFragment.this.enableAlertSettings(AlertSettings.SMSReportLevel.URGENT);
            }
        });

        this.m_routineAlertsButton = (Button)this.m_view.findViewById(R.id.public_accounts_routine_reports_button);
        this.m_routineAlertsButton.setText(AlertSettings.SMSReportLevel.ROUTINE.getLabel());
        this.m_routineAlertsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PublicAccountsConfigureAlertsFragment.this.enableAlertSettings(AlertSettings.SMSReportLevel.ROUTINE);
            }
        });

        this.m_allAlertsButton = (Button)this.m_view.findViewById(R.id.public_accounts_all_reports_button);
        this.m_allAlertsButton.setText(AlertSettings.SMSReportLevel.ALL.getLabel());
        this.m_allAlertsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PublicAccountsConfigureAlertsFragment.this.enableAlertSettings(AlertSettings.SMSReportLevel.ALL);
            }
        });

        this.m_highNumberOfAlertsTextView = (TextView)this.m_view.findViewById(R.id.public_accounts_my_alerts_high_number_of_messages_text_view);

        this.m_statewideEmergencySwitch = (Switch)this.m_view.findViewById(R.id.public_accounts_my_alerts_statewide_emergency_switch);
        // The switch starts from the stored flag. The click handler below relies on the two
        // staying in step.
        this.m_statewideEmergencySwitch.setChecked(this.m_localAlertSettings.getSendStatewideMessages());
        this.m_statewideEmergencySwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The user wants to toggle this setting
                boolean currentSettingValue = PublicAccountsConfigureAlertsFragment.this.m_localAlertSettings.getSendStatewideMessages();
                CrcLogger.LOG_INFO(LOG_TAG, "Statewide emergency setting toggled");
                // The flag is flipped from its stored value rather than read from the switch, then
                // the form is revalidated.
                PublicAccountsConfigureAlertsFragment.this.m_localAlertSettings.setSendStatewideMessages(!currentSettingValue);
                PublicAccountsConfigureAlertsFragment.this.validateForm();
            }
        });

        // Validate the form. Make the save button disabled since the user has made no changes
        this.disableSaveButton();
        // This draws the initial highlight and warning from the stored level; writing that same
        // level back leaves the settings unchanged.
        this.enableAlertSettings(this.m_localAlertSettings.getSMSReportLevel());

        return this.m_view;
    }


    //#region SaveableFragment (Overrides)
    @Override
    protected void save()
    {
        super.save();

        CrcLogger.LOG_INFO(LOG_TAG, "Saving user's alert settings");
        PublicAccountsController publicAccountsController = AppModuleConfigurator.getSharedInstance().getPublicAccountsController(this.getActivity());
        PublicAccount publicAccount = publicAccountsController.getPublicAccount();

        // Ask the backend to update the alert settings of the account
        publicAccountsController.updateAlertSettings(this.m_localAlertSettings, publicAccount, this);
    }

    @Override
    public void onPublicAccountActionComplete(PublicAccountsController.PublicAccountsAction action, boolean success, String descriptionMessage)
    {
        super.onPublicAccountActionComplete(action, success, descriptionMessage);

        // Unlike the password screen, any successful action counts, without a check on the action
        // type.
        final boolean successFinal = success;
        final Activity activity = this.getActivity();
        // A detached fragment has no activity, so the result is dropped.
        if(activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if(successFinal) {
                    CrcLogger.LOG_INFO(LOG_TAG, "User's alert settings saved on the server");
                    // The account takes the local settings only after the server reports success,
                    // so later validateForm calls compare against the saved values.
                    AppModuleConfigurator.getSharedInstance().getPublicAccountsController(activity).getPublicAccount().setAlertSettings(PublicAccountsConfigureAlertsFragment.this.m_localAlertSettings);
                    Intent intent = new Intent();
                    intent.putExtra("alertSettings", PublicAccountsConfigureAlertsFragment.this.m_localAlertSettings);
                    // The host must be a PublicAccountsMyAlertsActivity, or this cast throws.
                    PublicAccountsMyAlertsActivity parentActivity = (PublicAccountsMyAlertsActivity)activity;
                    parentActivity.onActivityResult(PublicAccountsMyAlertsActivity.PublicAccountsMyAlertsActivityRequestCode.CHANGE_ALERT_SETTINGS.getValue(), Activity.RESULT_OK, intent);
                }
            }
        });
    }

    @Override
    protected void cancel()
    {
        super.cancel();

        CrcLogger.LOG_INFO(LOG_TAG, "User cancelled configuring their alert settings");
        Intent intent = new Intent();
        // On cancel the local copy, with any unsaved edits, is still passed back, but marked
        // RESULT_CANCELED.
        intent.putExtra("alertSettings", this.m_localAlertSettings);
        PublicAccountsMyAlertsActivity parentActivity = (PublicAccountsMyAlertsActivity)PublicAccountsConfigureAlertsFragment.this.getActivity();
        parentActivity.onActivityResult(PublicAccountsMyAlertsActivity.PublicAccountsMyAlertsActivityRequestCode.CHANGE_ALERT_SETTINGS.getValue(), Activity.RESULT_CANCELED, intent);
    }
    //#endregion



    //#region Helper Methods
    private void enableAlertSettings(AlertSettings.SMSReportLevel smsReportLevel)
    {
        // The level is stored before the redraw, so validateForm at the end sees the new value.
        this.m_localAlertSettings.setSMSReportLevel(smsReportLevel);

        boolean shouldHilightCritical = false;
        boolean shouldHilightUrgent = false;
        boolean shouldHilightRoutine = false;
        boolean shouldHilightAll = false;
        boolean shouldShowWarningMessage = false;
        // Each listed level sets exactly one highlight flag. For example, URGENT highlights only
        // the urgent button and keeps the warning hidden, while ROUTINE or ALL also shows the
        // warning.
        switch(smsReportLevel) {
            case CRITICAL:
                shouldHilightCritical = true;
                break;
            case URGENT:
                shouldHilightUrgent = true;
                break;
            case ROUTINE:
                shouldHilightRoutine = true;
                shouldShowWarningMessage = true;
                break;
            case ALL:
                shouldHilightAll = true;
                shouldShowWarningMessage = true;
        }

        // Highlight the critical button if necessary
        this.setButtonSelected(this.m_criticalAlertsButton, shouldHilightCritical);

        // Highlight the urgent button if necessary
        this.setButtonSelected(this.m_urgentAlertsButton, shouldHilightUrgent);

        // Highlight the routine button if necessary
        this.setButtonSelected(this.m_routineAlertsButton, shouldHilightRoutine);

        // Highlight the all button if necessary
        this.setButtonSelected(this.m_allAlertsButton, shouldHilightAll);

        // Reveal the high number of alerts warning message as necessary
        if(shouldShowWarningMessage) {
            this.m_highNumberOfAlertsTextView.setVisibility(View.VISIBLE);
            // When the warning is visible, the bottom padding grows from 8 to 20; the other sides
            // stay the same.
            this.m_highNumberOfAlertsTextView.setPadding(8, 10, 8, 20);        // (left, top, right, bottom)
        }
        else {
            // INVISIBLE, unlike GONE, keeps the text view's space in the layout.
            this.m_highNumberOfAlertsTextView.setVisibility(View.INVISIBLE);
            this.m_highNumberOfAlertsTextView.setPadding(8, 10, 8, 8);        // (left, top, right, bottom)
        }

        // Validate the updated form
        this.validateForm();
    }

    private void setButtonSelected(Button button, boolean isSelected)
    {
        // The selected look is a filled button with white text, and the unselected look swaps the
        // two colours.
        if(isSelected) {
            button.setBackgroundColor(ContextCompat.getColor(this.getActivity(), R.color.your511_button_color));
            button.setTextColor(ContextCompat.getColor(this.getActivity(), R.color.white));
        }
        else {
            button.setBackgroundColor(ContextCompat.getColor(this.getActivity(), R.color.white));
            button.setTextColor(ContextCompat.getColor(this.getActivity(), R.color.your511_button_color));
        }
    }

    @Override
    protected void validateForm()
    {
        // Have we made changes to the original alert settings?
        PublicAccountsController publicAccountsController = AppModuleConfigurator.getSharedInstance().getPublicAccountsController(this.getActivity());
        PublicAccount publicAccount = publicAccountsController.getPublicAccount();
        // Save stays enabled only while equals reports a difference between the local copy and the
        // account's settings.
        if(!this.m_localAlertSettings.equals(publicAccount.getAlertSettings())) {
            this.enableSaveButton();
        }
        else {
            this.disableSaveButton();
        }
    }
    //#endregion
}
