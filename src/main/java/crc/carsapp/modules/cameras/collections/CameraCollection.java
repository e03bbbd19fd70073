/*
 * Holds the list of Camera models fetched from the camera web service, and supports lookup by id,
 * filtered copies and Parcel round trips. The fetch overloads pass TGCamera.class to the inherited
 * fetch. processJSONResponse then receives the parsed reply, keeps only the public TGCameras
 * wrapped as Camera, sorts them and swaps them into m_models. Both filter methods leave this
 * instance untouched and return a new CameraCollection that shares the same Camera objects.
 * writeToParcel and the Parcel constructor must agree on the single bundle key.
 */
package crc.carsapp.modules.cameras.collections;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLngBounds;

import crc.apikit.ApiResponseWrapper;
import crc.apikit.CollectionUpdateData;
import crc.apikit.CrcLogger;
import crc.carsapp.R;
import crc.carsapp.modules.cameras.models.Camera;
import crc.carsapp.modules.cameras.models.TGCamera;
import crc.carsapp.modules.imageWithLocation.collections.CollectionFilter;
import crc.carsapp.modules.imageWithLocation.collections.CollectionWithLocationFilter;
import crc.carsapp.modules.imageWithLocation.models.ImageWithLocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

/**
 * Adds no fields of its own; all state is the inherited m_models list, which processJSONResponse
 * replaces rather than edits in place.
 */
public class CameraCollection extends CollectionWithLocationFilter<Camera> implements Parcelable {

    private static final String LOG_TAG = "CameraCollection";

    /**
     * Bundle key for m_models; the writer and the Parcel constructor must use the same string.
     */
    private static final String CAMERA_COLLECTION_CAMERAS_KEY = "cameras";

    /**
     * Android rebuilds this class through CREATOR, which hands each Parcel to the private
     * constructor.
     */
    public static final Parcelable.Creator<CameraCollection> CREATOR = new Parcelable.Creator<CameraCollection>() {
        public CameraCollection createFromParcel(Parcel in) {
            return new CameraCollection(in);
        }

        public CameraCollection[] newArray(int size) {
            return new CameraCollection[size];
        }
    };

    public CameraCollection() {

    }

    private CameraCollection(Parcel inParcel) {
        // Uses this class's loader so the Camera parcelables inside the bundle can be resolved.
        Bundle parcelBundle = inParcel.readBundle(CameraCollection.class.getClassLoader());
        m_models = parcelBundle.getParcelableArrayList(CAMERA_COLLECTION_CAMERAS_KEY);
    }

    /**
     * Scans in list order and returns the first camera whose id string is equal, or null if none
     * matches. Camera ids are the integer id in decimal, so "42" finds camera 42 but "042" does
     * not.
     */
    @Override
    public ImageWithLocation findItemById(String id) {
        Camera itemFound = null;
        for (Camera camera : m_models) {
            if (camera.getId().equals(id)) {
                itemFound = camera;
                break;
            }
        }
        return itemFound;
    }

    /**
     * Keeps, in original order, the cameras the filter accepts. An empty list or a filter that
     * rejects everything gives an empty collection, not null.
     */
    @Override
    public CameraCollection filterCollection(CollectionFilter filter) {
        ArrayList<Camera> filteredCameraList = new ArrayList<>();
        for (Camera camera : m_models) {
            if (filter.isItemInRange(camera)) {
                filteredCameraList.add(camera);
            }
        }

        CameraCollection filteredCollection = new CameraCollection();
        filteredCollection.m_models = filteredCameraList;
        return filteredCollection;
    }

    /**
     * Same as filterCollection, but the test is whether each camera's LatLng lies inside the map
     * bounds.
     */
    @Override
    public CameraCollection filterCollectionToBounds(LatLngBounds bounds) {
        ArrayList<Camera> filteredCameraList = new ArrayList<>();
        for (Camera camera : m_models) {
            if (bounds.contains(camera.getLocation())) {
                filteredCameraList.add(camera);
            }
        }

        CameraCollection filteredCollection = new CameraCollection();
        filteredCollection.m_models = filteredCameraList;
        return filteredCollection;
    }

    /**
     * Stops at the first camera with a current, non-empty view; returns false for an empty list.
     */
    public boolean hasValidItems() {
        for (Camera camera : m_models) {
            if (camera.hasValidView()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean hasItems() {
        return m_models.size() > 0;
    }

    @Override
    public String getURL(Context applicationContext) {
        // The base address comes from a string resource, e.g. base + "/cameras".
        return applicationContext.getString(R.string.tgcameras_api_base) + "/cameras";
    }

    @Override
    public void fetch(Context applicationContext) {
        crc.apikit.CrcLogger.LOG_INFO(LOG_TAG, "Starting fetch of camera collection");
        // The null arguments mean no query parameters and no extra option for the inherited fetch;
        // TGCamera.class sets the element type of the parsed reply.
        this.fetch(applicationContext, TGCamera.class, null, null);
    }

    @Override
    public void fetch(Context applicationContext, Map<String,String> parameters) {
        crc.apikit.CrcLogger.LOG_INFO(LOG_TAG, "Starting fetch of camera collection");
        this.fetch(applicationContext, TGCamera.class, parameters, null);
    }

    @Override
    public CollectionUpdateData<Camera> processJSONResponse(ApiResponseWrapper response) {
        crc.apikit.CrcLogger.LOG_INFO(LOG_TAG, "Starting processing of camera collection fetch results");
        CollectionUpdateData<Camera> updateData = null;

        if ( response.wasRequestSuccessful() ) {
            ArrayList<TGCamera> tgCameras = null;
            try {
                // This cast checks only that the object is an ArrayList; element types are not
                // checked here.
                @SuppressWarnings("unchecked")
                ArrayList<TGCamera> tgCamerasReturned = (ArrayList<TGCamera>)response.getObjectArray();
                tgCameras = tgCamerasReturned;
            } catch (ClassCastException ex) {
                crc.apikit.CrcLogger.LOG_ERROR(LOG_TAG, "Unable to cast response to an array of TGCamera instances");
            }

            if ( tgCameras != null ) {
                ArrayList<Camera> cameras = new ArrayList<>(tgCameras.size());
                for ( TGCamera tgCamera : tgCameras ) {
                    // Private cameras are dropped and only logged by name; e.g. 3 returned with 1
                    // private leaves 2 models.
                    if (tgCamera.getPublic() == true) {
                        Camera camera = new Camera(tgCamera);
                        cameras.add(camera);
                    } else {
                        CrcLogger.LOG_INFO(LOG_TAG, "Camera " + tgCamera.getName() + " is not public");
                    }
                }

                // The old list is kept so the update data can carry both old and new models.
                ArrayList<Camera> previousModels = m_models;
                m_models = cameras;

                try {
                    // Sorts by Camera's natural ordering. If the comparison breaks its contract,
                    // Collections.sort throws IllegalArgumentException; this is logged and the
                    // list keeps whatever order it has.
                    Collections.sort(m_models);
                } catch (IllegalArgumentException ex) {
                    CrcLogger.LOG_WARNING(LOG_TAG, ex.getMessage());
                }

                updateData = new CollectionUpdateData<>(m_models, null, previousModels);
            } else {
                crc.apikit.CrcLogger.LOG_ERROR(LOG_TAG, "No camera instances returned");
            }

        } else {
            crc.apikit.CrcLogger.LOG_ERROR(LOG_TAG, "Camera request was not successful. Reason is " + response.getErrorMessage());
        }
        crc.apikit.CrcLogger.LOG_INFO(LOG_TAG, "Completed processing of camera collection fetch results");

        return updateData;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel outParcel, int flags) {
        // A Bundle with room for its one entry, the camera list, is written as a single unit.
        Bundle parcelBundle = new Bundle(1);
        parcelBundle.putParcelableArrayList(CAMERA_COLLECTION_CAMERAS_KEY, m_models);
        outParcel.writeBundle(parcelBundle);
    }
}
