package crc.uikit;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import crc.carsapp.R;

/**
 * A message dialog that asks for one line of text: below the DataEntryDialogData's message, an
 * entry field holding the default value (a password field for secure text). The listener hears
 * (false, text, data) for OK and (true, text, data) for Cancel, back or a touch outside; data is
 * the Intent set in the DataEntryDialogData (may be null).
 */
public class DataEntryDialogFragment extends MessageDialogFragment
{
    public interface DataEntryDialogFragmentListener
    {
        void onDataEntryDialogResult(boolean cancelled, String enteredText, Intent extraData);
    }

    private DataEntryDialogFragmentListener m_listener;
    private EditText m_entryField;

    public static DataEntryDialogFragment newInstance(DataEntryDialogData dialogData)
    {
        // The arguments hold a DataEntryDialogData, which lets addView and sendResult cast
        // getDialogData() back to it.
        return withData(new DataEntryDialogFragment(), dialogData);
    }

    public void setListener(DataEntryDialogFragmentListener listener)
    {
        m_listener = listener;
    }

    @Override
    protected void addView(AlertDialog.Builder builder, Bundle savedInstanceState)
    {
        DataEntryDialogData data = (DataEntryDialogData) getDialogData();
        // Inflated with no parent, since the builder puts it in the dialog.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.uikit_data_entry_dialog, null);
        m_entryField = view.findViewById(R.id.uikit_data_entry_field);
        // The variation is or-ed with the text class; the password variation hides the typed
        // characters.
        int variation = data.isSecureText() ? InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_TEXT_VARIATION_NORMAL;
        m_entryField.setInputType(InputType.TYPE_CLASS_TEXT | variation);
        // On a re-created dialog the field keeps what the user typed rather than the default.
        if (savedInstanceState == null)
        {
            m_entryField.setText(data.getDefaultValue());
        }
        builder.setView(view);
    }

    @Override
    protected void sendResult(boolean cancelled)
    {
        if (m_listener != null)
        {
            // Null only if the dialog was never built, so the field was never inflated.
            String text = (m_entryField != null) ? m_entryField.getText().toString() : null;
            // The Intent is passed back exactly as set, and may be null.
            m_listener.onDataEntryDialogResult(cancelled, text, ((DataEntryDialogData) getDialogData()).getData());
        }
    }
}
