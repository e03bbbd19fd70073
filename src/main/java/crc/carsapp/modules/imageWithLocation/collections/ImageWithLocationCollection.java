/*
 * Merges several location-filterable image collections into one sorted list and applies map-bounds
 * filtering across all of them. Each addCollection call appends a source and rebuilds the merged
 * list from every source in order. The merged list therefore reflects each source's models as they
 * were at the last add. Bounds filtering asks each source for its own filtered copy and feeds the
 * results into a new instance. This class never fetches data itself.
 */
package crc.carsapp.modules.imageWithLocation.collections;

import android.content.Context;

import com.google.android.gms.maps.model.LatLngBounds;

import crc.apikit.ApiResponseWrapper;
import crc.apikit.CollectionUpdateData;
import crc.apikit.CrcLogger;
import crc.apikit.ModelCollection;
import crc.carsapp.modules.imageWithLocation.models.ImageWithLocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A collection of ImageWithLocation items derived from one or more CollectionWithLocationFilter objects.
 */
public class ImageWithLocationCollection extends ModelCollection<ImageWithLocation>
{
    private static final String LOG_TAG = "ImageWithLocationCollection";

    /**
     * Sources in the order they were added; the merged list is rebuilt from all of them, not just
     * the newest.
     */
    private final ArrayList<CollectionWithLocationFilter> m_collections = new ArrayList<>(2);
    /**
     * Null until the first addCollection, which getAllModels treats as an empty list.
     */
    private ArrayList<ImageWithLocation> m_combinedCollection;

    public void addCollection(CollectionWithLocationFilter collection)
    {
        m_collections.add(collection);

        // Remake the full collection list
        m_combinedCollection = new ArrayList<>();
        for (CollectionWithLocationFilter collectionRaw : m_collections)
        {
            m_combinedCollection.addAll(collectionRaw.getAllModels());
        }
        try
        {
            // Collections.sort uses the items' natural ordering. It can throw
            // IllegalArgumentException when that ordering is inconsistent; the exception is logged
            // and not rethrown, so the merged items are still kept.
            Collections.sort(m_combinedCollection);
        }
        catch (IllegalArgumentException e)
        {
            CrcLogger.LOG_WARNING(LOG_TAG, e.getMessage());
        }
    }

    @Override
    public List<ImageWithLocation> getAllModels()
    {
        if (m_combinedCollection != null)
        {
            // Returns a copy, so callers can change the returned list without touching the merged
            // list.
            return new ArrayList<>(m_combinedCollection);
        }
        else
        {
            return new ArrayList<>(0);
        }
    }

    /**
     * First the function filters the collections for elements in a viewed map area, then it adds all those filtered collections to a new imageWithLocationCollection.
     *
     * @param bounds The lat long bounds to filter the collection
     * @return a filtered collection
     */
    public ImageWithLocationCollection filterCollectionToBounds(LatLngBounds bounds)
    {
        ImageWithLocationCollection filteredConvertedCollection = new ImageWithLocationCollection();
        for (CollectionWithLocationFilter collection : m_collections)
        {
            CollectionWithLocationFilter filteredCollection = collection.filterCollectionToBounds(bounds);
            // Each add rebuilds and re-sorts the new instance's merged list, so the result is
            // sorted across all filtered sources together.
            filteredConvertedCollection.addCollection(filteredCollection);
        }
        return filteredConvertedCollection;
    }

    @Override
    public String getURL (Context context)
    {
        // The merged list comes only from addCollection. The network hooks inherited from
        // ModelCollection just log an error, and getURL and processJSONResponse return null.
        CrcLogger.LOG_ERROR ("ImageWithLocationCollection", "Don't expect this method to get called");
        return null;
    }

    @Override
    public void fetch(Context context)
    {
        CrcLogger.LOG_ERROR ("ImageWithLocationCollection", "Don't expect this method to get called");
    }

    @Override
    public void fetch(Context context, Map<String, String> headerDictionary)
    {
        CrcLogger.LOG_ERROR ("ImageWithLocationCollection", "Don't expect this method to get called");
    }

    @Override
    public CollectionUpdateData<ImageWithLocation> processJSONResponse(ApiResponseWrapper apiResponse)
    {
        CrcLogger.LOG_ERROR ("ImageWithLocationCollection", "Don't expect this method to get called");
        return null;
    }
}
