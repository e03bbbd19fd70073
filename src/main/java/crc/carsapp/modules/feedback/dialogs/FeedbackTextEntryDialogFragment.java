/*
 * Collects a free-text feedback message of up to 300 characters in a dialog titled from its
 * arguments, with Submit, Cancel and a microphone control. Wiring that needs the live buttons and
 * window happens in the show listener. There the dialog is widened, and a watcher counts down the
 * remaining characters and gates Submit. The mic icon and its label both forward to the listener's
 * audio callback. Submit hands the current text to the listener, while Cancel and a back press
 * both report a cancel.
 */
package crc.carsapp.modules.feedback.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import crc.carsapp.R;
import crc.uikit.AbsPreservedDialogFragment;

import java.util.Locale;

public class FeedbackTextEntryDialogFragment extends AbsPreservedDialogFragment
{
    /**
     * Character limit shown as a countdown; text longer than this disables Submit.
     */
    private static final int MAX_USER_TEXT_LENGTH = 300;

    FeedbackTextEntryDialogFragmentListener m_listener;

    public static FeedbackTextEntryDialogFragment newInstance(String title)
    {
        FeedbackTextEntryDialogFragment fragment = new FeedbackTextEntryDialogFragment();
        fragment.setRetainInstance(true);

        Bundle args = new Bundle(1);
        args.putString("title", title);
        fragment.setArguments(args);

        return fragment;
    }

    public void setListener(FeedbackTextEntryDialogFragmentListener listener)
    {
        m_listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        final FragmentActivity activity = getActivity();

        final View textEntryView = LayoutInflater.from(activity).inflate(R.layout.feedback_text_entry, null);

        String title = getArguments().getString("title");

        final AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(title)
                .setPositiveButton(R.string.feedback_submit, new OnSubmitClick())
                .setNegativeButton(R.string.feedback_cancel, new OnCancelClick()).setView(textEntryView).create();

        // getButton returns the positive button only once the dialog is shown, so the watcher and
        // the widening are set up here.
        dialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialogInterface)
            {
                Window window = dialog.getWindow();

                WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                layoutParams.copyFrom(window.getAttributes());
                layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                window.setAttributes(layoutParams);

                EditText editText = (EditText)textEntryView.findViewById(R.id.feedback_edittext);

                TextView characterCountTextView = (TextView)textEntryView
                        .findViewById(R.id.feedback_character_count_textview);
                // Starts at the full limit of 300 to match the empty field.
                characterCountTextView.setText(String.format(Locale.US, "%d", MAX_USER_TEXT_LENGTH));

                Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                // Stays disabled until the watcher sees at least one character.
                positiveButton.setEnabled(false);

                UserTextEntryWatcher userTextEntryWatcher = new UserTextEntryWatcher(characterCountTextView,
                        positiveButton);
                editText.addTextChangedListener(userTextEntryWatcher);
                editText.requestFocus();

                OnAudioButtonClick onAudioClick = new OnAudioButtonClick();
                ImageView audioIcon = (ImageView)textEntryView.findViewById(R.id.feedback_mic_button);
                audioIcon.setOnClickListener(onAudioClick);
                textEntryView.findViewById(R.id.feedback_mic_label).setOnClickListener(onAudioClick);
                audioIcon.setColorFilter(ContextCompat.getColor(getActivity(), android.R.color.holo_blue_light));
            }
        });

        return dialog;
    }

    /**
     * Covers a back press or an outside touch; the Cancel button reaches the same listener
     * callback through OnCancelClick.
     */
    @Override
    public void onCancel(DialogInterface dialog)
    {
        super.onCancel(dialog);
        onCancel();
    }

    /**
     * Reads the text from the live dialog at the moment Submit is pressed.
     */
    private void onSubmit()
    {
        EditText editText = (EditText)getDialog().findViewById(R.id.feedback_edittext);

        FeedbackTextEntryDialogFragmentListener listener = m_listener;
        if (listener != null) {
            listener.onFeedbackTextEntrySubmit(this, editText.getText().toString());
        }
    }

    private void onCancel()
    {
        FeedbackTextEntryDialogFragmentListener listener = m_listener;
        if (listener != null) {
            listener.onFeedbackTextEntryCancel(this);
        }
    }

    private void onAudioClick()
    {
        FeedbackTextEntryDialogFragmentListener listener = m_listener;
        if (listener != null) {
            listener.onFeedbackTextEntryAudioButtonClick(this);
        }
    }

    private class OnSubmitClick implements DialogInterface.OnClickListener
    {
        @Override
        public void onClick(DialogInterface dialogInterface, int i)
        {
            onSubmit();
        }
    }

    private class OnCancelClick implements DialogInterface.OnClickListener
    {
        @Override
        public void onClick(DialogInterface dialogInterface, int i)
        {
            onCancel();
        }
    }

    private class OnAudioButtonClick implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            onAudioClick();
        }
    }

    /**
     * Updates the countdown and the Submit state after each edit. It keeps the counter's original
     * colors so they can be restored once the text is back within the limit.
     */
    private class UserTextEntryWatcher implements TextWatcher
    {
        private final TextView m_textView;
        private final ColorStateList m_defaultColors;
        private final Button m_submitButton;

        private UserTextEntryWatcher(TextView textView, Button submitButton)
        {
            m_textView = textView;
            m_defaultColors = textView.getTextColors();
            m_submitButton = submitButton;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3)
        {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3)
        {

        }

        @Override
        public void afterTextChanged(Editable editable)
        {
            // Example: 302 characters leaves -2, shown in red with Submit disabled; 0 characters
            // leaves 300, and Submit is also disabled.
            int remainingChars = MAX_USER_TEXT_LENGTH - editable.toString().length();
            m_textView.setText(String.format(Locale.US, "%d", remainingChars));
            if (remainingChars < 0) {
                m_textView.setTextColor(Color.RED);
            }
            else {
                m_textView.setTextColor(m_defaultColors);
            }
            // Submit is enabled only for 1 to 300 characters.
            m_submitButton.setEnabled(remainingChars >= 0 && remainingChars < MAX_USER_TEXT_LENGTH);
        }
    }
}
