package crc.uikit;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;

import crc.carsapp.R;

/**
 * An alert that asks for one line of text: the DataEntryDialogData's title and message, an entry
 * field holding the default value (a password field for secure text), an OK button labelled with
 * the positive message and, when asked for, a Cancel button. The listener hears
 * (false, text, data) for OK and (true, text, data) for Cancel, back or a touch outside; data is
 * the Intent set in the DataEntryDialogData (may be null).
 */
public class DataEntryDialogFragment extends AbsPreservedDialogFragment
{
    public interface DataEntryDialogFragmentListener
    {
        void onDataEntryDialogResult(boolean cancelled, String enteredText, Intent extraData);
    }

    private static final String ARG_DIALOG_DATA = "dataEntryDialogData";

    private DataEntryDialogFragmentListener m_listener;
    private EditText m_entryField;

    public static DataEntryDialogFragment newInstance(DataEntryDialogData dialogData)
    {
        DataEntryDialogFragment fragment = new DataEntryDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_DIALOG_DATA, dialogData);
        fragment.setArguments(args);
        // Retained so the listener, which is not saved in the arguments, survives a rotation.
        fragment.setRetainInstance(true);
        return fragment;
    }

    public void setListener(DataEntryDialogFragmentListener listener)
    {
        m_listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        DataEntryDialogData data = getDialogData();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        if (data.getTitle() != null)
        {
            builder.setTitle(data.getTitle());
        }
        builder.setMessage(data.getDetailMessage());

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.uikit_data_entry_dialog, null);
        m_entryField = view.findViewById(R.id.uikit_data_entry_field);
        int variation = data.isSecureText() ? InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_TEXT_VARIATION_NORMAL;
        m_entryField.setInputType(InputType.TYPE_CLASS_TEXT | variation);
        // On a re-created dialog the field keeps what the user typed rather than the default.
        if (savedInstanceState == null)
        {
            m_entryField.setText(data.getDefaultValue());
        }
        builder.setView(view);

        String okTitle = (data.getPositiveMessage() != null) ? data.getPositiveMessage() : getString(android.R.string.ok);
        builder.setPositiveButton(okTitle, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                sendResult(false);
            }
        });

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

    @Override
    public void onCancel(@NonNull DialogInterface dialog)
    {
        super.onCancel(dialog);
        sendResult(true);
    }

    private DataEntryDialogData getDialogData()
    {
        DataEntryDialogData data = (getArguments() != null) ? (DataEntryDialogData) getArguments().getParcelable(ARG_DIALOG_DATA) : null;
        return (data != null) ? data : new DataEntryDialogData();
    }

    private void sendResult(boolean cancelled)
    {
        if (m_listener != null)
        {
            String text = (m_entryField != null) ? m_entryField.getText().toString() : null;
            m_listener.onDataEntryDialogResult(cancelled, text, getDialogData().getData());
        }
    }
}
