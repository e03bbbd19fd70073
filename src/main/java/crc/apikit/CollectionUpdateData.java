package crc.apikit;

import java.util.ArrayList;
import java.util.List;

/**
 * What one fetch of a ModelCollection changed: the new, updated and removed models. A null list is
 * kept as an empty one, so readers need no null checks.
 */
public class CollectionUpdateData<T>
{
    private List<T> m_newModels;
    private List<T> m_updatedModels;
    private List<T> m_removedModels;

    public CollectionUpdateData()
    {
        this(null, null, null);
    }

    public CollectionUpdateData(List<T> newModels, List<T> updatedModels, List<T> removedModels)
    {
        m_newModels = orEmpty(newModels);
        m_updatedModels = orEmpty(updatedModels);
        m_removedModels = orEmpty(removedModels);
    }

    private static <T> List<T> orEmpty(List<T> models)
    {
        return models != null ? models : new ArrayList<T>(0);
    }

    public List<T> getNewModels()
    {
        return m_newModels;
    }

    public List<T> getUpdatedModels()
    {
        return m_updatedModels;
    }

    public List<T> getRemovedModels()
    {
        return m_removedModels;
    }

    public void setRemovedModels(List<T> removedModels)
    {
        m_removedModels = orEmpty(removedModels);
    }

    /**
     * The number of models in the three lists together.
     */
    public int getChangedCount()
    {
        return m_newModels.size() + m_updatedModels.size() + m_removedModels.size();
    }
}
