package crc.uikit;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;

/**
 * An alert showing a DialogMessageData: an optional title, the message, an OK button (labelled with
 * the OK title when one is set) and, when asked for, a Cancel button. Subclasses tell their own
 * listener the result: OK, or Cancel, back or a touch outside.
 */
public abstract class MessageDialogFragment extends AbsPreservedDialogFragment
{
    private static final String ARG_DIALOG_DATA = "dialogMessageData";

    /**
     * Puts the data in the arguments, which the system saves and restores with the fragment.
     * Returns the same fragment so newInstance can return it directly.
     */
    protected static <T extends MessageDialogFragment> T withData(T fragment, DialogMessageData dialogData)
    {
        Bundle args = new Bundle();
        args.putParcelable(ARG_DIALOG_DATA, dialogData);
        fragment.setArguments(args);
        // Retained so the listener, which is not saved in the arguments, survives a rotation.
        fragment.setRetainInstance(true);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        final DialogMessageData data = getDialogData();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        if (data.getTitle() != null)
        {
            builder.setTitle(data.getTitle());
        }
        builder.setMessage(data.getDetailMessage());
        // savedInstanceState is non-null when the dialog is re-created, which lets a subclass keep
        // the user's input.
        addView(builder, savedInstanceState);

        // With no OK title set, the platform's OK label is used.
        String okTitle = (data.getOKTitle() != null) ? data.getOKTitle() : getString(android.R.string.ok);
        builder.setPositiveButton(okTitle, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                sendResult(false);
            }
        });

        // Even without a Cancel button, back or a touch outside can still cancel; onCancel reports
        // that as cancelled.
        if (data.shouldHaveCancelOption())
        {
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    sendResult(true);
                }
            });
        }

        return builder.create();
    }

    /** Adds a view below the message; a plain message dialog has none. */
    protected void addView(AlertDialog.Builder builder, Bundle savedInstanceState)
    {
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog)
    {
        super.onCancel(dialog);
        // The Cancel button does not come here, because it calls sendResult itself, so each close
        // sends exactly one result.
        sendResult(true);
    }

    protected DialogMessageData getDialogData()
    {
        DialogMessageData data = (getArguments() != null) ? (DialogMessageData) getArguments().getParcelable(ARG_DIALOG_DATA) : null;
        // Never null: missing arguments give an empty DialogMessageData with its defaults.
        return (data != null) ? data : new DialogMessageData();
    }

    /** Tells the listener the result. */
    protected abstract void sendResult(boolean canceled);
}
