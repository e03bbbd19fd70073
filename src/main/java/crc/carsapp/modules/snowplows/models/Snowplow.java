/*
 * Adapts a TGSnowplow to the ImageWithLocation model. The getters read the TGSnowplow's latest
 * status, the one with the greatest timestamp, for position, route, icon, description, material,
 * timestamp and time zone. When the plow has no status they return empty or zero values and log a
 * warning. processJSONResponse replaces the held TGSnowplow with the first instance in a fetch
 * response, so the getters show new data only after that step runs. getURL builds the plow address
 * from the plow API base and the plow ID. Parceling wraps the TGSnowplow in a one-entry Bundle.
 */
package crc.carsapp.modules.snowplows.models;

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
import crc.carsapp.util.EventReportViewHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Snowplow extends ImageWithLocation {
    private static final String LOG_TAG = "Snowplow";

    private static final String TG_SNOWPLOW_KEY = "tgSnowplow";
    public static final String NO_ACTIVE_MATERIAL = "none";

    /**
     * Starts as an empty plow so the getters never see null. It is replaced by the public
     * constructor, by unparceling or by a successful fetch response.
     */
    private TGSnowplow m_TGSnowplow = new TGSnowplow();

    public enum PLOW_DISPLAY_TYPE {
        CAMERA, LOCATION
    }

    /**
     * CAMERA only when the latest status has both an image reference and a vehicle name; no
     * status, or an invalid one, gives LOCATION.
     */
    public PLOW_DISPLAY_TYPE determinePlowDisplayType() {
        if (hasValidView()) {
            return PLOW_DISPLAY_TYPE.CAMERA;
        } else {
            return PLOW_DISPLAY_TYPE.LOCATION;
        }
    }

    @Override
    public String getId() {
        return m_TGSnowplow.getId();
    }

    /** @return the plow's name, which is its ID */
    @Override
    public String getName() {
        return m_TGSnowplow.getId();
    }

    /** @return the route identifier for the plow */
    @Override
    public String getRouteDesignator() {
        // getLocation builds a fresh location from the latest status, so with no status the route
        // is whatever a new RwisLocation holds.
        return m_TGSnowplow.getLocation().getRouteId();
    }

    /** @return the distance weight */
    @Override
    public Double getDistanceWeight() {
        return m_TGSnowplow.getDistanceWeight();
    }

    @Override
    public List<? extends ImageWithLocationView> getImageViewsForAlbum() {
        // The album holds at most one view, the latest status, even when the plow has several
        // statuses.
        ArrayList<ImageWithLocationView> views = new ArrayList<>(1);
        PlowStatusEntity plowStatusEntity = m_TGSnowplow.getLatestView();
        if (plowStatusEntity != null) {
            views.add(plowStatusEntity);
        }

        return views;
    }

    @Override
    protected List<? extends ImageWithLocationView> getAllImageViews() {
        // getViews substitutes an empty list when the plow has no status list, so callers can
        // iterate without a null check.
        return m_TGSnowplow.getViews();
    }

    @Override
    public LatLng getLocation() {
        // A new LatLng is built on every call from the latest status's coordinates.
        return new LatLng(m_TGSnowplow.getLocation().getLatitude(), m_TGSnowplow.getLocation().getLongitude());
    }

    @Override
    public Double getPrimaryPointLinearReference() {
        return m_TGSnowplow.getLocation().getLinearReference();
    }

    /** @return True if a view is available */
    public boolean hasValidView() {
        PlowStatusEntity plowStatusEntity = m_TGSnowplow.getLatestView();
        if (plowStatusEntity != null) {
            return plowStatusEntity.isValidImage();
        }
        return false;
    }

    /**
     * @param position The position in the list
     * @param context  Context for the app
     * @return The view title
     */
    @Override
    public String getTitle(int position, Context context) {
        String baseTitle = context.getResources().getString(R.string.plow_cam_title_string);
        String timeString;

        PlowStatusEntity plowStatusEntity = m_TGSnowplow.getLatestView();

        String routeID = getRouteDesignator();

        // A null route adds nothing after the space. With route "R1" and a latest status, the
        // result is the base title, " R1: ", and the formatted time in the status's own time zone.
        String title = baseTitle + " " + (routeID == null ? "" : routeID);
        if (plowStatusEntity != null) {
            timeString = EventReportViewHelper.getStringForDate(plowStatusEntity.getImageTimestamp(), plowStatusEntity.getTimezoneId(), false, true);
            title = title + ": " + timeString;
        }

        return title;
    }

    @Override
    public String getShortDescription() {
        String baseDescription = "Plow Cam ";
        String description;
        String timeString;

        PlowStatusEntity plowStatusEntity = m_TGSnowplow.getLatestView();

        String routeID = getRouteDesignator();

        // Mirrors getTitle, but uses a fixed English base instead of the string resource, so it
        // needs no Context.
        description = baseDescription + " " + (routeID == null ? "" : routeID);

        if (plowStatusEntity != null) {
            timeString = EventReportViewHelper.getStringForDate(plowStatusEntity.getImageTimestamp(), plowStatusEntity.getTimezoneId(), false, true);
            description = description + ": " + timeString;
        }

        return description;
    }

    @Override
    public void updateNonCurrentViews(Context context, Fetchable.FetchableListener listener) {
        // The listener is registered before either branch, so it hears either the fetch result or
        // the immediate update.
        this.addListener(listener);

        // With PlowStatusEntity.isCurrent as shown returning true, hasOldViews finds no old view
        // among those statuses.
        if (hasOldViews()) {
            fetch(context);
        } else {
            // No fetch was needed, but listeners still expect an update.
            // This pushes out an update event so that the UI gets refreshed.
            notifyListenersOfUpdate();
        }
    }

    /**
     * If there is a current view for this snowplow, return its icon name,
     * otherwise an empty string. No sanity checking is done on the icon name,
     * that's the responsibility of the view
     *
     * @return The name of the location icon
     */
    public String getLocationIconName() {
        PlowStatusEntity latestView = m_TGSnowplow.getLatestView();
        if (latestView != null) {
            return latestView.getLocationIcon();
        } else {
            CrcLogger.LOG_WARNING(LOG_TAG, "No latest view for snowplow. Unable to return an icon name for plow location");
            return "";
        }
    }

    public String getLocationDescription() {
        PlowStatusEntity latestView = m_TGSnowplow.getLatestView();
        if (latestView != null) {
            return latestView.getLocationDescription();
        } else {
            CrcLogger.LOG_WARNING(LOG_TAG, "No latest view for snowplow. Unable to return description for plow location");
            return "";
        }
    }

    public String getActiveMaterial() {
        PlowStatusEntity latestView = m_TGSnowplow.getLatestView();
        if (latestView != null) {
            return latestView.getActiveMaterial();
        } else {
            CrcLogger.LOG_WARNING(LOG_TAG, "No latest view for snowplow. Unable to return active material for plow");
            return "";
        }
    }

    public long getTimestamp() {
        PlowStatusEntity latestView = m_TGSnowplow.getLatestView();
        if (latestView != null) {
            return latestView.getImageTimestamp();
        } else {
            CrcLogger.LOG_WARNING(LOG_TAG, "No latest view for snowplow. Unable to return timestamp for plow");
            // Without a status this returns 0, which callers receive as the epoch rather than as
            // an error.
            return 0;
        }
    }

    public String getTimezone() {
        PlowStatusEntity latestView = m_TGSnowplow.getLatestView();
        if (latestView != null) {
            return latestView.getTimezoneId();
        } else {
            CrcLogger.LOG_WARNING(LOG_TAG, "No latest view for snowplow. Unable to return timezone for plow");
            // Unlike the other latest-status getters, this returns null rather than an empty
            // string when there is no status.
            return null;
        }
    }

    /**
     * Create an instance of Snowplow using the default constructor.
     */
    public Snowplow() {
        //Default constructor
        CrcLogger.LOG_WARNING(LOG_TAG, "Default snowplow constructor called.");
    }

    public Snowplow(TGSnowplow tgSnowplow) {
        m_TGSnowplow = tgSnowplow;
    }

    private boolean hasOldViews() {
        boolean retVal = false;
        // The threshold comes from the shared app configuration and is read once per call.
        int thresholdInMinutes = AppModuleConfigurator.getSharedInstance().getSnowplowCurrentImageThresholdInMinutes();
        for (PlowStatusEntity view : m_TGSnowplow.getViews()) {
            // The loop stops at the first non-current view, since one is enough to require a
            // fetch.
            if (!view.isCurrent(thresholdInMinutes)) {
                retVal = true;
                break;
            }
        }

        return retVal;
    }

    private Snowplow(Parcel source) {
        Bundle bundle = source.readBundle(Snowplow.class.getClassLoader());
        TGSnowplow tgSnowplow = bundle.getParcelable(TG_SNOWPLOW_KEY);
        // A missing plow becomes an empty one, so the getters keep working on an empty ID and no
        // statuses.
        if (tgSnowplow == null) {
            CrcLogger.LOG_WARNING(LOG_TAG, "Null TGSnowplow instance in parcel!");
            tgSnowplow = new TGSnowplow();
        }
        this.m_TGSnowplow = tgSnowplow;
    }

    @Override
    public String getURL(Context context) {
        // For ID "P7" this gives the plow API base followed by "/plows/P7"; an empty ID leaves the
        // path ending in "/plows/".
        return context.getString(R.string.tgsnowplows_api_base) + "/plows/" + m_TGSnowplow.getId();
    }

    @Override
    public void fetch(Context context) {
        fetch(context, TGSnowplow.class, null, null);
    }

    @Override
    public void fetch(Context context, Map<String, String> params) {
        fetch(context, TGSnowplow.class, params, null);
    }

    @Override
    public Object processJSONResponse(ApiResponseWrapper response) {
        //Fetch just one snowplow. Process the returned instance.
        Object result = response.getFirstInstance();

        // Any other result, including null, leaves the previous plow data in place and only logs
        // an error.
        if (result != null && result instanceof TGSnowplow) {
            m_TGSnowplow = (TGSnowplow) result;
        } else {
            CrcLogger.LOG_ERROR(LOG_TAG, "Response is not a valid instance of TGSnowplow");
        }

        // The result is always null; the fetch's effect is the field replacement above.
        return null;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        Bundle bundle = new Bundle(1);
        bundle.putParcelable(TG_SNOWPLOW_KEY,  m_TGSnowplow );
        dest.writeBundle(bundle);
    }

    public static final Parcelable.Creator<Snowplow> CREATOR = new Parcelable.Creator<Snowplow>()
    {
        @Override
        public Snowplow createFromParcel(Parcel source)
        {
            return new Snowplow(source);
        }

        @Override
        public Snowplow[] newArray(int size)
        {
            return new Snowplow[size];
        }
    };

    @Override
    public int getCurrentImageThresholdInMinutes() {
        // Returns the largest int value, whatever the configured snowplow threshold.
        return Integer.MAX_VALUE;
    }

    @Deprecated
    @Override
    public String getIconName() {
        return "menu_plow_cameras";
    }

    @Override
    public int getIconImageResource() {
        return R.drawable.menu_plow_camera;
    }
}
