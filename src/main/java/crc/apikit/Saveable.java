package crc.apikit;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * A Fetchable the app also sends: save writes this object as JSON (with NetworkingHelper's mapper)
 * and POSTs it to getURL, or PUTs it when it is not new, on a worker thread. The listeners and the
 * save listener hear of it on the calling thread's looper (the main looper when it has none),
 * whether or not the request succeeded.
 */
public abstract class Saveable extends Fetchable
{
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
                final ApiResponseWrapper<?> response = NetworkingHelper.jsonRequest(method, url, Saveable.this, Saveable.this.getClass());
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
