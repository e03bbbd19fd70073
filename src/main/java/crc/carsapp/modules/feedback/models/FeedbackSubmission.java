/*
 * Builds one feedback submission for a situation and sends it to the event-feedback service. The
 * situation id, chosen response id and optional free text are set before save. Whether an audio
 * file path is set picks the request path: without one, save uses the inherited Saveable logic
 * against the plain feedback URL. With one, the file is posted on a worker thread and the result
 * comes back to the caller's thread through a Handler.
 */
package crc.carsapp.modules.feedback.models;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.fasterxml.jackson.annotation.JsonIgnore;

import crc.apikit.ApiResponseWrapper;
import crc.apikit.NetworkingHelper;
import crc.apikit.Saveable;
import crc.carsapp.R;

import java.io.File;
import java.util.Map;

public class FeedbackSubmission extends Saveable {

    public FeedbackSubmission() {
    }

    public FeedbackSubmission(String situationId) {
        this.m_situationId = situationId;
    }

    private static final String FEEDBACK_SUBMISSION_SITUATION_ID_KEY = "situationId";
    private String m_situationId = "";

    private static final String FEEDBACK_SUBMISSION_FEEDBACK_NODE_ID_KEY = "responseId";
    private String m_responseId = "";

    public String getResponseId() {
        return this.m_responseId;
    }

    public void setResponseId(String value) {
        this.m_responseId = value;
    }

    private static final String FEEDBACK_SUBMISSION_USER_TEXT_KEY = "userFreeText";
    private String m_userFreeText;

    public String getUserFreeText() {
        return this.m_userFreeText;
    }

    public void setUserFreeText(String value) {
        this.m_userFreeText = value;
    }

    /**
     * Null unless setAudioFilePath is called; once set, it switches both getURL and save to the
     * audio-upload path.
     */
    private String m_audioFilePath;
    private static final String FEEDBACK_SUBMISSION_AUDIO_FILE_PATH_KEY = "audioFilePath";

    @JsonIgnore
    public void setAudioFilePath(String value) {
        m_audioFilePath = value;
    }

    @JsonIgnore
    @Override
    public String getURL(Context context) {
        // The situation id is URI-encoded, so an id such as "a b" becomes "a%20b" in the path.
        String situationURLWithId = context.getString(R.string.eventfeedback_api_base)
                + "/eventReports/" + Uri.encode(m_situationId) + "/feedback";

        if (m_audioFilePath == null) {
            return situationURLWithId;
        }

        // For audio uploads the request body is the file, so the response id goes in the query
        // string, e.g. "r/1" becomes "?responseId=r%2F1".
        return situationURLWithId + "?responseId=" + Uri.encode(m_responseId);
    }

    @Override
    public void fetch(Context context) {
        fetch(context, FeedbackSubmission.class, null, null);
    }

    @Override
    public void fetch(Context context, Map<String, String> queryParameters) {
        fetch(context, FeedbackSubmission.class, queryParameters, null);
    }

    @Override
    public Object processJSONResponse(ApiResponseWrapper response) {
        // Returns null and stores nothing, so a submission keeps no state from the server's reply.
        return null;
    }

    @Override
    public void save(Context context, SaveableListener listener) {
        if (m_audioFilePath == null) {
            super.save(context, listener);
        } else {
            saveAudio(context, listener);
        }
    }

    private void saveAudio(Context context, final SaveableListener listener) {
        final String requestString = getURL(context);
        if (requestString == null) {
            return;
        }
        // Bound to the calling thread's Looper, so an audio save must start on a thread that has
        // one; both callbacks below run there.
        final Handler handler = new Handler();

        new Thread(new Runnable() {
            @Override
            public void run() {
                final File file = new File(m_audioFilePath);

                // Handoff api call to worker thread
                final ApiResponseWrapper response = NetworkingHelper.postFileRequest(requestString, "audio/mp4", file, FeedbackSubmission.class);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Generic update listeners are told before the per-call save listener,
                        // which may be null.
                        FeedbackSubmission.this.notifyListenersOfUpdate();

                        if (listener != null) {
                            listener.onSave(FeedbackSubmission.this, response);
                        }
                    }
                });
                // Runs on the worker thread right after the callback is posted, whatever the
                // response, so the file may be gone before the listener runs.
                file.delete();
            }
        }).start();
    }

    @Override
    @JsonIgnore
    public boolean isNew() {
        return true;
    }
}
