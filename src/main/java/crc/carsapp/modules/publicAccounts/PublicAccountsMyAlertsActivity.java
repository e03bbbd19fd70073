package crc.carsapp.modules.publicAccounts;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.core.app.NavUtils;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import crc.apikit.CrcLogger;
import crc.carsapp.R;
import crc.carsapp.activities.BaseActivity;
import crc.carsapp.util.AppModuleConfigurator;
import crc.publicaccountskit.PublicAccountsController;
import crc.publicaccountskit.models.AlertSettings;
import crc.publicaccountskit.models.PublicAccount;
import crc.uikit.DialogMessageData;
import crc.uikit.UserMessageDialogFragment;

/**
 * This class is the launch point for the text alert views: the alerts overview, the alert
 * settings, the mobile carrier list and the phone verification. It hosts one of them at a time,
 * as PublicAccountsMyInfoActivity does for the profile views.
 */
public class PublicAccountsMyAlertsActivity extends BaseActivity implements PublicAccountsController.OnPublicAccountActionListener,
                                                                            UserMessageDialogFragment.UserMessageDialogFragmentListener
{
    //region Member Variables
    /**
     * This is the name of the bundle key that specifies the alert settings.
     */
    public static final String  ALERT_SETTINGS                        = "alertSettings";

    /**
     * This is the name used for logging error and debugging information.
     */
    private static final String LOG_TAG                               = "PublicAccountsMyAlertsActivity";

    /**
     * Callback id given to the account-retrieval error dialog; acknowledging it finishes the
     * activity.
     */
    private static final int    ACCOUNT_ERROR_DIALOG                  = 1;
    //endregion Member Variables

    //region Public Types
    /**
     * The request codes the alert views report their results with.
     */
    public enum PublicAccountsMyAlertsActivityRequestCode
    {
        /**
         * These numbers are the requestCode values compared in onActivityResult.
         */
        ALERTS_OVERVIEW(1),
        CHANGE_ALERT_SETTINGS(2),
        VERIFY_PHONE(3),
        SELECT_MOBILE_CARRIER(4);

        private final int m_value;

        private PublicAccountsMyAlertsActivityRequestCode(int value)
        {
            m_value = value;
        }

        /**
         * Returns the int value for this Activity Request Code
         * @return int
         */
        public int getValue() {
            return m_value;
        }
    }
    //endregion Public Types

    //region BaseActivity
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The same single-container layout as the profile views
        setContentView(R.layout.public_accounts_my_info_activity);

        // Hide the action bar
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        // On recreation the fragment manager brings back the fragment that was shown. Adding the
        // overview again would stack a second one in the container.
        if (savedInstanceState == null) {
            startMyAlertsFragment();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if(item.getItemId() == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    //endregion BaseActivity

    //region Public Methods
    /**
     * This is a callback when the user wants to open one of the alert views.
     * @param requestCode the view the user wants
     * @param alertSettings the alert settings that view works on
     */
    public void onPublicAccountsMyAlertsActivityAction(PublicAccountsMyAlertsActivityRequestCode requestCode, AlertSettings alertSettings)
    {
        Fragment fragment;
        // Only three views are opened here. ALERTS_OVERVIEW falls to the error branch and nothing
        // changes.
        if (requestCode == PublicAccountsMyAlertsActivityRequestCode.VERIFY_PHONE) {
            CrcLogger.LOG_INFO(LOG_TAG, "Starting fragment to verify the phone");
            fragment = PublicAccountsVerifyPhoneFragment.newInstance(alertSettings);
        }
        else if (requestCode == PublicAccountsMyAlertsActivityRequestCode.CHANGE_ALERT_SETTINGS) {
            CrcLogger.LOG_INFO(LOG_TAG, "Starting fragment to change alert settings");
            fragment = PublicAccountsConfigureAlertsFragment.newInstance(alertSettings);
        }
        else if (requestCode == PublicAccountsMyAlertsActivityRequestCode.SELECT_MOBILE_CARRIER) {
            CrcLogger.LOG_INFO(LOG_TAG, "Starting fragment to select a mobile carrier");
            fragment = PublicAccountsMobileCarriersFragment.newInstance(alertSettings);
        }
        else {
            CrcLogger.LOG_ERROR(LOG_TAG, "Unknown request on alerts " + requestCode);
            return;
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Replaces whatever view is shown, so only one alert view is hosted at a time.
        transaction.replace(R.id.my_info_fragment_container, fragment);
        transaction.commit();
    }
    //endregion Public Methods

    //region Activity callbacks
    /**
     * The alert views hand their results back here; every one but the overview returns to the
     * overview with the settings it carries.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Shown again whenever any alert view reports back.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.show();
        }

        // The overview is done: go back
        if (requestCode == PublicAccountsMyAlertsActivityRequestCode.ALERTS_OVERVIEW.getValue()) {
            if (resultCode == Activity.RESULT_CANCELED) {
                CrcLogger.LOG_INFO(LOG_TAG, "User is done with their alerts and wants to go back");
                finish();
            }
            return;
        }

        // Views that return without data give null here, unless the next step supplies the saved
        // settings.
        AlertSettings settings = (data != null) ? (AlertSettings)data.getParcelableExtra(ALERT_SETTINGS) : null;

        // A cancelled settings change carries the unsaved edits, and a verified phone is saved with
        // its new status on the account: show the saved settings
        if (((requestCode == PublicAccountsMyAlertsActivityRequestCode.CHANGE_ALERT_SETTINGS.getValue()) && (resultCode == Activity.RESULT_CANCELED))
                || ((requestCode == PublicAccountsMyAlertsActivityRequestCode.VERIFY_PHONE.getValue()) && (resultCode == Activity.RESULT_OK))) {
            // A copy, so edits in the overview do not change the account's settings until they are
            // saved.
            settings = AppModuleConfigurator.getSharedInstance().getPublicAccountsController(this).getPublicAccount().getAlertSettings().copy();
        }

        // Without settings the current view stays on screen.
        if (settings == null) {
            CrcLogger.LOG_ERROR(LOG_TAG, "Alert settings were not provided in onActivityResult.Intent. Cannot continue!");
            return;
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.my_info_fragment_container, PublicAccountsMyAlertsFragment.newInstance(settings));
        transaction.commit();
    }
    //endregion Activity callbacks

    //region OnPublicAccountActionListener
    @Override
    public void onPublicAccountActionComplete(PublicAccountsController.PublicAccountsAction action, final boolean successful, final String errorMessage)
    {
        if (action == PublicAccountsController.PublicAccountsAction.RETRIEVE_ACCOUNT_INFO) {
            // The controller may report from a worker thread
            runOnUiThread(new Runnable() {
                public void run()
                {
                    closeProgressDialog();

                    // Runs after the download started in startMyAlertsFragment, whose progress
                    // dialog was just closed.
                    if (successful) {
                        openMyAlertsFragment();
                    }
                    else {
                        CrcLogger.LOG_INFO(LOG_TAG, "Error retrieving user's public account information. Reason is " + errorMessage);

                        DialogMessageData messageData = new DialogMessageData();
                        messageData.setCallbackId(ACCOUNT_ERROR_DIALOG);
                        messageData.setTitle(getString(R.string.your511_unable_to_retrieve_account_title));
                        messageData.setDetailMessage(errorMessage);

                        UserMessageDialogFragment errorDialog = UserMessageDialogFragment.newInstance(messageData);
                        errorDialog.setListener(PublicAccountsMyAlertsActivity.this);
                        errorDialog.show(getSupportFragmentManager(), "UserMessageDialogFragment");
                    }
                }
            });
        }
    }
    //endregion OnPublicAccountActionListener

    //region UserMessageDialogFragmentListener
    @Override
    public void onUserMessageDialogResult(int callbackId, boolean canceled)
    {
        // Acknowledging or cancelling the error both end the screen, since there is nothing to
        // show without the account.
        if (callbackId == ACCOUNT_ERROR_DIALOG) {
            finish();
        }
    }
    //endregion UserMessageDialogFragmentListener

    //region Private methods
    /**
     * Opens the overview at once when the account's settings (and the carrier list) are already
     * downloaded, otherwise downloads them first.
     */
    private void startMyAlertsFragment()
    {
        PublicAccountsController controller = AppModuleConfigurator.getSharedInstance().getPublicAccountsController(this);
        // The controller decides when the account counts as fully downloaded.
        if (controller.informationRetrieved(controller.getPublicAccount())) {
            openMyAlertsFragment();
        }
        else {
            CrcLogger.LOG_INFO(LOG_TAG, "Alert settings have not been retrieved yet. Attempting to retrieve them");
            showProgressDialog();
            // This activity is both the context and the listener for the result.
            controller.retrievePublicAccount(controller.getPublicAccount(), this, this);
        }
    }

    private void openMyAlertsFragment()
    {
        PublicAccount account = AppModuleConfigurator.getSharedInstance().getPublicAccountsController(this).getPublicAccount();

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Added, not replaced, because this only runs when the container is still empty: on first
        // creation or after the download.
        transaction.add(R.id.my_info_fragment_container, PublicAccountsMyAlertsFragment.newInstance(account.getAlertSettings().copy()));
        // Allows state loss, because after a download this can run once the activity's state has
        // been saved, where commit would throw.
        transaction.commitAllowingStateLoss();
    }
    //endregion Private methods
}
