/*
 * Fetches the feedback-summary-formats configuration object and keeps it as a JSON string.
 * processJSONResponse serializes the first returned instance. getJSONStringRepresentation returns
 * that string, or "{}" while none is held.
 */
package crc.carsapp.modules.feedback.models;

import android.content.Context;

import com.fasterxml.jackson.databind.node.ObjectNode;

import crc.apikit.ApiResponseWrapper;
import crc.apikit.CrcLogger;
import crc.apikit.Fetchable;
import crc.apikit.NetworkingHelper;
import crc.carsapp.R;

import java.io.IOException;
import java.util.Map;

public class FeedbackSummaryFormatsConfig extends Fetchable{

    private static final String LOG_TAG = "FeedbackSummaryFormatsConfig";

    public FeedbackSummaryFormatsConfig() {
    }

    private String m_config;

    public String getJSONStringRepresentation() {
        if (m_config == null) {
            return "{}";
        }

        return m_config;
    }

    public boolean isFetched() {
        return m_config != null;
    }

    @Override
    public String getURL(Context context) {
        return context.getString(R.string.eventfeedback_api_base) + "/config/feedbackSummaryFormats";
    }

    @Override
    public void fetch(Context context) {
        // Without query parameters the response is requested as a plain Object, while the overload
        // below asks for an ObjectNode.
        fetch(context, Object.class, null, null);
    }

    @Override
    public void fetch(Context context, Map<String, String> queryParameters) {
        fetch(context, ObjectNode.class, queryParameters, null);
    }

    @Override
    public Object processJSONResponse(ApiResponseWrapper response) {
        if (response.wasRequestSuccessful()) {
            Object summaryFormats = response.getFirstInstance();

            if (summaryFormats == null) {
                // A successful response with no instance clears the config, so isFetched turns
                // false.
                m_config = null;
            } else {
                try {
                    m_config = NetworkingHelper.mapper.writeValueAsString(summaryFormats);
                } catch (IOException e) {
                    // On a serialization failure m_config keeps whatever value it held before.
                    CrcLogger.LOG_ERROR(LOG_TAG, "Unexpected IO Exception. Unable to construct feedback summary format from config.");
                }
            }
        } else {
            m_config = null;
            CrcLogger.LOG_ERROR(LOG_TAG, "Unable to cast response to JSON object");
        }
        return null;
    }
}
