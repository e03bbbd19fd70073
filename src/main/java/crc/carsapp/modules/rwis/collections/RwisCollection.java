/*
 * Loads road weather station reports through a chain of fetches: display fields first, then
 * cameras, then the reports themselves. Each step starts from the listener callback of the
 * previous one, and all steps share the context held weakly in m_context by fetch(Context). When
 * reports arrive, they replace the model list, are filtered against the display fields and are
 * linked to the nearest camera within a configured distance. The update then names the new list as
 * new and the whole old list as removed. Only the reports survive parceling, inside a Bundle.
 */
package crc.carsapp.modules.rwis.collections;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import crc.apikit.ApiResponseWrapper;
import crc.apikit.CollectionUpdateData;
import crc.apikit.CrcLogger;
import crc.apikit.Fetchable;
import crc.apikit.ModelCollection;
import crc.carsapp.R;
import crc.carsapp.modules.cameras.collections.CameraCollection;
import crc.carsapp.modules.cameras.models.Camera;
import crc.carsapp.modules.rwis.models.RwisValueConverter;
import crc.carsapp.modules.rwis.models.StationReport;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;

public class RwisCollection extends ModelCollection<StationReport> implements Parcelable, Fetchable.FetchableListener
{
    private static final String LOG_TAG = "RwisCollection";

    private CameraCollection m_cameraCollection;
    private RwisDisplayFieldCollection m_fieldDisplayCollection;

    /**
     * Measured in meters, since it is compared with Location.distanceTo results. It is read from a
     * string resource on each fetch(Context).
     */
    private double m_maximumCameraDistance;

    private static final String RWIS_COLLECTION_STATION_REPORTS_KEY = "stationReports";

    /**
     * Starts empty, so every chain step logs a warning and stops until fetch(Context) sets it. It
     * does the same if the context is collected mid-chain.
     */
    private WeakReference<Context> m_context = new WeakReference<Context>(null);

    public RwisCollection()
    {
        super();
    }

    private RwisCollection(Parcel parcel)
    {
        super();
        // Only the reports are restored; cameras, display fields, the distance limit and the
        // context are not. Filtering therefore logs a warning until fetch(Context) runs again.
        Bundle b = parcel.readBundle(StationReport.class.getClassLoader());
        m_models = b.getParcelableArrayList(RWIS_COLLECTION_STATION_REPORTS_KEY);
    }

    /**
     * Linear scan that returns the first report with the id, or null if there is none.
     */
    public StationReport findItemById(int stationId)
    {
        StationReport foundReport = null;
        // iterate through all entries of m_models and find the item
        // with the corresponding id. If not found, return null
        for (StationReport report : m_models) {
            if(report.getStationId() == stationId){
                foundReport = report;
                break;
            }
        }
        return foundReport;
    }

    /**
     * The returned collection holds the same report objects whose positions fall inside the
     * bounds. Its cameras and display fields are not set.
     */
    public RwisCollection getStationsInBounds(LatLngBounds bounds)
    {
        ArrayList<StationReport> reportsInBounds = new ArrayList<StationReport>();

        for (StationReport report : m_models) {

            LatLng location = report.getLocation().getPosition();

            if(bounds.contains(location)){
                reportsInBounds.add(report);
            }
        }

        RwisCollection collectionToReturn = new RwisCollection();
        collectionToReturn.m_models = reportsInBounds;

        return collectionToReturn;
    }

    @Override
    public void fetch(Context context)
    {
        m_context = new WeakReference<Context>(context);
        // Double.parseDouble throws NumberFormatException if the resource is not a number.
        m_maximumCameraDistance = Double.parseDouble(context.getString(R.string.rwis_maximumcameradistance));

        // Display fields are fetched only once per successful load. A missing or unloaded field
        // collection restarts the chain from the start.
        if ((m_fieldDisplayCollection == null) || (m_fieldDisplayCollection.fieldsHaveLoaded() == false)){
            fetchDisplayFields();
        }
        else{
            fetchCameras();
        }
    }

    @Override
    public void fetch(Context context, Map<String, String> parameters){
        // This overload skips display fields and cameras and goes straight to the report request
        // with the given parameters. Filtering then uses whatever was loaded earlier.
        fetch(context, StationReport.class, parameters, null);
    }

    @Override
    public void onFetchableUpdate(Fetchable fetchable, Object returnData)
    {
        // Display fields done leads to cameras, and cameras done leads to reports. The data
        // argument is not checked at either step.
        if (fetchable instanceof RwisDisplayFieldCollection){
            fetchCameras();
        }
        else if (fetchable instanceof CameraCollection){

            CrcLogger.LOG_INFO(LOG_TAG, "Fetching station data for RWIS");
            if (m_context.get() != null){
                super.fetch(m_context.get(), StationReport.class, null, null);
            }
            else{
                CrcLogger.LOG_WARNING(LOG_TAG, "Context is null. Cannot continue with fetch of RWIS.");
            }
        }
    }

    @Override
    public void onFetchableFailure(Fetchable fetchable, int errorCode)
    {
        // A failure ends the chain here, so station reports are never requested for that fetch.
        if (fetchable instanceof RwisDisplayFieldCollection){
            CrcLogger.LOG_ERROR(LOG_TAG, "Fetch of RWIS Display Field collection failed. Error code is " + errorCode);
        }
        else if (fetchable instanceof CameraCollection){
            CrcLogger.LOG_ERROR(LOG_TAG, "Fetch of camera collection failed. Error code is " + errorCode);
        }
    }

    private void fetchDisplayFields()
    {
        CrcLogger.LOG_INFO(LOG_TAG, "Fetching display fields for RWIS");
        if (m_context.get() != null){

            m_fieldDisplayCollection = new RwisDisplayFieldCollection();
            m_fieldDisplayCollection.addListener(this);
            m_fieldDisplayCollection.fetch(m_context.get());
        }
        else{
            CrcLogger.LOG_WARNING(LOG_TAG, "Context is null. Fetch of display fields not done.");
        }
    }

    private void fetchCameras()
    {
        // An empty camera result counts as not loaded, so every fetch asks for cameras again.
        if ((m_cameraCollection == null) || (m_cameraCollection.getAllModels().size() == 0)){
            CrcLogger.LOG_INFO(LOG_TAG, "Fetching cameras for RWIS");

            if (m_context.get() != null){

                m_cameraCollection = new CameraCollection();
                m_cameraCollection.addListener(this);
                m_cameraCollection.fetch(m_context.get());
            }
            else{
                CrcLogger.LOG_WARNING(LOG_TAG, "Context is null. Cannot fetch cameras.");
            }
        }
        else{
            CrcLogger.LOG_INFO(LOG_TAG, "Fetching stations (cameras already loaded)");

            if (m_context.get() != null){
                super.fetch(m_context.get(), StationReport.class, null, null);
            }
            else{
                CrcLogger.LOG_WARNING(LOG_TAG, "Context is null. Cannot fetch weather stations.");
            }
        }
    }

    @Override
    public String getURL(Context context)
    {
        return context.getString(R.string.tgrwis_api_base) + "/stationReports";
    }

    @Override
    public CollectionUpdateData<StationReport> processJSONResponse(ApiResponseWrapper response)
    {
        CollectionUpdateData<StationReport> updateData = null;
        // On any failure, null is returned and m_models is left as it was.
        if (response.wasRequestSuccessful()) {

            ArrayList<StationReport> reports = null;
            try {
                reports = (ArrayList<StationReport>)response.getObjectArray();
            }
            catch (ClassCastException e){
                CrcLogger.LOG_ERROR(LOG_TAG, "Unable to cast response to list of StationReport instances");
            }

            if (reports != null){

                // The old list is kept to be reported as removed.
                ArrayList<StationReport> staleReports = m_models;
                m_models = reports;

                // Filtering runs before the update data is built, so listeners receive reports
                // that are already filtered and linked to cameras.
                filterStations();

                updateData = new CollectionUpdateData<StationReport>(m_models, null, staleReports);
            }
            else{
                CrcLogger.LOG_ERROR(LOG_TAG, "Null station data returned by server");
            }
        }
        else{
            CrcLogger.LOG_ERROR(LOG_TAG, "Server request for RWIS Stations failed. Reason is " + response.getErrorMessage());
        }

        return updateData;
    }

    private void filterStations()
    {
        // If either is missing, the new reports stay unfiltered and get no nearby camera.
        if ((m_fieldDisplayCollection != null) && (m_context.get() != null)){

            RwisValueConverter valueConverter = new RwisValueConverter();

            for (StationReport report : m_models) {
                report.filterStationData(m_fieldDisplayCollection, valueConverter, m_context.get());

                findNearbyCamera(report);
            }
        }
        else{
            CrcLogger.LOG_WARNING(LOG_TAG, "Field Display Collection is null. Cannot filter stations");
        }
    }

    private void findNearbyCamera(StationReport report)
    {
        // Starts 100 m above the limit, so any closer camera replaces it. With a limit of 500, a
        // camera at 550 m can become nearest but is rejected below, while one at 450 m is
        // attached.
        double minDistance = m_maximumCameraDistance + 100d;

        LatLng stationLocation = report.getLocation().getPosition();
        Camera nearestCamera = null;

        if (m_cameraCollection != null){

            for(Camera camera : m_cameraCollection.getAllModels()){

                double distance = distanceBetween(stationLocation, camera.getLocation());
                if (distance < minDistance){

                    minDistance = distance;
                    nearestCamera = camera;
                }
            }
        }

        // No camera is attached when none are loaded or the closest one is beyond the limit.
        if ((nearestCamera != null) && (minDistance <= m_maximumCameraDistance)) {
            report.setNearbyCamera(nearestCamera);
        }
    }

    /**
     * Returns meters as a float from android.location.Location.distanceTo; the "gps" provider name
     * is only a label.
     */
    private float distanceBetween(LatLng latLng1, LatLng latLng2)
    {
        Location l1 = new Location("gps");
        Location l2 = new Location("gps");

        l1.setLatitude(latLng1.latitude);
        l1.setLongitude(latLng1.longitude);
        l2.setLatitude(latLng2.latitude);
        l2.setLongitude(latLng2.longitude);

        return l1.distanceTo(l2);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i)
    {
        // Only the report list is written, under the same key the parcel constructor reads.
        Bundle b = new Bundle(1);
        b.putParcelableArrayList(RWIS_COLLECTION_STATION_REPORTS_KEY, m_models);
        parcel.writeBundle(b);
    }

    /**
     * Parcelable requires this static CREATOR to rebuild instances through the private parcel
     * constructor.
     */
    public static final Parcelable.Creator<RwisCollection> CREATOR = new Parcelable.Creator<RwisCollection>()
    {
        public RwisCollection createFromParcel(Parcel parcel) {
            return new RwisCollection(parcel);
        }

        public RwisCollection[] newArray(int size) {
            return new RwisCollection[size];
        }
    };
}
