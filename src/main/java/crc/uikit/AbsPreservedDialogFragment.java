package crc.uikit;

import android.app.Dialog;

import androidx.fragment.app.DialogFragment;

/**
 * A DialogFragment that stays on screen across a configuration change (rotation): subclasses
 * retain their instance (setRetainInstance(true) in newInstance), and the dialog being torn down
 * with the old view must not report itself dismissed, or the retained fragment would be removed.
 */
public abstract class AbsPreservedDialogFragment extends DialogFragment
{
    @Override
    public void onDestroyView()
    {
        Dialog dialog = getDialog();

        // The dialog only goes away with the old activity; the retained fragment shows it again.
        if ((dialog != null) && getRetainInstance())
        {
            // Clearing the dismiss message keeps this teardown from calling onDismiss, which would
            // remove the retained fragment along with its dialog.
            dialog.setDismissMessage(null);
        }

        super.onDestroyView();
    }
}
