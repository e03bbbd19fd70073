package crc.apikit;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.nio.charset.StandardCharsets;

/**
 * A Fetchable the app also sends: save writes this object as JSON (with NetworkingHelper's mapper)
 * and POSTs it to getURL, or PUTs it when it is not new, on a worker thread. The listeners and the
 * save listener hear of it on the calling thread's looper (the main looper when it has none),
 * whether or not the request succeeded.
 */
public abstract class Saveable extends Fetchable
{
    private static final String LOG_TAG = "Saveable";
    private static final String JSON_CONTENT_TYPE = "application/json; charset=utf-8";

    public interface SaveableListener
    {
        void onSave(Saveable saveable, ApiResponseWrapper response);
    }

    public Saveable() { }

    /**
     * True while the object has not been stored yet.
     */
    @JsonIgnore
    public boolean isNew()
    {
        return true;
    }

    public void save(Context context, final SaveableListener listener)
    {
        final String url = getURL(context);
        final String method = isNew() ? "POST" : "PUT";
        Looper looper = Looper.myLooper();
        final Handler handler = new Handler(looper != null ? looper : Looper.getMainLooper());
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                ApiResponseWrapper<?> result;
                try
                {
                    byte[] body = NetworkingHelper.mapper.writeValueAsString(Saveable.this).getBytes(StandardCharsets.UTF_8);
                    result = NetworkingHelper.jsonRequest(method, url, body, JSON_CONTENT_TYPE, null, Saveable.this.getClass());
                }
                catch (JsonProcessingException e)
                {
                    CrcLogger.LOG_ERROR(LOG_TAG, "Unable to write " + Saveable.this.getClass().getSimpleName() + " as JSON: " + e);
                    result = ApiResponseWrapper.failure(ApiError.UNEXPECTED_RESPONSE_CODE, e.getMessage());
                }
                final ApiResponseWrapper<?> response = result;
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        notifyListenersOfUpdate();
                        if (listener != null)
                        {
                            listener.onSave(Saveable.this, response);
                        }
                    }
                });
            }
        }, "save " + getClass().getSimpleName()).start();
    }
}
