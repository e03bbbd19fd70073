/*
 * Callbacks for the text feedback dialog: submitted text, cancellation, and a tap on its
 * microphone control.
 */
package crc.carsapp.modules.feedback.dialogs;

public interface FeedbackTextEntryDialogFragmentListener
{
    public void onFeedbackTextEntrySubmit(FeedbackTextEntryDialogFragment dialogFragment, String textEntry);

    public void onFeedbackTextEntryCancel(FeedbackTextEntryDialogFragment dialogFragment);

    public void onFeedbackTextEntryAudioButtonClick(FeedbackTextEntryDialogFragment dialogFragment);
}
