package crc.apikit;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

/**
 * A Fetchable list of models. Each fetch's processJSONResponse replaces m_models and returns what
 * changed, which then reaches the listeners as the update data.
 */
public abstract class ModelCollection<T> extends Fetchable
{
    protected ArrayList<T> m_models = new ArrayList<>();

    public ModelCollection() { }

    @JsonIgnore
    public List<T> getAllModels()
    {
        return m_models;
    }

    /**
     * Keeps a copy of the given models.
     */
    public void setAllModels(List<T> models)
    {
        m_models = models != null ? new ArrayList<>(models) : new ArrayList<T>();
    }

    /**
     * Drops every model and tells the listeners, with the dropped models as removed.
     */
    public void reset()
    {
        List<T> removed = m_models != null ? m_models : new ArrayList<T>();
        setAllModels(new ArrayList<T>());
        CollectionUpdateData<T> updateData = new CollectionUpdateData<>();
        updateData.setRemovedModels(removed);
        notifyListenersOfUpdate(updateData);
    }

    @Override
    public abstract CollectionUpdateData<T> processJSONResponse(ApiResponseWrapper response);
}
