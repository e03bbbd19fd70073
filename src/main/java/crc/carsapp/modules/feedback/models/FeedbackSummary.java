/*
 * Fetches and totals the feedback summary for one situation. The same class serves as the
 * container and as each element. processJSONResponse stores the returned list of summaries and
 * sums their counts into this instance's count. isFetched turns true once a list is stored, and
 * getJSONStringRepresentation re-serializes that list as raw JSON.
 */
package crc.carsapp.modules.feedback.models;

import android.content.Context;
import android.net.Uri;

import com.fasterxml.jackson.annotation.JsonIgnore;

import crc.apikit.ApiResponseWrapper;
import crc.apikit.CrcLogger;
import crc.apikit.Fetchable;
import crc.apikit.NetworkingHelper;
import crc.carsapp.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

public class FeedbackSummary extends Fetchable {

    private static final String LOG_TAG = "FeedbackSummary";

    public FeedbackSummary() {
    }

    public FeedbackSummary(String situationId) {
        this.m_situationId = situationId;
    }

    private String m_responseId = "";

    public String getResponseId() {
        return m_responseId;
    }

    public void setResponseId(String responseId) {
        m_responseId = responseId;
    }

    private String m_situationId = "";

    public String getSituationId() {
        return m_situationId;
    }

    public void setSituationId(String situationId) {
        m_situationId = situationId;
    }

    private int m_count;

    public int getCount() {
        return m_count;
    }

    public void setCount(int count) {
        m_count = count;
    }

    public String getJSONStringRepresentation() {
        // Yields an empty string, not "[]", when nothing has been fetched or serialization fails.
        if (m_responseSummaries == null) {
            return "";
        }

        try {
            return NetworkingHelper.mapper.writeValueAsString(m_responseSummaries);
        } catch (IOException e) {
            return "";
        }

    }

    /**
     * Null until a list has been parsed; isFetched reports whether it is set.
     */
    private ArrayList<FeedbackSummary> m_responseSummaries;

    @JsonIgnore
    public boolean isFetched() {
        return m_responseSummaries != null;
    }

    @JsonIgnore
    @Override
    public String getURL(Context context) {
        return context.getString(R.string.eventfeedback_api_base) + "/eventReports/"
                + Uri.encode(m_situationId) + "/feedbackSummary";
    }

    @Override
    public void fetch(Context context) {
        fetch(context, FeedbackSummary.class, null, null);
    }

    @Override
    public void fetch(Context context, Map<String, String> queryParameters) {
        fetch(context, FeedbackSummary.class, queryParameters, null);
    }

    @Override
    public Object processJSONResponse(ApiResponseWrapper response) {
        ArrayList<FeedbackSummary> responseSummaries;

        try {
            // The cast checks only that the result is an ArrayList; element types are not checked
            // until they are read in the loop below.
            responseSummaries = (ArrayList<FeedbackSummary>) response.getObjectArray();
        } catch (ClassCastException e) {
            responseSummaries = null;
            CrcLogger.LOG_ERROR(LOG_TAG, "Unable to cast response to list of " + LOG_TAG + " instances");
        }

        m_responseSummaries = responseSummaries;

        if (responseSummaries != null) {
            // The count is reset before summing, so a refetch does not add to the old total;
            // elements with counts 3 and 5 give 8. If the cast fails, the list becomes null but
            // the old count stays.
            m_count = 0;
            for (int i=0; i < m_responseSummaries.size(); i++) {
                FeedbackSummary summary = m_responseSummaries.get(i);
                m_count += summary.getCount();
            }

        }
        return null;
    }
}
