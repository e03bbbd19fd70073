/*
 * Shows the given strings as a tappable list in a dialog and reports the index of the tapped entry
 * to the registered listener. The options travel in the fragment arguments under "items", so the
 * list can be rebuilt whenever the dialog is recreated. The Cancel button has no handler, so it
 * only closes the dialog and reports nothing.
 */
package crc.carsapp.modules.feedback.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import crc.carsapp.R;
import crc.uikit.AbsPreservedDialogFragment;

public class FeedbackNodesDialogFragment extends AbsPreservedDialogFragment
{
    FeedbackNodesDialogFragmentListener m_listener;

    public static FeedbackNodesDialogFragment newInstance(String[] options)
    {
        FeedbackNodesDialogFragment fragment = new FeedbackNodesDialogFragment();
        fragment.setRetainInstance(true);

        Bundle args = new Bundle();
        args.putStringArray("items", options);
        fragment.setArguments(args);

        return fragment;
    }

    public void setListener(FeedbackNodesDialogFragmentListener listener)
    {
        m_listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        String[] items = getArguments().getStringArray("items");

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setItems(items, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        // Taps made while no listener is set are ignored; the index is the
                        // position in the array passed to newInstance.
                        if (m_listener != null) {
                            m_listener.onFeedbackNodeSelected(FeedbackNodesDialogFragment.this, i);
                        }
                    }
                }).setNegativeButton(R.string.feedback_cancel, null).create();

        return dialog;
    }
}
