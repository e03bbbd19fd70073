/*
 * One node of a feedback tree: an id, prompt text, child nodes and a flag allowing free text.
 * Writing to a Parcel puts all four fields in a Bundle, with the children stored as a parcelable
 * list. Each child writes itself the same way, so a whole subtree travels in one parcel.
 */
package crc.carsapp.modules.feedback.models;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class FeedbackTreeNode implements Parcelable {

    public FeedbackTreeNode() {
    }

    private static final String FEEDBACK_TREE_NODE_ID_KEY = "id";
    private String m_id = "";

    public String getId() {
        return m_id;
    }

    public void setId(String id) {
        m_id = id;
    }

    private static final String FEEDBACK_TREE_NODE_PROMPT_KEY = "prompt";
    private String m_prompt = "";

    public String getPrompt() {
        return m_prompt;
    }

    public void setPrompt(String prompt) {
        m_prompt = prompt;
    }

    private static final String FEEDBACK_TREE_NODE_CHILD_NODES_KEY = "childNodes";
    /**
     * Null by default, so a leaf may have null rather than empty children and callers must check;
     * null survives a parcel round trip.
     */
    private ArrayList<FeedbackTreeNode> m_childNodes;

    public ArrayList<FeedbackTreeNode> getChildNodes() {
        return m_childNodes;
    }

    public void setChildNodes(ArrayList<FeedbackTreeNode> childNodes) {
        m_childNodes = childNodes;
    }

    private static final String FEEDBACK_TREE_NODE_ALLOW_FREE_TEXT_KEY = "allowFreeText";
    private boolean m_allowFreeText;

    /**
     * Reads the field stored under the "allowFreeText" key, whatever the accessor's name.
     */
    public boolean getAllowUserText() {
        return m_allowFreeText;
    }

    public void setAllowUserText(boolean value) {
        m_allowFreeText = value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Bundle bundle =  new Bundle(4);
        bundle.putString(FEEDBACK_TREE_NODE_ID_KEY, m_id);
        bundle.putString(FEEDBACK_TREE_NODE_PROMPT_KEY, m_prompt);
        bundle.putParcelableArrayList(FEEDBACK_TREE_NODE_CHILD_NODES_KEY, m_childNodes);
        bundle.putBoolean(FEEDBACK_TREE_NODE_ALLOW_FREE_TEXT_KEY, m_allowFreeText);
        dest.writeBundle(bundle);
    }

    private FeedbackTreeNode(Parcel in) {
        // Passing this class's loader lets the Bundle rebuild child nodes of this type during
        // unmarshalling.
        Bundle bundle = in.readBundle(FeedbackTreeNode.class.getClassLoader());

        // Missing strings fall back to empty, matching the field defaults; a missing flag reads as
        // false.
        m_id = bundle.getString(FEEDBACK_TREE_NODE_ID_KEY, "");
        m_prompt = bundle.getString(FEEDBACK_TREE_NODE_PROMPT_KEY, "");
        m_childNodes = bundle.getParcelableArrayList(FEEDBACK_TREE_NODE_CHILD_NODES_KEY);
        m_allowFreeText = bundle.getBoolean(FEEDBACK_TREE_NODE_ALLOW_FREE_TEXT_KEY);
    }

    /**
     * Android calls this to rebuild nodes, including each one nested in a child list.
     */
    public static final Parcelable.Creator<FeedbackTreeNode> CREATOR = new Parcelable.Creator<FeedbackTreeNode>() {

        public FeedbackTreeNode createFromParcel(Parcel in) { return new FeedbackTreeNode(in);
        }

        public FeedbackTreeNode[] newArray(int size) {
            return new FeedbackTreeNode[size];
        }
    };
}
