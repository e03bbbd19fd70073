package crc.carsapp.modules.publicAccounts;

import android.app.Activity;
import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.core.app.NavUtils;
import androidx.fragment.app.FragmentTransaction;

import crc.apikit.CrcLogger;
import crc.carsapp.R;
import crc.carsapp.activities.BaseActivity;
import crc.carsapp.util.AppModuleConfigurator;
import crc.publicaccountskit.PublicAccountsController;
import crc.publicaccountskit.models.PublicAccount;
import crc.uikit.DataEntryDialogData;
import crc.uikit.DataEntryDialogFragment;
import crc.uikit.DialogMessageData;
import crc.uikit.UserMessageDialogFragment;

/**
 * This class is the launch point for Public Accounts related views: those that allow the user to view
 * their profile information, and allow them to edit the account info, password, etc.
 */
public class PublicAccountsMyInfoActivity extends BaseActivity implements DataEntryDialogFragment.DataEntryDialogFragmentListener,
                                                                          PublicAccountsController.OnPublicAccountActionListener,
                                                                          UserMessageDialogFragment.UserMessageDialogFragmentListener
{
    //region Member Variables
    /**
     * This is the name of the bundle key that specifies the public account information.
     */
    public static final String  PUBLIC_ACCOUNT_INFORMATION            = "publicAccount";

    /**
     * This is the name used for logging error and debugging information.
     */
    private static final String LOG_TAG                               = "PublicAccountsMyProfileActivity";

    /**
     * Callback id given to the account-retrieval error dialog; onUserMessageDialogResult finishes
     * the activity only for this id, so it must stay distinct from any other dialog id this
     * activity hands out.
     */
    private static final int    ACCOUNT_ERROR_DIALOG                  = 1;
    //endregion Member Variables

    //region Public Types
    /**
     * This enum defines the different activity request codes that will be used when viewing content
     * from the profile page.
     */
    public enum PublicAccountsMyInfoActivityRequestCode
    {
        /**
         * The int values are passed as request codes to onActivityResult and compared there with
         * getValue(), so each must stay unique; VIEW_MY_INFO in particular is what makes the
         * activity finish.
         */
        VIEW_MY_INFO(1),
        EDIT_NAME(2),
        EDIT_EMAIL(3),
        EDIT_PASSWORD(4),
        DELETE_ACCOUNT(5),
        PRIVACY_POLICY(6);

        /**
         * Fixed at construction; ordinal() is not used, so reordering the constants does not
         * change their codes.
         */
        private final int m_value;

        /**
         * Constructor
         * @param value home value for this code
         */
        private PublicAccountsMyInfoActivityRequestCode(int value)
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
    /**
     * Called when the activity is first created.  This is where you should do all of your normal static
     * set up: create views, bind data to lists, etc..  This method is passed a Bundle object containing the
     * activity's previous state, if this state was captured; otherwise, null.
     * Note: Always call back to the super class.
     * @param savedInstanceState If the activity is being re-initialized after previously being shut down
     *                           then this Bundle contains the data it most recently supplied.
     *                           Note: Otherwise, it is null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout must contain my_info_fragment_container, which every fragment transaction in
        // this activity targets.
        setContentView(R.layout.public_accounts_my_info_activity);

        // Hide the action bar
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        // Start the fragment that lets the user view their personal information, and allows them to make edits to it
        if (savedInstanceState == null) {
            // Only on a fresh start; after a configuration change the fragment manager restores
            // the retained fragment, and adding another here would stack a second copy in the
            // container.
            startMyInfoFragment();
        }
    }

    /**
     * Called when the user presses a button on the menu bar.
     * @param item the item the user pressed on the menu bar
     * @return true if the item was handled. Note: false otherwise (will call super)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if(item.getItemId() == android.R.id.home) {
            // Home returns to the declared parent activity instead of stepping back through the
            // fragments shown here.
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }

        // Call back to the super as we don't handle the menu item
        return super.onOptionsItemSelected(item);
    }
    //endregion BaseActivity

    //region Public Methods
    /**
     * This is a callback when the user wants to perform an action associated with their profile
     * page.
     * @param requestCode The request code that specifies what the user wants to perform
     * @param publicAccount The public account information to use
     */
    public void onPublicAccountsMyInfoActivityAction(PublicAccountsMyInfoActivityRequestCode requestCode,
                                                     PublicAccount publicAccount)
    {
        // Create the new fragment and add it to the list
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // The user wants to view their overview
        if (requestCode == PublicAccountsMyInfoActivityRequestCode.VIEW_MY_INFO) {
            CrcLogger.LOG_INFO(LOG_TAG, "Starting fragment to view profile overview");
            // Replace rather than add, so exactly one page occupies the container at a time; none
            // of these transactions use the back stack, so each fragment's goBack does the
            // navigation.
            transaction.replace(R.id.my_info_fragment_container, PublicAccountsMyInfoFragment.newInstance(publicAccount));
            transaction.commit();
        }
        // The user wants to edit their name
        else if (requestCode == PublicAccountsMyInfoActivityRequestCode.EDIT_NAME) {
            CrcLogger.LOG_INFO(LOG_TAG, "Starting fragment to edit user name");
            transaction.replace(R.id.my_info_fragment_container, PublicAccountsEditNameFragment.newInstance(publicAccount));
            transaction.commit();
        }
        // The user wants to edit their email address
        else if (requestCode == PublicAccountsMyInfoActivityRequestCode.EDIT_EMAIL) {
            CrcLogger.LOG_INFO(LOG_TAG, "Starting fragment to edit email");
            transaction.replace(R.id.my_info_fragment_container, PublicAccountsEditEmailFragment.newInstance(publicAccount));
            transaction.commit();
        }
        // The user wants to change their password
        else if (requestCode == PublicAccountsMyInfoActivityRequestCode.EDIT_PASSWORD) {
            CrcLogger.LOG_INFO(LOG_TAG, "Starting fragment to change pswd");
            transaction.replace(R.id.my_info_fragment_container, PublicAccountsChangePasswordFragment.newInstance(publicAccount));
            transaction.commit();
        }
        // The user wants to delete their account
        else if (requestCode == PublicAccountsMyInfoActivityRequestCode.DELETE_ACCOUNT) {
            // No transaction is committed on this path; the created transaction is simply dropped
            // and the current page stays visible under the dialog.
            CrcLogger.LOG_INFO(LOG_TAG, "Starting dialog to confirm deletion of account");

            // Create the data entry dialog that will ask for the user's password
            DataEntryDialogData dataEntryDialogData = new DataEntryDialogData();
            dataEntryDialogData.setTitle(getResources().getString(R.string.publicaccounts_delete_account_title));
            dataEntryDialogData.setDetailMessage(getResources().getString(R.string.publicaccounts_delete_account_message));
            dataEntryDialogData.setPositiveMessage(getResources().getString(R.string.publicaccounts_delete_account_confirmation_button));
            // Cancelling reaches onDataEntryDialogResult with cancelled true, which only logs and
            // leaves the account untouched.
            dataEntryDialogData.setShouldHaveCancelOption(true);

            // It will be a secure password field
            dataEntryDialogData.setIsSecureText(true);

            // Add the account data so we know the account to delete off the server in case we get a yes
            Intent i = new Intent();
            // The account travels inside the dialog's data so onDataEntryDialogResult can recover
            // it without this activity keeping a field for it.
            i.putExtra(PUBLIC_ACCOUNT_INFORMATION, publicAccount);
            dataEntryDialogData.setData(i);

            // Create the dialog and populate with our data
            DataEntryDialogFragment dialog = DataEntryDialogFragment.newInstance(dataEntryDialogData);
            // The listener is set on the instance only, so a dialog recreated by the system after
            // a configuration change may come back without it.
            dialog.setListener(this);

            // Show it and we'll get called with the results of the dialog
            dialog.show(getSupportFragmentManager(), "DataEntryDialogFragment");
        }
        // The user wants to view the privacy policy
        else if (requestCode == PublicAccountsMyInfoActivityRequestCode.PRIVACY_POLICY) {
            CrcLogger.LOG_INFO(LOG_TAG, "Starting fragment to view privacy policy");
            transaction.replace(R.id.my_info_fragment_container, PublicAccountsPrivacyPolicyFragment.newInstance(publicAccount));
            transaction.commit();
        }
        // Unknown request
        else {
            // Only reachable when requestCode is null; VIEW_MY_INFO also lands on its own branch,
            // so every enum value is handled.
            CrcLogger.LOG_ERROR(LOG_TAG, "Unknown request on profile " + requestCode);
        }
    }
    //endregion Public Methods

    //region Activity callbacks
    /**
     * This callback is made whenever a fragment that was started with an expectation of a callback
     * tells us that it has completed its action.
     * @param requestCode the request code for the action that was completed
     * @param resultCode the result code for the action that was completed
     * @param data the data from the result
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Show the action bar
        ActionBar actionBar = getActionBar();
        // onCreate hides the action bar and it is shown again on every result, including the one
        // that finishes the activity.
        if (actionBar != null) {
            actionBar.show();
        }

        // If it was the main profile page, we are done with this activity and user wants to go back
        if (requestCode == PublicAccountsMyInfoActivityRequestCode.VIEW_MY_INFO.getValue()) {
            // Zero equals Activity.RESULT_CANCELED, which PublicAccountsMyInfoFragment.goBack
            // sends; any other result for this code is ignored but still returns.
            if (resultCode == 0) {
                CrcLogger.LOG_INFO(LOG_TAG, "User is done viewing their info and wants to go back");
                this.finish();
            }

            // The overview result never carries an account, so it must not fall through to the
            // rebuild below, which expects one.
            return;
        }

        // We always expect to get a public account with our next views. We always want to go
        // back to the main profile page and set it up.
        if (data != null) {
            // Pull out the account information
            PublicAccount account = data.getParcelableExtra(PUBLIC_ACCOUNT_INFORMATION);

            // Create the new fragment and add it to the list
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            // Use the account info for our edits
            transaction.replace(R.id.my_info_fragment_container, PublicAccountsMyInfoFragment.newInstance(account));
            // Every sub-page returns here with the possibly updated account, so the overview is
            // rebuilt from that copy rather than from the controller.
            transaction.commit();
        }
        else {
            // With no data the sub-page stays on screen; nothing navigates away.
            CrcLogger.LOG_ERROR(LOG_TAG, "Public Account was not provided in onActivityResult.Intent. Cannot continue!");
        }
    }
    //endregion Activity callbacks

    //region DataEntryDialogFragmentListener
    /**
     * This is a callback that gets made when the data entry dialog is closed by the user.
     * @param cancelled true if the user hit cancel, false otherwise
     * @param data the string data the user entered
     * @param extraData any extra data that was passed in. Note: Can be null.
     */
    @Override
    public void onDataEntryDialogResult(boolean cancelled, String data, Intent extraData)
    {
        // Confirm it wasn't cancelled
        if (cancelled == false) {
            // Show progress while we work
            showProgressDialog();

            // We want to delete the account in the backend with the entered password
            CrcLogger.LOG_INFO(LOG_TAG, "User confirmed deletion of their account");

            // Pull out the public account we will be working with
            if (extraData != null) {
                // Pull out the account information
                PublicAccount account = extraData.getParcelableExtra(PUBLIC_ACCOUNT_INFORMATION);

                // Pull off the controller
                PublicAccountsController controller = AppModuleConfigurator.getSharedInstance().getPublicAccountsController(this);

                // Delete the account off the backend
                controller.deletePublicAccount(account, (null == data) ? "" : data, this, this);
            }
        }
        else {
            // A cancel shows no progress and does not call the controller.
            CrcLogger.LOG_INFO(LOG_TAG, "User cancelled deletion of their account");
        }
    }
    //endregion DataEntryDialogFragmentListener

    //region OnPublicAccountActionListener
    /**
     * This method is called when an action started by the PublicAccountsController has completed.
     * @param action The action that has successfully completed
     * @param successful true if the operation was successful, false otherwise
     * @param errorMessage If the reset operation failed, then a message explaining the error will be provided.
     *        Note: Null if successful.
     */
    @Override
    public void onPublicAccountActionComplete(PublicAccountsController.PublicAccountsAction action, boolean successful, final String errorMessage)
    {
        // If they deleted their account, hide the progress and go back to the settings page
        if (action == PublicAccountsController.PublicAccountsAction.DELETE_ACCOUNT) {
            // The controller may report from a worker thread; dialogs and finish() must run on the
            // UI thread.
            runOnUiThread(new Runnable() {
                public void run()
                {
                    // Hide the progress UI
                    closeProgressDialog();

                    // The progress dialog shown before the delete call is closed on both outcomes.
                    if (successful) {
                        CrcLogger.LOG_INFO(LOG_TAG, "User's account was successfully deleted on the server");

                        // The user's login information is no longer considered valid. Remove it from both memory and disk so at the next restart they have a fresh start
                        SharedPreferences prefs = getSharedPreferences("PublicAcctsPrefsKey", Activity.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.remove("PublicAcctsUsername");
                        editor.remove("PublicAcctsAccountID");
                        // apply() writes to disk asynchronously, so finish() right after it does
                        // not wait on storage.
                        editor.apply();

                        // We are done here, go back to settings
                        finish();
                    }
                    else {
                        CrcLogger.LOG_INFO(LOG_TAG, "There was a server error while deleting the user's account. Reason is " + errorMessage);

                        // No callback id or listener is set, so dismissing this error leaves the
                        // user on the current page to retry.
                        DialogMessageData messageData = new DialogMessageData();
                        messageData.setDetailMessage(errorMessage);

                        // Inform the user
                        UserMessageDialogFragment errorDialog = UserMessageDialogFragment.newInstance(messageData);
                        errorDialog.show(getSupportFragmentManager(), "UserMessageDialogFragment");
                    }
                }
            });
        }
        // If we were getting the user's account info, either open the view or show a dialog for error
        else if (action == PublicAccountsController.PublicAccountsAction.RETRIEVE_ACCOUNT_INFO) {
            // Reached only from startMyInfoFragment when the account had not yet been downloaded.
            runOnUiThread(new Runnable() {
                public void run()
                {
                    // Hide the progress UI
                    closeProgressDialog();

                    if (successful) {
                        CrcLogger.LOG_INFO(LOG_TAG, "Successfully retrieved public account information for the user");
                        openMyInfoFragment();
                    }
                    else {
                        CrcLogger.LOG_INFO(LOG_TAG, "Error retrieving user's public account information. Reason is " + errorMessage);

                        // Show a dialog to the user
                        DialogMessageData messageData = new DialogMessageData();
                        // Tagged so that dismissing the dialog finishes the activity; without
                        // account data there is nothing to show.
                        messageData.setCallbackId(ACCOUNT_ERROR_DIALOG);
                        messageData.setTitle(PublicAccountsMyInfoActivity.this.getString(R.string.your511_unable_to_retrieve_account_title));
                        messageData.setDetailMessage(errorMessage);

                        // Inform the user and callback when ok is hit
                        UserMessageDialogFragment errorDialog = UserMessageDialogFragment.newInstance(messageData);
                        errorDialog.setListener(PublicAccountsMyInfoActivity.this);
                        errorDialog.show(getSupportFragmentManager(), "UserMessageDialogFragment");
                    }
                }
            });
        }
    }
    //endregion OnPublicAccountActionListener

    //region UserMessageDialogFragmentListener
    /**
     * This is called when the user taps a button on the message dialog
     * @param callbackId the callback ID that was provided to the dialog when it was built
     * @param canceled true if the dialog was canceled (exited without a button being hit).
     */
    @Override
    public void onUserMessageDialogResult(int callbackId, boolean canceled)
    {
        // If the user acknowledges the account error, finish the activity
        if (callbackId == ACCOUNT_ERROR_DIALOG) {
            // Any other callback id, such as the delete-error dialog, leaves the activity open.
            PublicAccountsMyInfoActivity.this.finish();
        }
    }
    //endregion UserMessageDialogFragmentListener

    //region Private methods
    /**
     * This method starts the main fragment for viewing and editing information about the user.
     */
    private void startMyInfoFragment()
    {
        // Pull off our controller
        PublicAccountsController controller = AppModuleConfigurator.getSharedInstance().getPublicAccountsController(this);

        // Check if we have the account information
        boolean infoDownloaded = controller.informationRetrieved(controller.getPublicAccount());
        // informationRetrieved decides whether the cached account is complete enough to show
        // without a server round trip.
        if (infoDownloaded) { openMyInfoFragment(); }

        // Otherwise, get it from the backend
        else {
            CrcLogger.LOG_INFO(LOG_TAG, "User wants to view their account information, but it has not been retrieved yet. Attempting to retrieve their info");
            // Closed in onPublicAccountActionComplete, which must therefore always be reached for
            // RETRIEVE_ACCOUNT_INFO.
            showProgressDialog();

            // Retrieve the information
            controller.retrievePublicAccount(controller.getPublicAccount(), this, this);
        }
    }

    /**
     * This method opens the Views up for the user to view their info. Should only be called if the
     * information has already been retrieved from the backend.
     */
    private void openMyInfoFragment()
    {
        // Reads the account from the controller, so it must be called only after the controller
        // holds the retrieved information.
        CrcLogger.LOG_INFO(LOG_TAG, "Opening the account information page for the user");

        // Get the public account info
        PublicAccount account = AppModuleConfigurator.getSharedInstance().getPublicAccountsController(this).getPublicAccount();

        // Create the new fragment and add it to the list
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // add rather than replace: this is the first fragment in the empty container; later pages
        // swap it out with replace.
        transaction.add(R.id.my_info_fragment_container, PublicAccountsMyInfoFragment.newInstance(account));
        transaction.commitAllowingStateLoss();
    }
    //endregion Private methods
}
