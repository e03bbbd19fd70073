package crc.uikit;

/**
 * A message dialog (MessageDialogFragment) whose listener, when one is set, hears (callbackId,
 * false) for OK and (callbackId, true) for Cancel, back or a touch outside.
 */
public class UserMessageDialogFragment extends MessageDialogFragment
{
    public interface UserMessageDialogFragmentListener
    {
        /**
         * @param callbackId the id set in the dialog's DialogMessageData
         * @param canceled false when the user chose OK, true when the dialog was cancelled
         */
        void onUserMessageDialogResult(int callbackId, boolean canceled);
    }

    /**
     * Kept outside the arguments: it survives a rotation because the fragment is retained, but not
     * a re-created process.
     */
    private UserMessageDialogFragmentListener m_listener;

    public static UserMessageDialogFragment newInstance(DialogMessageData dialogData)
    {
        return withData(new UserMessageDialogFragment(), dialogData);
    }

    public void setListener(UserMessageDialogFragmentListener listener)
    {
        m_listener = listener;
    }

    @Override
    protected void sendResult(boolean canceled)
    {
        if (m_listener != null)
        {
            // The id comes from the arguments, so it is still correct after a rotation; it is
            // NO_CALLBACK_ID when none was set.
            m_listener.onUserMessageDialogResult(getDialogData().getCallbackId(), canceled);
        }
    }
}
