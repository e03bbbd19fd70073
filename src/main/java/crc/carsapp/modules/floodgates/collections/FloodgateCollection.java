package crc.carsapp.modules.floodgates.collections;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import crc.apikit.ApiResponseWrapper;
import crc.apikit.CollectionUpdateData;
import crc.apikit.CrcLogger;
import crc.apikit.ModelCollection;
import crc.carsapp.R;
import crc.carsapp.modules.floodgates.models.FloodgateItem;

import java.util.ArrayList;
import java.util.Map;

/**
 * Subclass of ModelCollection to fetch the most recent floodgate ticker
 * info from the server
 */
public class FloodgateCollection extends ModelCollection<FloodgateItem> implements Parcelable {

    /** Identifier for logging */
    private static final String LOG_TAG = "FloodgateCollection";

    /** Key for creating and reading from parcelables */
    private static final String FLOODGATE_ITEMS_KEY = "floodgateItems";

    /**
     * Create a collection instance from parcelable
     * @param in - Parcel we're using to store our array data
     */
    private FloodgateCollection(Parcel in) {
        // The item class loader is needed so the bundle can rebuild FloodgateItem instances; the
        // bundle must match the single-key layout written by writeToParcel.
        Bundle floodgatesBundle = in.readBundle(FloodgateItem.class.getClassLoader());
        m_models = floodgatesBundle.getParcelableArrayList(FLOODGATE_ITEMS_KEY);
    }

    /**
     * Create an empty collection
     */
    public FloodgateCollection() {
    }

    /**
     * Build the URL of the statewide floodgates endpoint
     *
     * @param context application context
     *
     * @return The complete URL
     */
    @Override
    public String getURL(Context context) {
        // The resource holds only the base, so it should not end with a slash or the path gets a
        // double one.
        return context.getString(R.string.tgfloodgates_api_base) + "/floodgates/statewide";
    }

    /**
     * Use ApiKit's fetch method to fetch this collection's data from the server
     * @param context - Context to run the command.
     */
    @Override
    public void fetch(Context context) {
        // No parameters and no extra argument are passed, so this is the same request as the
        // params overload with a null map.
        super.fetch(context,
                    FloodgateItem.class,
                    null,
                    null);
    }

    /**
     * Use ApiKit's fetch method to fetch this collection's data from the server
     * @param context - Context to run the command.
     * @param params - Request parameters
     */
    @Override
    public void fetch(Context context, Map<String, String> params) {
        super.fetch(context,
                FloodgateItem.class,
                params,
                null);
    }

    /**
     * Convenience method to handle JSON response from the server
     *
     * @param response API Response received from the server
     *
     * @return CollectionUpdateData to inform callbacks what the new collection data is
     */
    @Override
    @SuppressWarnings("unchecked")
    public CollectionUpdateData<FloodgateItem> processJSONResponse(ApiResponseWrapper response) {
        CollectionUpdateData<FloodgateItem> result = null;

        // A failed request returns null with m_models left untouched, so callers must treat null
        // as no change.
        if (response.wasRequestSuccessful()) {
            ArrayList<FloodgateItem> floodgates = null;

            try {
                // The cast is unchecked for the element type; only a non-list result throws here,
                // while wrong element types would surface later on access.
                floodgates = (ArrayList<FloodgateItem>) response.getObjectArray();
            }
            catch (ClassCastException ex) {
                CrcLogger.LOG_ERROR(LOG_TAG, "Unable to cast response to list of FloodgateItem instances");
            }

            if (floodgates != null) {
                // The previous list is kept so the update data can report both the new models and
                // the ones they replaced.
                ArrayList<FloodgateItem> oldModels = m_models;
                m_models = floodgates;
                // The middle argument is null, so the update carries new and old lists only.
                result = new CollectionUpdateData<FloodgateItem>(m_models, null, oldModels);
            }
            else {
                // A null list leaves the old models in place and the method still returns null.
                CrcLogger.LOG_ERROR(LOG_TAG, "No floodgate items in our response from server");
            }
        }

        return result;
    }

    /**
     * Parcelable interface methods
     */

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Capacity 1 matches the single list stored; the item order in the list is preserved
        // through the parcel.
        Bundle floodgatesBundle = new Bundle(1);
        floodgatesBundle.putParcelableArrayList(FLOODGATE_ITEMS_KEY, m_models);
        parcel.writeBundle(floodgatesBundle);
    }

    public static final Parcelable.Creator<FloodgateCollection> CREATOR = new Parcelable.Creator<FloodgateCollection>() {

        @Override
        public FloodgateCollection createFromParcel(Parcel in) {
            return new FloodgateCollection(in);
        }

        @Override
        public FloodgateCollection[] newArray(int size) {
            return new FloodgateCollection[size];
        }
    };
}
