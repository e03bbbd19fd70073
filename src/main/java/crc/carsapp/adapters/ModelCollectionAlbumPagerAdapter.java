/*
 * Pager adapter over a ModelCollection, with one page per model. It subscribes to the collection's
 * fetch results on construction. It refreshes its pages only when an update reports changed
 * models, and logs a failed fetch without touching the pages. Subclasses supply the page
 * fragments.
 */
package crc.carsapp.adapters;

import androidx.fragment.app.FragmentManager;

import crc.apikit.CollectionUpdateData;
import crc.apikit.CrcLogger;
import crc.apikit.Fetchable;
import crc.apikit.ModelCollection;

public abstract class ModelCollectionAlbumPagerAdapter<T> extends AbstractAlbumPagerAdapter implements Fetchable.FetchableListener
{
    private static final String LOG_TAG = "ModelCollectionAlbumPagerAdapter";

    protected final ModelCollection<T> m_modelCollection;

    public ModelCollectionAlbumPagerAdapter(FragmentManager fragmentManager, final ModelCollection<T> modelCollection)
    {
        super(fragmentManager);

        m_modelCollection = modelCollection;
        // modelCollection must be non-null here, since the listener is added to it right away.
        m_modelCollection.addListener(this);
    }

    @Override
    public int getCount()
    {
        int count;
        if (m_modelCollection != null)
        {
            // The page count is recomputed from the collection's full model list on each call.
            count = m_modelCollection.getAllModels().size();
        }
        else
        {
            count = 0;
            CrcLogger.LOG_WARNING(LOG_TAG, "Null collection, returning 0");
        }

        return count;
    }

    // Implementation of Fetchable.FetchableListener
    @Override
    public void onFetchableUpdate(Fetchable fetchable, Object data)
    {
        CrcLogger.LOG_INFO(LOG_TAG, "Returned with data from fetchable update");

        // An update without data is ignored, and the pages are left as they are.
        if (data == null)
        {
            return;
        }

        // The payload is cast to CollectionUpdateData, so any other type would throw
        // ClassCastException here.
        CollectionUpdateData collectionUpdateData = (CollectionUpdateData)data;
        // A refresh happens only when at least one model changed. A zero count just logs.
        if (collectionUpdateData.getChangedCount() > 0)
        {
            CrcLogger.LOG_INFO(LOG_TAG, "There is updated data. Notifying that data set change to adapter");

            this.notifyDataSetChanged();
        }
        else
        {
            CrcLogger.LOG_INFO(LOG_TAG, "No updated data.");
        }
    }

    @Override
    public void onFetchableFailure(Fetchable fetchable, int errorCode)
    {
        // A failed fetch is only logged. Existing pages stay as they were, and there is no retry.
        CrcLogger.LOG_ERROR(LOG_TAG, "Fetch of model collection failed. Error code is " + errorCode);
    }
}
