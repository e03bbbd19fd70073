package crc.apikit;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Something the app loads from a service. fetch(context, class, params, headers) GETs
 * getURL(context) plus the URL-encoded params on a worker thread, hands the answer to
 * processJSONResponse on that thread, and then tells the listeners on the main looper:
 * onFetchableUpdate(this, result), or onFetchableFailure(this, code) when the request failed (the
 * HTTP status, or -1 with no answer) or the result is an ApiError (its code).
 *
 * Subclasses are also read and written by Jackson, so the getters here are ignored, and nothing
 * here needs a Looper until a fetch is made.
 */
public abstract class Fetchable
{
    private static final String LOG_TAG = "Fetchable";

    public interface FetchableListener
    {
        void onFetchableUpdate(Fetchable fetchable, Object data);

        void onFetchableFailure(Fetchable fetchable, int errorCode);
    }

    /**
     * Copied on write: listeners add and remove themselves from inside the callbacks.
     */
    private final CopyOnWriteArrayList<FetchableListener> m_listeners = new CopyOnWriteArrayList<>();

    public Fetchable() { }

    public abstract String getURL(Context context);

    public abstract void fetch(Context context);

    public abstract void fetch(Context context, Map<String, String> params);

    /**
     * Called on the worker thread with the answer; its result reaches the listeners.
     */
    public abstract Object processJSONResponse(ApiResponseWrapper response);

    /**
     * @param cls the class each JSON object of the answer is read into
     * @param params added to the URL as its query, or null
     * @param headers sent as request headers, or null
     */
    protected void fetch(Context context, final Class<?> cls, Map<String, String> params, final Map<String, String> headers)
    {
        final String url = buildURL(getURL(context), params);
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                ApiResponseWrapper<?> response = NetworkingHelper.jsonRequest("GET", url, null, null, headers, cls);
                Object result;
                try
                {
                    result = processJSONResponse(response);
                }
                catch (RuntimeException e)
                {
                    CrcLogger.LOG_ERROR(LOG_TAG, "Unable to process the answer from " + url + ": " + e);
                    result = new ApiError(ApiError.UNEXPECTED_RESPONSE_CODE, e.toString());
                }
                final boolean failed = !response.wasRequestSuccessful() || result instanceof ApiError;
                final int errorCode = !response.wasRequestSuccessful() ? response.getError().getErrorCode()
                        : result instanceof ApiError ? ((ApiError) result).getErrorCode() : 0;
                final Object data = result;
                mainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (failed)
                        {
                            notifyListenersOfError(errorCode);
                        }
                        else
                        {
                            notifyListenersOfUpdate(data);
                        }
                    }
                });
            }
        }, "fetch " + getClass().getSimpleName()).start();
    }

    static String buildURL(String url, Map<String, String> params)
    {
        if (params == null || params.isEmpty())
        {
            return url;
        }
        StringBuilder builder = new StringBuilder(url).append(url.contains("?") ? '&' : '?');
        boolean first = true;
        for (Map.Entry<String, String> param : params.entrySet())
        {
            if (!first)
            {
                builder.append('&');
            }
            first = false;
            builder.append(Uri.encode(param.getKey())).append('=').append(Uri.encode(param.getValue() != null ? param.getValue() : ""));
        }
        return builder.toString();
    }

    /**
     * A listener already added is not added twice.
     */
    public void addListener(FetchableListener listener)
    {
        if (listener != null)
        {
            m_listeners.addIfAbsent(listener);
        }
    }

    public void removeListener(FetchableListener listener)
    {
        m_listeners.remove(listener);
    }

    public void removeAllListeners()
    {
        m_listeners.clear();
    }

    /**
     * The notify methods call the listeners at once, on the calling thread.
     */
    public void notifyListenersOfUpdate()
    {
        notifyListenersOfUpdate(null);
    }

    public void notifyListenersOfUpdate(Object data)
    {
        for (FetchableListener listener : m_listeners)
        {
            listener.onFetchableUpdate(this, data);
        }
    }

    public void notifyListenersOfError(int errorCode)
    {
        for (FetchableListener listener : m_listeners)
        {
            listener.onFetchableFailure(this, errorCode);
        }
    }
}
