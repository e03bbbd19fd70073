package crc.carsapp.modules.imageWithLocation.collections;

import com.google.android.gms.maps.model.LatLngBounds;

import crc.apikit.ModelCollection;
import crc.carsapp.modules.imageWithLocation.models.ImageWithLocation;

/**
 *
 * @param <T> model object that extends ImageWithLocation
 */
public abstract class CollectionWithLocationFilter<T extends ImageWithLocation> extends ModelCollection<T>
{

    /**
     * @param filter CollectionFilter object the tells the collection which models to include or exclude
     * @return a CollectionWithLocationFilter that has been filtered based on location.
     */
    public abstract CollectionWithLocationFilter filterCollection(CollectionFilter filter);

    /**
     * @param bounds of the MapView that the user is looking at.
     * @return a CollectionWithLocationFilter that has been filtered based on the LatLngBounds of the map that the user is looking at.
     */
    public abstract CollectionWithLocationFilter filterCollectionToBounds(LatLngBounds bounds);

    /**
     * @param id of the model you are looking for.
     * @return the model with the specified id, or null if it wasn't found.
     */
    public abstract ImageWithLocation findItemById(String id);

    /**
     * @return whether or not this collection contains any items.
     */
    public abstract boolean hasItems();
}
