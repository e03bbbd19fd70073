package crc.apikit;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Items found along a geometry (a route): a subclass POSTs the GeoJSON filter on m_executorService
 * and replaces m_models with the answer. Its one listener is told on that executor's thread.
 */
public abstract class GeometryCollection<T>
{
    public interface GeometryCollectionListener
    {
        void onFetchComplete(GeometryCollection collection);

        void onFetchFailed(GeometryCollection collection, String reason);
    }

    protected ArrayList<T> m_models = new ArrayList<>();
    protected ExecutorService m_executorService = Executors.newSingleThreadExecutor();
    private volatile GeometryCollectionListener m_listener;

    public GeometryCollection() { }

    public List<T> getAllModels()
    {
        return m_models;
    }

    /**
     * Drops the models of the previous geometry.
     */
    public void reset()
    {
        m_models = new ArrayList<>();
    }

    /**
     * Replaces any listener set before.
     */
    public void setListener(GeometryCollectionListener listener)
    {
        m_listener = listener;
    }

    /**
     * Clears the listener if it is the one given.
     */
    public void removeListener(GeometryCollectionListener listener)
    {
        if (m_listener == listener)
        {
            m_listener = null;
        }
    }

    protected void notifyListenersOfUpdate()
    {
        GeometryCollectionListener listener = m_listener;
        if (listener != null)
        {
            listener.onFetchComplete(this);
        }
    }

    protected void notifyListenersOfError(String reason)
    {
        GeometryCollectionListener listener = m_listener;
        if (listener != null)
        {
            listener.onFetchFailed(this, reason);
        }
    }
}
