/*
 * Holds the tree of feedback prompt nodes for one situation, fetched from that situation's
 * feedbackTree endpoint and passable between Android components as a Parcelable.
 * processJSONResponse copies the id and node list from the parsed instance into this object, so
 * callers keep the instance they fetched. Parcelling puts both fields in a Bundle and relies on
 * FeedbackTreeNode to write each node and its subtree.
 */
package crc.carsapp.modules.feedback.models;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import crc.apikit.ApiResponseWrapper;
import crc.apikit.Fetchable;
import crc.carsapp.R;

import java.util.ArrayList;
import java.util.Map;

public class FeedbackTree extends Fetchable implements Parcelable {

    public FeedbackTree() {
    }

    private static final String FEEDBACK_TREE_ID_KEY = "id";
    private String m_id = "";

    public String getId() {
        return m_id;
    }

    public void setId(String id) {
        m_id = id;
    }

    private static final String FEEDBACK_TREE_NODES_KEY = "nodes";
    /**
     * Starts empty rather than null, but setNodes can store null, and a null list stays null
     * through a parcel round trip.
     */
    private ArrayList<FeedbackTreeNode> m_nodes = new ArrayList<>(0);

    public ArrayList<FeedbackTreeNode> getNodes() {
        return m_nodes;
    }

    public void setNodes(ArrayList<FeedbackTreeNode> nodes) {
        m_nodes = nodes;
    }

    public FeedbackTree(String id) {
        m_id = id;
    }

    @Override
    public String getURL(Context context) {
        return context.getString(R.string.eventfeedback_api_base) + "/eventReports/"
                + Uri.encode(m_id) + "/feedbackTree";
    }

    @Override
    public void fetch(Context context) {
        fetch(context, FeedbackTree.class, null, null);
    }

    @Override
    public void fetch(Context context, Map<String, String> queryParameters) {
        fetch(context, FeedbackTree.class, queryParameters, null);
    }

    @Override
    public Object processJSONResponse(ApiResponseWrapper response) {

        Object instance = response.getFirstInstance();

        // A missing or differently typed instance leaves the current id and nodes unchanged.
        if (instance == null || !(instance instanceof FeedbackTree)) {
            return null;
        }

        m_id = ((FeedbackTree) instance).getId();
        // The list is shared with the parsed instance, not copied.
        m_nodes = ((FeedbackTree) instance).getNodes();

        return null;
    }

    private FeedbackTree(Parcel in) {
        // The class loader lets the Bundle rebuild the FeedbackTreeNode elements it holds.
        Bundle bundle = in.readBundle(FeedbackTree.class.getClassLoader());

        // An id missing from the bundle falls back to an empty string.
        m_id = bundle.getString(FEEDBACK_TREE_ID_KEY, "");
        m_nodes = bundle.getParcelableArrayList(FEEDBACK_TREE_NODES_KEY);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Bundle bundle =  new Bundle(2);
        bundle.putString(FEEDBACK_TREE_ID_KEY, m_id);
        bundle.putParcelableArrayList(FEEDBACK_TREE_NODES_KEY, m_nodes);
        dest.writeBundle(bundle);
    }

    public static final Parcelable.Creator<FeedbackTree> CREATOR = new Parcelable.Creator<FeedbackTree>() {

        public FeedbackTree createFromParcel(Parcel in) { return new FeedbackTree(in);
        }

        public FeedbackTree[] newArray(int size) {
            return new FeedbackTree[size];
        }
    };
}
