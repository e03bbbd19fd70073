/*
 * Holds the rest areas fetched from the server and answers queries over them: lookup by id,
 * filtering to map bounds, and finding rest areas ahead of or behind a mile marker on a route.
 * Every replacement of the models goes through setAllModels, which also rebuilds the derived
 * approaching-rest-area list that the upstream and downstream searches scan. processJSONResponse
 * replaces the models after a successful fetch and reports the new and old lists as an update. The
 * collection can also be passed around as a Parcelable bundle.
 */
package crc.carsapp.modules.restAreas.collections;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLngBounds;

import crc.apikit.ApiResponseWrapper;
import crc.apikit.CollectionUpdateData;
import crc.apikit.CrcLogger;
import crc.apikit.Fetchable;
import crc.apikit.ModelCollection;
import crc.carsapp.R;
import crc.carsapp.modules.restAreas.models.RestArea;
import crc.carsapp.modules.tellme.restareas.ApproachingRestAreasCollection;
import crc.carsapp.modules.tellme.restareas.ApproachingRestAreasFactory;
import crc.carsapp.modules.tellme.restareas.ApproachingRestAreasModel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class RestAreaCollection extends ModelCollection<RestArea> implements Parcelable, Fetchable.FetchableListener {

    private static final String LOG_TAG = "RestAreaCollection";
    private static final String REST_AREA_COLLECTION_REST_AREAS_KEY = "restAreas";

    /**
     * Derived from the models in setAllModels. It stays null until that method first runs, so the
     * upstream and downstream searches need it called beforehand.
     */
    private List<ApproachingRestAreasModel> m_approachingRestAreaModels;
    private WeakReference<Context> m_context = new WeakReference<Context>(null);

    public RestAreaCollection() {
    }

    protected RestAreaCollection(Parcel parcel){
        // The RestArea class loader is passed so that the parcelled rest areas in the bundle can
        // be rebuilt.
        setAllModels(parcel.readBundle(RestArea.class.getClassLoader()).<RestArea>getParcelableArrayList(REST_AREA_COLLECTION_REST_AREAS_KEY));
    }

    @Override
    public void setAllModels(List<RestArea> models) {
        // Copies the given list, so later changes to the caller's list do not reach this
        // collection.
        m_models = new ArrayList<>(models.size());
        m_models.addAll(models);
        m_approachingRestAreaModels = ApproachingRestAreasFactory.createApproachingRestAreasModels(models);
    }

    public RestArea findItemById(int id){

        // Linear scan that returns the first model with the id, or null when none matches.
        RestArea foundModel = null;
        for(RestArea model : m_models){
            if(model.getId() == id){
                foundModel = model;
                break;
            }
        }

        return foundModel;
    }

    public RestAreaCollection getRestAreasInBounds(LatLngBounds bounds){

        ArrayList<RestArea> restAreasInBounds = new ArrayList<>();

        for(RestArea model : m_models){
            if(bounds.contains(model.getPosition())){
                restAreasInBounds.add(model);
            }
        }

        // The result is a new, independent collection, so its derived approaching models are built
        // from the in-bounds subset only.
        RestAreaCollection collection = new RestAreaCollection();
        collection.setAllModels(restAreasInBounds);

        return collection;
    }

    @Override
    public String getURL(Context context) {
        // The endpoint is the base URL from resources with "/restAreas" appended.
        return context.getString(R.string.tg_rest_area_api_base) + "/restAreas";
    }

    @Override
    public CollectionUpdateData<RestArea> processJSONResponse(ApiResponseWrapper responseWrapper) {

        CollectionUpdateData<RestArea> updateData = null;

        if(responseWrapper.wasRequestSuccessful()){

            ArrayList<RestArea> restAreaList = null;
            try{
                restAreaList = (ArrayList<RestArea>) responseWrapper.getObjectArray();
            }
            catch(ClassCastException e){
                CrcLogger.LOG_ERROR(LOG_TAG, "Unable to cast response to list of RestArea instances");
            }

            if(restAreaList != null){

                // The old list is kept before replacement, so the update can report both old and
                // new models.
                ArrayList<RestArea> oldList = m_models;
                setAllModels(restAreaList);

                // Sorting runs after setAllModels, so only m_models is sorted. The approaching
                // models were already built from the list in server order.
                Collections.sort(m_models);

                updateData = new CollectionUpdateData<>(m_models, null, oldList);
            }
            else{
                CrcLogger.LOG_ERROR(LOG_TAG, "Null rest areas data returned from server.");
            }
        }
        else{
            CrcLogger.LOG_ERROR(LOG_TAG, "Server request for rest areas failed. Reason is " + responseWrapper.getErrorMessage());
        }

        // Null whenever the request failed or its payload could not be read as rest areas.
        return updateData;
    }

    @Override
    public void fetch(Context context) {

        CrcLogger.LOG_INFO(LOG_TAG, "Fetching rest areas");

        fetch(context, RestArea.class, null, null);
    }

    @Override
    public void fetch(Context context, Map<String, String> params) {

        CrcLogger.LOG_INFO(LOG_TAG, "Fetching rest areas");

        fetch(context, RestArea.class, params, null);
    }

    @Override
    public void onFetchableUpdate(Fetchable fetchable, Object data) {

        CrcLogger.LOG_INFO(LOG_TAG, "Fetching rest areas data");

        // Any update from another fetchable triggers a full, parameterless refetch using the
        // weakly held context.
        fetch(m_context.get(), RestArea.class, null, null);
    }

    @Override
    public void onFetchableFailure(Fetchable fetchable, int responseCode) {
        CrcLogger.LOG_ERROR(LOG_TAG, "Fetch of rest area collection failed. Error code is " + responseCode);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        Bundle bundle = new Bundle(1);
        // The models are wrapped in a bundle under a fixed key, which the parcel constructor reads
        // back.
        bundle.putParcelableArrayList(REST_AREA_COLLECTION_REST_AREAS_KEY, m_models);
        parcel.writeBundle(bundle);
    }

    public static final Parcelable.Creator<RestAreaCollection> CREATOR
            = new Parcelable.Creator<RestAreaCollection>() {
        public RestAreaCollection createFromParcel(Parcel in) {
            return new RestAreaCollection(in);
        }

        public RestAreaCollection[] newArray(int size) {
            return new RestAreaCollection[size];
        }
    };

    public ApproachingRestAreasCollection getRestAreasAfterLinearRefOnRoute(String routeDesignator, double mileMarker, double milesRemaining){

        List<RestArea> restAreasWithinDistance = new ArrayList<>();

        for(RestArea model : m_models){
            // Keeps rest areas on the same route, not signed southbound or westbound, strictly
            // past the mile marker and within milesRemaining. For example, at marker 100 with 20
            // miles left, areas at 115 and 120 are kept, while 100 and 125 are dropped.
            if(model.getRouteDesignator().equals(routeDesignator)){
                //Don't want opposite direction rest areas
                if(model.getDirectionOfTravel() != RestArea.DirectionOfTravel.SOUTH && model.getDirectionOfTravel() != RestArea.DirectionOfTravel.WEST){
                    if(model.getDotMiles() > mileMarker){
                        double distance = model.getDotMiles() - mileMarker;
                        if(distance <= milesRemaining){
                            restAreasWithinDistance.add(model);
                        }
                    }
                }
            }
        }

        ApproachingRestAreasCollection collection = ApproachingRestAreasFactory.createApproachingRestAreasCollection(restAreasWithinDistance);

        // Ascending order puts the nearest rest area ahead first.
        return collection.sort(ApproachingRestAreasCollection.Comparing.ASCENDING_MILE_MARKER);
    }

    public ApproachingRestAreasCollection getRestAreasBeforeLinearRefOnRoute(String routeDesignator, double mileMarker, double milesTraveled){

        List<RestArea> restAreasWithinDistance = new ArrayList<>();

        for(RestArea model : m_models){
            // Mirror of the forward search: it drops northbound and eastbound areas and keeps
            // those strictly behind the marker within milesTraveled. For example, at marker 100
            // with 30 miles traveled, 75 is kept and 65 is dropped.
            if(model.getRouteDesignator().equals(routeDesignator)){
                //Don't want opposite direction rest areas
                if(model.getDirectionOfTravel() != RestArea.DirectionOfTravel.NORTH && model.getDirectionOfTravel() != RestArea.DirectionOfTravel.EAST){
                    if(mileMarker > model.getDotMiles()){
                        double distance = mileMarker - model.getDotMiles();
                        if(distance <= milesTraveled){
                            restAreasWithinDistance.add(model);
                        }
                    }
                }
            }
        }

        ApproachingRestAreasCollection collection = ApproachingRestAreasFactory.createApproachingRestAreasCollection(restAreasWithinDistance);

        // Descending order puts the nearest rest area behind first.
        return collection.sort(ApproachingRestAreasCollection.Comparing.DESCENDING_MILE_MARKER);
    }

    public ApproachingRestAreasModel getFirstUpstreamFromRestArea(ApproachingRestAreasModel model){

        ApproachingRestAreasModel nearestUpstreamRestArea = null;
        // Starting at Integer.MAX_VALUE lets the first match always win. With no match the method
        // returns null.
        int smallestDistanceFound = Integer.MAX_VALUE;

        for(ApproachingRestAreasModel restAreaModel : m_approachingRestAreaModels){
            if(restAreaModel.isUpstreamOfRestArea(model)){
                // Integer mile markers, so distance is the whole-mile gap. On a tie, the earlier
                // model in the list is kept because the comparison is strict.
                int distance = restAreaModel.getMileMarker() - model.getMileMarker();
                if(distance < smallestDistanceFound){
                    smallestDistanceFound = distance;
                    nearestUpstreamRestArea = restAreaModel;
                }
            }
        }
        return nearestUpstreamRestArea;
    }

    public ApproachingRestAreasModel getFirstDownstreamFromRestArea(ApproachingRestAreasModel model){

        ApproachingRestAreasModel nearestDownstreamRestArea = null;
        int smallestDistanceFound = Integer.MAX_VALUE;

        for(ApproachingRestAreasModel restAreaModel : m_approachingRestAreaModels){
            if(restAreaModel.isDownstreamOfRestArea(model)){
                // The difference is taken the other way round from the upstream search, so a
                // downstream area's distance counts up from the reference model's marker.
                int distance = model.getMileMarker() - restAreaModel.getMileMarker();
                if(distance < smallestDistanceFound){
                    smallestDistanceFound = distance;
                    nearestDownstreamRestArea = restAreaModel;
                }
            }
        }
        return nearestDownstreamRestArea;
    }
}
