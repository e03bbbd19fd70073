/*
 * Base for collections whose fetches run one at a time on a single background thread and whose
 * results come back through a Handler. fetch starts a subclass-supplied runnable when idle. While
 * a fetch is in flight, it only keeps the latest params. Once a result message arrives,
 * MainThreadHandler either starts that pending fetch or clears m_isFetching. Update messages carry
 * add, update and remove lists in a Bundle, which become CollectionUpdateData for listeners.
 */
package crc.eventreportskit.collections;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.fasterxml.jackson.databind.node.ObjectNode;

import crc.apikit.ApiResponseWrapper;
import crc.apikit.CollectionUpdateData;
import crc.apikit.CrcLogger;
import crc.apikit.ModelCollection;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class SerialUpdateModelCollection<T> extends ModelCollection<T> {
    private static final String LOG_TAG = "SerialUpdateModelCollection";

    protected final Object m_lock = new Object();
    /**
     * A single-thread executor, so background runnables never overlap.
     */
    protected final ExecutorService m_executorService = Executors.newSingleThreadExecutor();
    protected String m_urlString;
    protected ObjectNode m_fetchParams;
    protected boolean m_isFetching;
    protected Handler m_mainThreadHandler;

    /**
     * Leaves m_urlString and m_mainThreadHandler null.
     */
    SerialUpdateModelCollection() {}

    public SerialUpdateModelCollection(Context context) {
        super();
        m_urlString = getURL(context);
        // The no-argument Handler constructor binds to the Looper of the constructing thread, so
        // results are handled on whichever thread builds the collection.
        m_mainThreadHandler = new MainThreadHandler();
    }

    protected SerialUpdateModelCollection(String urlString) {
        super();
        m_urlString = urlString;
        m_mainThreadHandler = new MainThreadHandler();
    }

    @Override
    public List<T> getAllModels() {
        return m_models;
    }

    @Override
    public void reset() {
        List<T> removeList;
        synchronized (m_lock) {
            // The models are copied under the lock before clearing, so listeners still receive the
            // full removed list after m_models is emptied.
            removeList = new ArrayList<>(m_models);
            m_models.clear();
        }

        CollectionUpdateData<T> collectionUpdateData = new CollectionUpdateData<T>();
        collectionUpdateData.setRemovedModels(removeList);
        notifyListenersOfUpdate(collectionUpdateData);
    }

    @Override
    public void fetch(Context context) {
        CrcLogger.LOG_ERROR(LOG_TAG, "This class does not implement the fetch method!");
    }

    @Override
    public void fetch(Context context, Map<String, String> params) {
        CrcLogger.LOG_ERROR(LOG_TAG, "This class does not implement the fetch method!");
    }

    @Override
    public CollectionUpdateData<T> processJSONResponse(ApiResponseWrapper apiResponseWrapper) {
        return null;
    }

    public void fetch(ObjectNode params) {
        // Pending requests are coalesced. For example, if fetch(B) and then fetch(C) are called
        // while A runs, m_fetchParams ends up as C. C runs after A's result is handled, and B is
        // never sent.
        if (m_isFetching) {
            m_fetchParams = params;
        }
        else {
            m_isFetching = true;
            Runnable runnable = getNewBackgroundRunnable(params);
            m_executorService.execute(runnable);
        }
    }

    protected abstract Runnable getNewBackgroundRunnable(ObjectNode paramMap);

    /*
     * Inner class for handling the main thread stuff.
     */
    private class MainThreadHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            // A what of -1 marks an error; any other value is treated as an update.
            if (message.what != -1) {
                Bundle bundle = message.getData();
                ArrayList addModels = bundle.getParcelableArrayList("add");
                ArrayList updateModels = bundle.getParcelableArrayList("update");
                ArrayList removedModels = bundle.getParcelableArrayList("remove");

                CollectionUpdateData<T> updateData = new CollectionUpdateData<T>(addModels, updateModels, removedModels);

                notifyListenersOfUpdate(updateData);
            }
            else {
                notifyListenersOfError(message.what);
            }

            // m_isFetching stays true while a pending fetch is chained, and only a handled message
            // clears it. If a runnable never sends a message, later fetches only overwrite
            // m_fetchParams.
            if (m_fetchParams != null) {
                m_executorService.execute(getNewBackgroundRunnable(m_fetchParams));
                m_fetchParams = null;
            }
            else {
                m_isFetching = false;
            }
        }
    }
}
