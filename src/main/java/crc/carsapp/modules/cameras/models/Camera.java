/*
 * Wraps a TGCamera from the camera service as an ImageWithLocation, so generic image and map code
 * can show it; most getters read straight through to m_tgCamera. Whether a view counts as current
 * depends on a threshold read from AppModuleConfigurator. updateNonCurrentViews refetches this one
 * camera only when some view is stale, and processJSONResponse swaps in the fresh TGCamera.
 * Parcelling stores only the wrapped TGCamera, inside a Bundle.
 */
package crc.carsapp.modules.cameras.models;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import crc.apikit.ApiResponseWrapper;
import crc.apikit.CrcLogger;
import crc.apikit.Fetchable;
import crc.carsapp.R;
import crc.carsapp.modules.imageWithLocation.models.ImageWithLocation;
import crc.carsapp.modules.imageWithLocation.models.ImageWithLocationView;
import crc.carsapp.util.AppModuleConfigurator;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Camera extends ImageWithLocation {

    private static final String LOG_TAG = "Camera";
    private static final String TG_CAMERA_KEY = "tgCamera";

    public static final Parcelable.Creator<Camera> CREATOR = new Parcelable.Creator<Camera>() {
        public Camera createFromParcel(Parcel in) {
            return new Camera(in);
        }

        public Camera[] newArray(int size) {
            return new Camera[size];
        }
    };

    /**
     * This is the only state; a successful refetch replaces the whole object, not individual
     * fields.
     */
    private TGCamera m_tgCamera;

    public Camera(TGCamera tgCamera) {
        m_tgCamera = tgCamera;
    }

    private Camera(Parcel inParcel) {
        Bundle parcelBundle = inParcel.readBundle(Camera.class.getClassLoader());
        m_tgCamera = parcelBundle.getParcelable(TG_CAMERA_KEY);
    }

    @Override
    public String getId() {
        // Locale.US keeps the digits ASCII on any device locale; e.g. id 42 becomes "42".
        return String.format(Locale.US, "%d", m_tgCamera.getId());
    }

    @Override
    public String getName() {
        return m_tgCamera.getName();
    }

    @Override
    public String getRouteDesignator() {
        return m_tgCamera.getLocation().getRouteId();
    }

    @Override
    public List<CameraView> getImageViewsForAlbum() {
        return m_tgCamera.getViews();
    }

    @Override
    protected List<? extends ImageWithLocationView> getAllImageViews() {
        return m_tgCamera.getViews();
    }

    @Override
    public Double getDistanceWeight() {
        return m_tgCamera.getDistanceWeight();
    }

    @Override
    public LatLng getLocation() {
        // Builds a new LatLng on each call from the stored latitude and longitude.
        return new LatLng(m_tgCamera.getLocation().getLatitude(), m_tgCamera.getLocation().getLongitude());
    }

    @Override
    public Double getPrimaryPointLinearReference() {
        return m_tgCamera.getLocation().getLinearReference();
    }

    /**
     * True if at least one view is both current and has a non-empty URL. A view with no timestamp
     * counts as current; a camera with no views gives false.
     */
    public boolean hasValidView() {
        int currentCameraImageThresholdMinutes = AppModuleConfigurator.getSharedInstance().getCameraCurrentImageThresholdInMinutes();
        for (CameraView cameraView : getImageViewsForAlbum()) {
            if ( cameraView.isCurrent(currentCameraImageThresholdMinutes) ) {
                if (cameraView.isValidImage() == true ) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public int getIconImageResource() {
        return R.drawable.menu_cameras;
    }

    @Override
    public String getIconName() {
        return "menu_plow_cameras";
    }

    /**
     * Example: route "R1", name "Main", view 0 named "North" gives "R1: Main - North". The view
     * part is left out when its name is empty or equals the camera name. A negative or
     * out-of-range index gives just "R1: Main".
     */
    @Override
    public String getTitle(int viewIndex, Context context) {
        String title = getRouteDesignator() + ": " + getName();
        List<CameraView> imageViews = getImageViewsForAlbum();
        if ( viewIndex >= 0 && imageViews.size() > viewIndex ) {
            String viewName = imageViews.get(viewIndex).getName();
            if ( viewName.length() > 0 && viewName.equals(getName()) == false) {
                title += " - " + viewName;
            }
        }
        return title;
    }

    @Override
    public String getShortDescription() {
        return getRouteDesignator() + ": " + getName();
    }

    @Override
    public void updateNonCurrentViews(Context applicationContext, Fetchable.FetchableListener listener) {
        // The listener is added first, so it hears either the fetch result or the immediate
        // update.
        addListener(listener);
        if (hasOldViews() == true) {
            fetch(applicationContext);
        } else {
            notifyListenersOfUpdate();
        }
    }

    @Override
    public int getCurrentImageThresholdInMinutes() {
        return AppModuleConfigurator.getSharedInstance().getCameraCurrentImageThresholdInMinutes();
    }

    /**
     * True as soon as any view fails the age check; no views gives false.
     */
    private boolean hasOldViews() {
        int currentCameraImageThresholdMinutes = AppModuleConfigurator.getSharedInstance().getCameraCurrentImageThresholdInMinutes();
        for ( CameraView cameraView : m_tgCamera.getViews() ) {
            if ( cameraView.isCurrent(currentCameraImageThresholdMinutes) == false ) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel outParcel, int flags) {
        Bundle parcelBundle = new Bundle(1);
        parcelBundle.putParcelable(TG_CAMERA_KEY, m_tgCamera);
        outParcel.writeBundle(parcelBundle);
    }

    @Override
    public String getURL(Context applicationContext) {
        // Built from the camera's own id, e.g. base + "/cameras/42".
        String url = applicationContext.getString(R.string.tgcameras_api_base) + "/cameras/" + m_tgCamera.getId();
        return url;
    }

    @Override
    public void fetch(Context applicationContext) {
        fetch(applicationContext, TGCamera.class, null, null);
    }

    @Override
    public void fetch(Context applicationContext, Map<String,String> parameters) {
        fetch(applicationContext, TGCamera.class, parameters, null);
    }

    @Override
    public Object processJSONResponse(ApiResponseWrapper response) {
        Object fetchedObject = response.getFirstInstance();
        if ( fetchedObject != null && fetchedObject instanceof TGCamera ) {
            m_tgCamera = (TGCamera)fetchedObject;
        } else {
            CrcLogger.LOG_ERROR("Camera", "Response is not a valid instance of TGCamera");
        }
        return null;
    }
}
