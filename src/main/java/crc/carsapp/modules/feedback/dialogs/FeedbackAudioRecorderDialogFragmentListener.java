/*
 * Callbacks through which the recorder dialog reports a cancel or a submitted recording.
 */
package crc.carsapp.modules.feedback.dialogs;

public interface FeedbackAudioRecorderDialogFragmentListener
{
    public void onFeedbackAudioRecorderDialogFragmentCancel(FeedbackAudioRecorderDialogFragment dialogFragment);
    public void onFeedbackAudioRecorderDialogFragmentSubmit(FeedbackAudioRecorderDialogFragment dialogFragment);
}
