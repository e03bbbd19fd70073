/*
 * Callbacks reporting whether the feedback flow was cancelled or submitted.
 */
package crc.carsapp.modules.feedback;

public interface FeedbackControllerListener {
    void onFeedbackControllerCancel(FeedbackControllerFragment controller);
    void onFeedbackControllerSubmission(FeedbackControllerFragment controller, boolean wasSuccessful);
}
