package crc.eventreportskit.models.json;

import java.util.ArrayList;

/**
 * The answer to a map update (POST eventMapFeatures/updateMap). JSON: {"add": [TGEventMapFeature]
 * (features whose key the app did not send), "updates": [TGEventMapFeature] (features whose id the
 * app holds under an old key), "removals": [id] (ids the app holds that are gone)}; each list may
 * be absent.
 */
public class TGEventMapFeatureCollection
{
    /**
     * Each list is null when its property is absent from the JSON, so callers must check for null
     * before iterating.
     */
    private ArrayList<TGEventMapFeature> m_add;
    private ArrayList<TGEventMapFeature> m_updates;
    private ArrayList<String> m_removals;

    public TGEventMapFeatureCollection() { }

    public ArrayList<TGEventMapFeature> getAdd()
    {
        return m_add;
    }

    public void setAdd(ArrayList<TGEventMapFeature> add)
    {
        m_add = add;
    }

    public ArrayList<TGEventMapFeature> getUpdates()
    {
        return m_updates;
    }

    public void setUpdates(ArrayList<TGEventMapFeature> updates)
    {
        m_updates = updates;
    }

    public ArrayList<String> getRemovals()
    {
        return m_removals;
    }

    public void setRemovals(ArrayList<String> removals)
    {
        m_removals = removals;
    }
}
