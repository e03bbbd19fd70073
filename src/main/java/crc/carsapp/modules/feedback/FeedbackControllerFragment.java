/*
 * Walks the user through a feedback tree for one event report using a chain of dialogs, then saves
 * the resulting submission. A host creates it with newInstance, registers a listener and calls
 * start; the root nodes are shown, and each choice either descends into child nodes, asks for free
 * text, or submits. The text dialog can hand off to an audio recorder, and the text, audio and
 * node choices all end in the same save path. The lazily created submission and the list of nodes
 * last shown are shared state that every callback reads.
 */
package crc.carsapp.modules.feedback;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import crc.apikit.ApiResponseWrapper;
import crc.apikit.Saveable;
import crc.carsapp.R;
import crc.carsapp.modules.feedback.dialogs.FeedbackAudioRecorderDialogFragment;
import crc.carsapp.modules.feedback.dialogs.FeedbackAudioRecorderDialogFragmentListener;
import crc.carsapp.modules.feedback.dialogs.FeedbackNodesDialogFragment;
import crc.carsapp.modules.feedback.dialogs.FeedbackNodesDialogFragmentListener;
import crc.carsapp.modules.feedback.dialogs.FeedbackTextEntryDialogFragment;
import crc.carsapp.modules.feedback.dialogs.FeedbackTextEntryDialogFragmentListener;
import crc.carsapp.modules.feedback.models.FeedbackSubmission;
import crc.carsapp.modules.feedback.models.FeedbackTree;
import crc.carsapp.modules.feedback.models.FeedbackTreeNode;
import crc.eventreportskit.models.EventReport;

import java.util.List;

public class FeedbackControllerFragment extends Fragment implements FeedbackNodesDialogFragmentListener,
        FeedbackTextEntryDialogFragmentListener,FeedbackAudioRecorderDialogFragmentListener {
    private static final String LOG_TAG = "FeedbackController";
    private static final String DIALOG_FRAGMENT_TAG = "feedback";
    private static final String FEEDBACK_CONTROLLER_FRAGMENT_FEEDBACK_TREE_KEY = "feedbackTree";
    private static final String FEEDBACK_CONTROLLER_FRAGMENT_EVENT_REPORT_KEY = "eventReport";

    private FeedbackControllerListener m_listener;
    private FeedbackTree m_feedbackTree;
    /**
     * Holds the nodes behind the dialog currently on screen, so that a selected index can be
     * turned back into a node.
     */
    private List<FeedbackTreeNode> m_currentNodes;
    private FeedbackSubmission m_submission;
    private EventReport m_eventReport;

    public static FeedbackControllerFragment newInstance(EventReport eventReport, FeedbackTree feedbackTree) {
        FeedbackControllerFragment fragment = new FeedbackControllerFragment();
        // Retaining the instance keeps the in-progress submission and current nodes when the
        // hosting activity is recreated.
        fragment.setRetainInstance(true);
        Bundle bundle = new Bundle(2);
        bundle.putParcelable(FEEDBACK_CONTROLLER_FRAGMENT_EVENT_REPORT_KEY,eventReport);
        bundle.putParcelable(FEEDBACK_CONTROLLER_FRAGMENT_FEEDBACK_TREE_KEY,feedbackTree);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = this.getArguments();
        // Arguments are set only by newInstance, so creating the fragment any other way leaves
        // args null and fails here.
        m_eventReport = args.getParcelable(FEEDBACK_CONTROLLER_FRAGMENT_EVENT_REPORT_KEY);
        m_feedbackTree = args.getParcelable(FEEDBACK_CONTROLLER_FRAGMENT_FEEDBACK_TREE_KEY);
    }

    /**
     * Created on first use from the event report id; onCreate must have run first so that
     * m_eventReport is set.
     */
    public FeedbackSubmission getSubmission() {
        if (m_submission == null) {
            m_submission = new FeedbackSubmission(m_eventReport.getId());
        }
        return m_submission;
    }

    public void setListener(FeedbackControllerListener listener) {
        m_listener = listener;
    }

    public void start() {
        displayDialogForNodes(m_feedbackTree.getNodes());
    }

    // FeedbackNodesDialogFragmentListener

    @Override
    public void onFeedbackNodeSelected(FeedbackNodesDialogFragment dialog, int selectedIndex) {
        FeedbackTreeNode selectedNode = m_currentNodes.get(selectedIndex);
        List<FeedbackTreeNode> childNodes = selectedNode.getChildNodes();
        FeedbackSubmission submission = getSubmission();
        // The response id is overwritten at each level, so after descending (for example root
        // index 1, then child index 0) it holds the deepest selected node's id.
        submission.setResponseId(selectedNode.getId());
        // A node with children always descends, even if it also allows user text; only leaf nodes
        // reach the text or submit branches.
        if (childNodes != null && childNodes.size() > 0) {
            displayDialogForNodes(childNodes);
        } else if (selectedNode.getAllowUserText()) {
            showTextEntryDialog();
        } else {
            submitEventFeedback();
        }
    }

    // FeedbackTextEntryDialogFragmentListener

    @Override
    public void onFeedbackTextEntrySubmit(FeedbackTextEntryDialogFragment dialog, String freeText) {
        getSubmission().setUserFreeText(freeText);
        submitEventFeedback();
    }

    @Override
    public void onFeedbackTextEntryCancel(FeedbackTextEntryDialogFragment dialog) {
        if (m_listener != null) {
            m_listener.onFeedbackControllerCancel(this);
        }
    }

    @Override
    public void onFeedbackTextEntryAudioButtonClick(FeedbackTextEntryDialogFragment audioDialog) {
        // The text dialog is dismissed before the recorder opens, so once this hand-off occurs the
        // recorder's submit or cancel ends the flow.
        audioDialog.dismiss();
        FeedbackAudioRecorderDialogFragment dialog = FeedbackAudioRecorderDialogFragment.newInstance();
        dialog.show(getChildFragmentManager(),DIALOG_FRAGMENT_TAG);
        dialog.setListener(this);

    }

    // FeedbackAudioRecorderDialogFragmentListener

    @Override
    public void onFeedbackAudioRecorderDialogFragmentSubmit(FeedbackAudioRecorderDialogFragment audioDialog) {
        audioDialog.dismiss();
        // In this path only the audio file path is added; the response id was already set by the
        // last node selection.
        getSubmission().setAudioFilePath(audioDialog.getRecordingFilePath());
        submitEventFeedback();
    }

    @Override
    public void onFeedbackAudioRecorderDialogFragmentCancel(FeedbackAudioRecorderDialogFragment audioDialog) {
        // Closes the recorder and tells the listener the flow was cancelled.
        audioDialog.dismiss();
        if (m_listener != null) {
            m_listener.onFeedbackControllerCancel(this);
        }
    }

    private void displayDialogForNodes(List<FeedbackTreeNode> nodes) {
        // Stored before the dialog is shown so that onFeedbackNodeSelected indexes the same list
        // whose prompts were displayed.
        m_currentNodes = nodes;
        int nodeCount = nodes.size();
        String[] prompts = new String[nodeCount];
        for (int index = 0; index < nodeCount; index++) {
            prompts[index] = nodes.get(index).getPrompt();
        }

        FeedbackNodesDialogFragment dialog = FeedbackNodesDialogFragment.newInstance(prompts);
        dialog.show(getChildFragmentManager(), DIALOG_FRAGMENT_TAG);
        dialog.setListener(this);
    }

    private void submitEventFeedback() {
        // The activity is captured now and reused inside the asynchronous callback to show the
        // result toast.
        final Context context = this.getActivity();
        FeedbackSubmission submission = getSubmission();
        submission.save(context, new Saveable.SaveableListener() {
            @Override
            public void onSave(Saveable saveable, ApiResponseWrapper response) {
                // The toast text and the listener's flag both come from this single success value.
                boolean wasSuccessful = response.wasRequestSuccessful();
                int strResource = wasSuccessful ? R.string.feedback_submitted_msg
                        : R.string.feedback_submit_failed_msg;
                Toast toast = Toast.makeText(context, strResource, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                if (m_listener != null) {
                    m_listener.onFeedbackControllerSubmission(FeedbackControllerFragment.this,wasSuccessful);
                }
            }
        });
    }

    private void showTextEntryDialog() {
        String descriptionHeader = m_eventReport.getDescriptionHeader();
        // A missing description header becomes an empty string before it is passed to the text
        // dialog.
        if (descriptionHeader == null) {
            descriptionHeader =  "";
        }
        FeedbackTextEntryDialogFragment dialogFragment = FeedbackTextEntryDialogFragment.newInstance(descriptionHeader);
        dialogFragment.show(getChildFragmentManager(),DIALOG_FRAGMENT_TAG);
        dialogFragment.setListener(this);
    }
}
