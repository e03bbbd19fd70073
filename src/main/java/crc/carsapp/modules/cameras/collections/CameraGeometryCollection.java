/*
 * Fetches the cameras that lie along a given geometry by POSTing it to the geometryFilter
 * endpoint, then reports the result to listeners. fetchAlongGeometry builds the JSON body and
 * queues the request on m_executorService. processJSONResponse therefore runs on that worker
 * thread, where it replaces m_models and calls notifyListenersOfUpdate or notifyListenersOfError.
 * Unlike CameraCollection, it keeps non-public cameras and does not sort. The URL is fixed when
 * the object is built and is parcelled with the models, so a rebuilt instance can fetch without a
 * Context.
 */
package crc.carsapp.modules.cameras.collections;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import crc.apikit.ApiResponseWrapper;
import crc.apikit.GeometryCollection;
import crc.apikit.NetworkingHelper;
import crc.carsapp.R;
import crc.carsapp.modules.cameras.models.Camera;
import crc.carsapp.modules.cameras.models.TGCamera;

import java.util.ArrayList;

public class CameraGeometryCollection extends GeometryCollection<Camera> implements Parcelable {

    private static final String LOG_TAG = "CameraGeometryCollection";

    /**
     * Set exactly once, by whichever constructor runs; it is final, so no fetch can change it.
     */
    private final String m_url;

    private static final String CAMERA_GEOMETRY_COLLECTION_URL_KEY = "url";
    /**
     * Both keys must match between writeToParcel and the Parcel constructor.
     */
    private static final String CAMERA_GEOMETRY_COLLECTION_CAMERAS_KEY = "Cameras";

    public static final Parcelable.Creator<CameraGeometryCollection> CREATOR = new Parcelable.Creator<CameraGeometryCollection>() {
        public CameraGeometryCollection createFromParcel(Parcel in) {
            return new CameraGeometryCollection(in);
        }

        public CameraGeometryCollection[] newArray(int size) {
            return new CameraGeometryCollection[size];
        }
    };

    public CameraGeometryCollection(Context applicationContext) {
        // The endpoint is built as the string resource base + "/cameras/geometryFilter".
        m_url = applicationContext.getString(R.string.tgcameras_api_base) + "/cameras/geometryFilter";
    }

    private CameraGeometryCollection(Parcel inParcel) {
        // A missing camera list falls back to an empty list, so m_models is never null after this
        // constructor. A missing URL reads as "".
        Bundle parcelBundle = inParcel.readBundle(Camera.class.getClassLoader());
        ArrayList<Camera> parcelCameras = parcelBundle.getParcelableArrayList(CAMERA_GEOMETRY_COLLECTION_CAMERAS_KEY);
        if ( parcelCameras != null ) {
            m_models = parcelCameras;
        } else {
            crc.apikit.CrcLogger.LOG_ERROR(LOG_TAG, "Camera models are null in parcel. Setting to empty list");
            m_models = new ArrayList<>(0);
        }
        m_url = parcelBundle.getString(CAMERA_GEOMETRY_COLLECTION_URL_KEY, "");
    }

    /**
     * Sends a body of the form {"geometry": feature, "geometryPadding": 0.001}, with the given
     * node inserted as is. Returns at once; the outcome reaches callers only through listener
     * callbacks.
     */
    public void fetchAlongGeometry(ObjectNode feature) {
        final ObjectNode json = JsonNodeFactory.instance.objectNode();
        json.set("geometry", feature);
        json.put("geometryPadding", 0.001);
        crc.apikit.CrcLogger.LOG_INFO(LOG_TAG, "query params = " + json.toString() );

        // The network call runs off the calling thread; json is final so the Runnable can capture
        // it.
        m_executorService.execute(new Runnable() {
            @Override
            public void run() {
                ApiResponseWrapper response = NetworkingHelper.jsonPOSTRequest(m_url, json, TGCamera.class);
                processJSONResponse(response);
            }
        });
    }

    /**
     * Runs on the executor thread. On either error path m_models keeps its previous contents and
     * listeners get an error message instead.
     */
    public void processJSONResponse(ApiResponseWrapper response) {
        if ( response.wasRequestSuccessful() ) {
            ArrayList<TGCamera> tgCameras = null;
            try {
                @SuppressWarnings("unchecked")
                ArrayList<TGCamera> tempList = (ArrayList<TGCamera>)response.getObjectArray();
                tgCameras = tempList;
            } catch (ClassCastException ex) {
                crc.apikit.CrcLogger.LOG_ERROR(LOG_TAG, "Unable to cast response to list of TGCameras");
            }

            // Every returned camera is wrapped, public or not, in server order.
            if ( tgCameras != null ) {
                ArrayList<Camera> fetchedCameras = new ArrayList<>(tgCameras.size());
                for (TGCamera tgCamera : tgCameras) {
                    fetchedCameras.add( new Camera(tgCamera) );
                }
                m_models = fetchedCameras;
                crc.apikit.CrcLogger.LOG_INFO(LOG_TAG, "Fetched " + m_models.size() + " cameras along our route");
                notifyListenersOfUpdate();
            } else {
                notifyListenersOfError("Internal casting error FIXME");
            }
        } else {
            crc.apikit.CrcLogger.LOG_ERROR(LOG_TAG, "Fetched failed. Reason is " + response.getErrorMessage());
            notifyListenersOfError(response.getErrorMessage());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel outParcel, int flags) {
        // A Bundle with capacity 2 for its two entries, the models and the URL.
        Bundle parcelBundle = new Bundle(2);
        parcelBundle.putParcelableArrayList(CAMERA_GEOMETRY_COLLECTION_CAMERAS_KEY, m_models);
        parcelBundle.putString(CAMERA_GEOMETRY_COLLECTION_URL_KEY, m_url);
        outParcel.writeBundle(parcelBundle);
    }
}
