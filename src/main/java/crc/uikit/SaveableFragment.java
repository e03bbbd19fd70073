package crc.uikit;

import android.app.ActionBar;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import crc.carsapp.R;

/**
 * A fragment that edits something: its header in the action bar has a Cancel button, the screen's
 * title and, when asked for, a Save button. The buttons call cancel() and save(); subclasses
 * override them (calling super) and validateForm(), which enables or disables the Save button.
 */
public abstract class SaveableFragment extends BaseFragment
{
    protected Button m_saveButton;
    protected Button m_cancelButton;

    /**
     * Puts the header, titled with the given title, in the host's action bar and shows the bar.
     * @param showSave whether the header has a Save button (screens with nothing to save only cancel)
     */
    protected void setupFragment(String title, boolean showSave)
    {
        Activity activity = getActivity();
        // Inflated with no parent, because the action bar takes it as its custom view.
        View header = LayoutInflater.from(activity).inflate(R.layout.uikit_save_cancel_header, null);

        TextView titleView = header.findViewById(R.id.uikit_save_cancel_header_title);
        titleView.setText(title);

        m_cancelButton = header.findViewById(R.id.uikit_cancel_button);
        m_cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                cancel();
            }
        });

        m_saveButton = header.findViewById(R.id.uikit_save_button);
        m_saveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                save();
            }
        });
        // GONE gives the title the space. The button is still created and wired, so
        // enableSaveButton and disableSaveButton keep working.
        m_saveButton.setVisibility(showSave ? View.VISIBLE : View.GONE);

        // With no framework action bar the header is built but never shown.
        ActionBar actionBar = activity.getActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setCustomView(header);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.show();
        }
    }

    /**
     * The user chose Save: closes the keyboard and shows progress, which the subclass closes when
     * its save has finished.
     */
    protected void save()
    {
        dismissKeyboard();
        // The progress dialog stays up until the subclass calls closeProgressDialog. It is not
        // shown when the activity is gone or finishing.
        showProgressDialog();
    }

    /**
     * The user chose Cancel: closes the keyboard. Subclasses leave the screen.
     */
    protected void cancel()
    {
        dismissKeyboard();
    }

    /**
     * Checks the form and enables or disables the Save button; subclasses with a form override it.
     */
    protected void validateForm()
    {
    }

    protected void enableSaveButton()
    {
        // Null before setupFragment; the call then does nothing.
        if (m_saveButton != null)
        {
            m_saveButton.setEnabled(true);
        }
    }

    protected void disableSaveButton()
    {
        if (m_saveButton != null)
        {
            m_saveButton.setEnabled(false);
        }
    }

    /**
     * Nothing here enables Cancel again; only a new setupFragment, with a new header, brings back
     * an enabled button.
     */
    protected void disableCancelButton()
    {
        if (m_cancelButton != null)
        {
            m_cancelButton.setEnabled(false);
        }
    }
}
