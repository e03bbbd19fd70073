/*
 * Receives the position of the list entry the user tapped.
 */
package crc.carsapp.modules.feedback.dialogs;

public interface FeedbackNodesDialogFragmentListener
{
    void onFeedbackNodeSelected(FeedbackNodesDialogFragment dialogFragment, int selectedIndex);
}
