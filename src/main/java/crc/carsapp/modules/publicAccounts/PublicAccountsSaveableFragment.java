package crc.carsapp.modules.publicAccounts;

import crc.apikit.CrcLogger;
import crc.publicaccountskit.PublicAccountsController;
import crc.uikit.DialogMessageData;
import crc.uikit.SaveableFragment;
import crc.uikit.UserMessageDialogFragment;

/**
 * This class implements a fragment that can save content while the user navigates between views,
 * and shows a general error message when a public accounts operation fails.
 */
public class PublicAccountsSaveableFragment extends SaveableFragment implements PublicAccountsController.OnPublicAccountActionListener
{
    //region Member Variables
    /**
     * This is the name used for logging error and debugging information.
     */
    private static final String LOG_TAG        = "PublicAccountsSaveableFragment";
    //endregion Member Variables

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
        // If we failed, error handling is general. Show the user a general message
        if (isAdded() && (getActivity() != null)) {
            // Checked before posting; the runnable itself does not re-check, so the fragment could
            // still detach before it runs.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    // Closed on success as well, so every operation that shows progress must
                    // report back through this callback.
                    closeProgressDialog();

                    // If it was an error of some sort, inform the user
                    if (!successful) {
                        // A null message is replaced with a fallback so neither the log nor the
                        // dialog shows "null".
                        CrcLogger.LOG_INFO(LOG_TAG, "There was an error attempting a public accounts operation. Reason is " + ((null != errorMessage) ? errorMessage : "Unknown error"));

                        // Build the message to show
                        DialogMessageData messageData = new DialogMessageData();
                        messageData.setDetailMessage((null != errorMessage) ? errorMessage : "Unknown error");

                        // Inform the user
                        UserMessageDialogFragment errorDialog = UserMessageDialogFragment.newInstance(messageData);
                        // Successful results show nothing here; subclasses handle success on their
                        // own.
                        errorDialog.show(getFragmentManager(), "UserMessageDialogFragment");
                    }
                }
            });
        }

        // Do not bother the user. The fragment has gone away
        else {
            // Skipping the dialog also skips closeProgressDialog, since there is no fragment left
            // to own it.
            CrcLogger.LOG_WARNING(LOG_TAG, "Fragment/Activity has gone away. Not showing error message : " + errorMessage);
        }
    }
    //endregion OnPublicAccountActionListener
}
