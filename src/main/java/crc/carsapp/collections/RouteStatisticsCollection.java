package crc.carsapp.collections;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import crc.apikit.ApiResponseWrapper;
import crc.apikit.CollectionUpdateData;
import crc.apikit.CrcLogger;
import crc.apikit.ModelCollection;
import crc.carsapp.models.routes.RouteStatisticsModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Collection of RouteStatisticsModels. RouteStatisticsModel represents the statistics of a particular route.
 */
public abstract class RouteStatisticsCollection extends ModelCollection<RouteStatisticsModel> implements Parcelable
{
    /**
     * Tag passed to CrcLogger for errors from this collection.
     */
    private static final String LOG_TAG = "RouteStatisticsCollection";

    public RouteStatisticsCollection()
    {
    }

    /**
     * Reads the bundle written by writeToParcel; the key must match "routeStatisticsModels" there.
     */
    protected RouteStatisticsCollection(Parcel in)
    {
        Bundle itemsBundle = in.readBundle(this.getClass().getClassLoader());
        m_models = itemsBundle.getParcelableArrayList("routeStatisticsModels");
    }

    @Override
    public void fetch(Context context)
    {
        fetch(context, RouteStatisticsModel.class, null, null);
    }

    @Override
    public void fetch(Context context, Map<String, String> requestParams)
    {
        // If there are no parameters provided, create a new one
        if (null == requestParams)
        {
            // The map is created here because the fixed values below are always added; a caller's
            // map is changed in place.
            requestParams = new HashMap<>(2);
        }

        // Set the maximum start date offset
        requestParams.put("maxBeginDateOffset", "0");

        // Set the max road classification
        requestParams.put("maxRoadClassification", "2");


        fetch(context, RouteStatisticsModel.class, requestParams, null);
    }

    @Override
    public CollectionUpdateData<RouteStatisticsModel> processJSONResponse(ApiResponseWrapper response)
    {
        CollectionUpdateData<RouteStatisticsModel> updateData = null;

        boolean wasRequestSuccessful = response.wasRequestSuccessful();
        if (wasRequestSuccessful)
        {
            /*
            Replace the models and create a new CollectionUpdateData that contains
            information about the update
             */
            ArrayList<RouteStatisticsModel> newObjects = null;
            try
            {
                // Attempt to cast the objects returned to ArrayList<RouteStatisticsModel>
                newObjects = (ArrayList<RouteStatisticsModel>) response.getObjectArray();
            }
            catch (ClassCastException exception)
            {
                CrcLogger.LOG_ERROR(LOG_TAG, "Unable to cast response to list of RouteStatisticsModels");
            }

            if (null != newObjects)
            {
                // Sorts by the natural order of RouteStatisticsModel before the list replaces the
                // current models.
                Collections.sort(newObjects);

                ArrayList<RouteStatisticsModel> oldModelsList = m_models;

                // Update our array list to keep a local reference to the updated array list
                m_models = newObjects;

                // Create our CollectionUpdateData object
                updateData = new CollectionUpdateData<>(m_models, null, oldModelsList);
            }
            else
            {
                CrcLogger.LOG_ERROR(LOG_TAG, "RouteStatisticsModel array list is NULL. Cannot process");
            }
        }
        else
        {
            CrcLogger.LOG_ERROR(LOG_TAG, "Request for RouteStatisticsModel was not successful. Reason is " + response.getErrorMessage());
        }

        return updateData;
    }

    @Override
    public int describeContents()
    {
        // No special objects included in the parcel, such as FileDescriptors, etc
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Write the list of models
        Bundle itemsBundle = new Bundle(1);
        // The models go inside a Bundle, so the constructor must read them back with a matching
        // class loader.
        itemsBundle.putParcelableArrayList("routeStatisticsModels", m_models);
        dest.writeBundle(itemsBundle);
    }
}
