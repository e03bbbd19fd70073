/*
 * Holds the camera, snowplow, Rwis station and auxiliary event map-feature collections near a
 * presentation, plus a flag for whether any images exist, and carries them across Android parcels.
 * The constructor fixes the image flag from cameras and snowplows, the getters expose the
 * collections, and finish() drops all four references. Parcelling stores everything in one Bundle
 * under the string keys below. The protected Parcel constructor reads the same keys back, so both
 * sides must stay in step.
 */
package crc.carsapp.models.presentations;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import crc.apikit.CrcLogger;
import crc.carsapp.modules.cameras.collections.CameraCollection;
import crc.carsapp.modules.presentationEvents.models.PresentationEventItem;
import crc.carsapp.modules.rwis.collections.RwisCollection;
import crc.carsapp.modules.snowplows.collections.SnowplowCollection;
import crc.eventreportskit.collections.AuxiliaryEventMapFeatureCollection;

public class PresentationItem implements Parcelable {

    private static final String LOG_TAG = "PresentationItem";

    /**
     * Bundle keys shared by writeToParcel and the Parcel constructor; renaming one side alone
     * loses that value on unparcelling.
     */
    private static final String CAMERAS_NEARBY_KEY = "nearbyCameras";
    private static final String SNOWPLOWS_NEARBY_KEY = "nearbySnowplows";
    private static final String STATIONS_NEARBY_KEY = "nearbyStationReports";
    private static final String EVENT_MAP_FEATURES_NEARBY_KEY = "nearbyEventMapFeatures";
    private static final String HAS_IMAGES_KEY = "hasImages";

    private boolean m_hasImages;
    private CameraCollection m_nearbyCameras;
    private SnowplowCollection m_nearbySnowplows;
    private RwisCollection m_nearbyRwisStations;
    private AuxiliaryEventMapFeatureCollection m_nearbyEventMapFeatures;

    public PresentationItem(CameraCollection nearbyCameras,
                     SnowplowCollection nearbySnowplows,
                     RwisCollection nearbyStationReports,
                     AuxiliaryEventMapFeatureCollection nearbyEventMapFeatures){

        m_nearbyCameras = nearbyCameras;
        m_nearbySnowplows = nearbySnowplows;
        m_nearbyRwisStations = nearbyStationReports;
        m_nearbyEventMapFeatures = nearbyEventMapFeatures;

        // Computed once here, so it reflects only camera and snowplow items present at
        // construction. Finish() leaves it unchanged, and a parcelled copy carries it.
        m_hasImages = (m_nearbyCameras != null && m_nearbyCameras.hasItems())
                || (m_nearbySnowplows != null && m_nearbySnowplows.hasItems());
    }

    /**
     * Releases the four collections, so the getters return null afterwards while hasImages() keeps
     * its value. Parcelling after this writes null entries.
     */
    public void finish(){
        m_nearbyCameras = null;
        m_nearbySnowplows = null;
        m_nearbyRwisStations = null;
        m_nearbyEventMapFeatures = null;
    }

    public boolean hasImages(){
        return m_hasImages;
    }

    public CameraCollection getCameras() {
        return m_nearbyCameras;
    }

    public SnowplowCollection getSnowplows() {
        return m_nearbySnowplows;
    }

    public RwisCollection getStationReports() {
        return m_nearbyRwisStations;
    }

    public AuxiliaryEventMapFeatureCollection getNearbyEventMapFeatures() {
        return m_nearbyEventMapFeatures;
    }

    /**
     * Default for items without their own identifier: it logs a warning and returns an empty
     * string, so a plain PresentationItem has an empty id.
     */
    public String getPresentationId(){
        CrcLogger.LOG_WARNING(LOG_TAG, "Base class getPresentationId() should not be called!");
        return "";
    }

    ///////////////////////////////////////////////////////////////
    //                   Parcelling Support
    ///////////////////////////////////////////////////////////////

    protected PresentationItem(Parcel in){
        // The class loader passed here lets the bundle rebuild the nested Parcelable collections
        // when their keys are read.
        Bundle bundle = in.readBundle(PresentationEventItem.class.getClassLoader());
        m_nearbyCameras = bundle.getParcelable(CAMERAS_NEARBY_KEY);
        m_nearbySnowplows = bundle.getParcelable(SNOWPLOWS_NEARBY_KEY);
        m_nearbyRwisStations = bundle.getParcelable(STATIONS_NEARBY_KEY);
        m_nearbyEventMapFeatures = bundle.getParcelable(EVENT_MAP_FEATURES_NEARBY_KEY);
        // The flag is restored as written, not recomputed from the restored collections.
        m_hasImages = bundle.getBoolean(HAS_IMAGES_KEY);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Capacity 5 matches the four collection entries and the images flag. Null collections are
        // stored as null and come back as null.
        Bundle bundle = new Bundle(5);
        bundle.putParcelable(CAMERAS_NEARBY_KEY, m_nearbyCameras);
        bundle.putParcelable(SNOWPLOWS_NEARBY_KEY, m_nearbySnowplows);
        bundle.putParcelable(STATIONS_NEARBY_KEY, m_nearbyRwisStations);
        bundle.putParcelable(EVENT_MAP_FEATURES_NEARBY_KEY, m_nearbyEventMapFeatures);
        bundle.putBoolean(HAS_IMAGES_KEY, m_hasImages);

        dest.writeBundle(bundle);
    }

    /**
     * Always rebuilds a plain PresentationItem through the protected Parcel constructor.
     */
    public static final Creator<PresentationItem> CREATOR = new Creator<PresentationItem>() {
        @Override
        public PresentationItem createFromParcel(Parcel in) {
            return new PresentationItem(in);
        }

        @Override
        public PresentationItem[] newArray(int size) {
            return new PresentationItem[size];
        }
    };
}
