/*
 * Wraps a TGEventReport parsed from the event-reports service and exposes its fields to
 * location-aware list and map code, with an optional EventMapFeature attached alongside it. The
 * report arrives through a constructor or through processJSONResponse after fetch, which requests
 * the URL built from the shared EventReportsController base and the encoded id. Most getters read
 * m_tgEventReport directly, so it must be non-null before they are called. Direction text comes
 * from the link direction, resolved through the route's positive bearing or, when that is unknown,
 * the parity of the last number in the route designator. Both model objects cross a Parcel inside
 * one Bundle.
 */
package crc.eventreportskit.models;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import crc.apikit.ApiError;
import crc.apikit.ApiResponseWrapper;
import crc.apikit.CrcLogger;
import crc.apikit.ItemWithLocation;
import crc.eventreportskit.EventReportsController;
import crc.eventreportskit.models.json.TGEventReport;
import crc.eventreportskit.models.json.TGIconProperties;
import crc.eventreportskit.models.json.TGLinkDirectionEnum;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EventReport extends ItemWithLocation {

    protected static final String EVENT_MAP_FEATURE_KEY = "eventMapFeature";
    protected static final String TG_EVENT_REPORT_KEY = "tgEventReport";
    private static final String LOG_TAG = "EventReport";
    public static final int DEFAULT_EVENT_PRIORITY = 5;
    public EventMapFeature m_eventMapFeature;
    public TGEventReport m_tgEventReport;

    /**
     * Leaves both fields null; any getter that reads m_tgEventReport throws a NullPointerException
     * until processJSONResponse or the parcel constructor fills it.
     */
    public EventReport() {

    }

    /**
     * Sets only the id, which is all getURL needs to build the request that fetch sends.
     */
    public EventReport(String reportID) {
        m_tgEventReport = new TGEventReport();
        m_tgEventReport.setId(reportID);
    }

    public EventReport(TGEventReport tgEventReport) {
        updateWithTGEventReport(tgEventReport);
    }

    public String getId() {
        return m_tgEventReport.getId();
    }

    public String getDescriptionHeader() {
        return m_tgEventReport.getEventDescription().getDescriptionHeader();
    }

    public String getDescriptionFull() {
        return m_tgEventReport.getEventDescription().getDescriptionFull();
    }

    @Override
    public String getIconName() {
        // Returns null when the report carries no icon properties; getDelayIconName follows the
        // same rule for the delay icon.
        TGIconProperties iconProperties = m_tgEventReport.getIcon();
        return (iconProperties != null) ? iconProperties.getImage() : null;
    }

    public String getDelayIconName() {
        TGIconProperties iconProperties = m_tgEventReport.getDelayIcon();
        return (iconProperties != null) ? iconProperties.getImage() : null;
    }

    public String getAgencyName() {
        // Each agency getter returns null when the report has no agency attribution, rather than
        // failing.
        return (m_tgEventReport.getAgencyAttribution() != null) ? m_tgEventReport.getAgencyAttribution().getAgencyName() : null;
    }

    public String getAgencyIconURL() {
        return (m_tgEventReport.getAgencyAttribution() != null) ? m_tgEventReport.getAgencyAttribution().getAgencyIconURL() : null;
    }

    public String getAgencyURL() {
        return (m_tgEventReport.getAgencyAttribution() != null) ? m_tgEventReport.getAgencyAttribution().getAgencyURL() : null;
    }

    public long getLastUpdatedTimestamp() {
        return m_tgEventReport.getUpdateTime().getTime();
    }

    public long getUtcOffset() {
        return m_tgEventReport.getUpdateTime().getUtcOffset();
    }

    public int getPriority() {
        return m_tgEventReport.getPriority();
    }

    @Override
    public String getRouteDesignator() {
        return m_tgEventReport.getLocation().getRouteDesignator();
    }

    public String getTellMeText() {
        return m_tgEventReport.getEventDescription().getTellMeText();
    }

    public String getLocationDescription() {
        return m_tgEventReport.getEventDescription().getLocationDescription();
    }

    @Override
    public Double getPrimaryPointLinearReference() {

        // Stays null when the location has no primary point; the secondary-point getter below
        // works the same way.
        Double linearReference = null;
        if (m_tgEventReport.getLocation().getPrimaryPoint() != null) {
            linearReference = m_tgEventReport.getLocation().getPrimaryPoint().getLinearReference();
        }
        return linearReference;
    }

    public Double getSecondaryPointLinearReference() {
        Double linearReference = null;
        if (m_tgEventReport.getLocation().getSecondaryPoint() != null) {
            linearReference = m_tgEventReport.getLocation().getSecondaryPoint().getLinearReference();
        }
        return linearReference;
    }

    public String getEventDirection(boolean longForm) {

        // Starts as an empty string, which is what callers get for a missing link direction or a
        // NOT_DIRECTIONAL one.
        String eventDirection = "";
        String linkDirectionString = this.m_tgEventReport.getLocation().getLinkDirection();

        if (linkDirectionString != null) {

            TGLinkDirectionEnum linkDirectionEnum = TGLinkDirectionEnum.getLinkDirectionEnumByName(linkDirectionString);

            switch (linkDirectionEnum) {
                case NOT_DIRECTIONAL:
                    break;
                case BOTH_DIRECTIONS:
                    eventDirection = longForm ? "Both Directions" : "In Both Directions";
                    break;
                case POSITIVE_DIRECTION:
                    // Positive and negative link directions are turned into compass names by the
                    // two helpers below, so the text follows the route's own bearing.
                    eventDirection = getEventPositiveDirection(longForm);
                    break;
                case NEGATIVE_DIRECTION:
                    eventDirection = getEventNegativeDirection(longForm);
                    break;
                default:
                    CrcLogger.LOG_WARNING(LOG_TAG, "Unexpected link direction. Using its value directly");
                    // Any other enum value falls back to that value's own display name.
                    eventDirection = linkDirectionEnum.getDisplayName(longForm);
                    break;
            }
        } else {
            CrcLogger.LOG_WARNING(LOG_TAG, "Event " + getId() + " has no link direction.");
        }
        return eventDirection;
    }

    public String getEventPositiveDirection(boolean longForm) {

        String eventPositiveDirection;
        CompassDirectionEnum routePositiveBearing = CompassDirectionEnum.getCompassDirectionEnumByName(this.m_tgEventReport.getLocation().getRoutePositiveBearing());
        // Uses the route's stated bearing when it maps to a known compass direction.
        if  (routePositiveBearing != CompassDirectionEnum.UNKNOWN) {
            eventPositiveDirection = routePositiveBearing.getDisplayName(longForm);
        } else {
            int routeNumber = extractRouteNumber();
            CrcLogger.LOG_INFO(LOG_TAG, "No route positive bearing, using route number to determine direction");
            // Without a bearing, even route numbers count as east-west and odd as north-south:
            // "I-80" gives 80, even, so E; "US-101" gives 101, odd, so N. A null designator yields
            // 0 and therefore E.
            eventPositiveDirection = (routeNumber % 2 == 0) ? CompassDirectionEnum.E.getDisplayName(longForm) : CompassDirectionEnum.N.getDisplayName(longForm);
        }
        return eventPositiveDirection;
    }

    public String getEventNegativeDirection(boolean longForm) {

        String eventNegativeDirection;
        CompassDirectionEnum routePositiveBearing = CompassDirectionEnum.getCompassDirectionEnumByName(this.m_tgEventReport.getLocation().getRoutePositiveBearing());
        // The negative direction is the opposite of the positive bearing, so one stored bearing
        // serves both helpers.
        CompassDirectionEnum routeNegativeBearing = routePositiveBearing.getOppositeDirection();
        if  (routeNegativeBearing != CompassDirectionEnum.UNKNOWN) {
            eventNegativeDirection = routeNegativeBearing.getDisplayName(longForm);
        } else {
            int routeNumber = extractRouteNumber();
            CrcLogger.LOG_INFO(LOG_TAG, "No route negative bearing, using route number to determine direction");
            // Mirrors the positive fallback with the opposite ends: 80 gives W, 101 gives S.
            eventNegativeDirection = (routeNumber % 2 == 0) ? CompassDirectionEnum.W.getDisplayName(longForm) : CompassDirectionEnum.S.getDisplayName(longForm);
        }
        return eventNegativeDirection;
    }

    public String getTimeZoneId() {
        return m_tgEventReport.getTimeZoneId();
    }

    @Override
    public Double getDistanceWeight() {
        return m_tgEventReport.getDistanceWeight();
    }

    public EventMapFeature getEventMapFeature() {
        return m_eventMapFeature;
    }

    public void setEventMapFeature(EventMapFeature eventMapFeature) {
        m_eventMapFeature = eventMapFeature;
    }

    @Override
    public String getURL(Context context) {
        // Uri.encode escapes the id, including any slash, so it stays a single path segment after
        // "/eventReports/".
        return EventReportsController.getSharedInstance().getURL() + "/eventReports/" + Uri.encode(getId());
    }

    @Override
    public void fetch(Context context) {
        // Delegates to the inherited four-argument fetch with TGEventReport as the expected
        // response type and no query parameters; the overload below adds caller-supplied query
        // parameters.
        fetch(context, TGEventReport.class, null, null);
    }

    @Override
    public void fetch(Context context, Map<String, String> queryParams) {
        fetch(context, TGEventReport.class, queryParams, null);
    }

    @Override
    public Object processJSONResponse(ApiResponseWrapper apiResponseWrapper) {

        // Stays null on success, so callers read a null return as success and a non-null ApiError
        // as failure.
        ApiError crcError = null;

        if (apiResponseWrapper.wasRequestSuccessful()) {

            Object object = apiResponseWrapper.getFirstInstance();

            // Only a TGEventReport replaces the stored report; any other result, including null,
            // yields error code 1001 and keeps the previous report.
            if ((object != null) && (object instanceof TGEventReport)) {
                TGEventReport tgEventReport = (TGEventReport)object;
                updateWithTGEventReport(tgEventReport);
            }
            else {
                CrcLogger.LOG_ERROR(LOG_TAG, "Error processing JSON Response. Response is not a TGEventReport instance.");
                crcError = new ApiError();
                crcError.setErrorCode(1001);
                crcError.setMessage("Unable to process event report");
            }
        } else {
            CrcLogger.LOG_ERROR(LOG_TAG, "Response from server was not successful. Reason is " + apiResponseWrapper.getErrorMessage());
            // On an unsuccessful request the wrapper's own error is passed through and
            // m_tgEventReport keeps its prior value.
            crcError = apiResponseWrapper.getError();
        }

        return crcError;
    }

    private void updateWithTGEventReport(TGEventReport tgEventReport) {
        m_tgEventReport = tgEventReport;
    }

    //Parcelable stuff
    protected EventReport(Parcel in) {
        // Uses this class's loader so the Bundle can recreate the nested parcelable models; the
        // keys must match those written in writeToParcel.
        ClassLoader classLoader = EventReport.class.getClassLoader();
        Bundle bundle = in.readBundle(classLoader);
        m_tgEventReport = bundle.getParcelable(TG_EVENT_REPORT_KEY);
        m_eventMapFeature = bundle.getParcelable(EVENT_MAP_FEATURE_KEY);

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        final int numItems = 2;
        // Capacity matches the two entries written; both go into one Bundle so reading is keyed
        // rather than order-dependent.
        Bundle bundle = new Bundle(numItems);
        bundle.putParcelable(TG_EVENT_REPORT_KEY, m_tgEventReport);
        bundle.putParcelable(EVENT_MAP_FEATURE_KEY, m_eventMapFeature);
        dest.writeBundle(bundle);
    }

    @Override
    public String getShortDescription() {
        // Calls getDescriptionHeader twice and substitutes "NONE" when the header is null.
        return (getDescriptionHeader() != null) ? getDescriptionHeader() : "NONE";
    }

    @Override
    public int getIconImageResource() {
        // Returns -1 together with hasLocalIcon false, so the icon is identified only by
        // getIconName.
        return -1;
    }

    @Override
    public boolean hasLocalIcon() {
        return false;
    }

    /**
     * Returns 0 when the designator is null or holds no digits, which the direction fallbacks
     * treat as even.
     */
    private int extractRouteNumber() {
        int routeNumber = 0;
        String routeNumberString = getRouteDesignator();
        if (routeNumberString != null) {
            Pattern p = Pattern.compile("[0-9]+");
            Matcher m = p.matcher(routeNumberString);
            // Each match overwrites the previous one, so the last run of digits wins: "SR 12 Bus
            // 5" gives 5. A digit run too large for an int makes Integer.parseInt throw
            // NumberFormatException.
            while (m.find()) {
                routeNumber = Integer.parseInt(m.group());
            }
        }
        return routeNumber;
    }

    /**
     * Parcelable requires this static CREATOR; createFromParcel rebuilds through the protected
     * Parcel constructor.
     */
    public static final Parcelable.Creator<EventReport> CREATOR = new Parcelable.Creator<EventReport>() {
        @Override
        public EventReport createFromParcel(Parcel in) {
            return new EventReport(in);
        }

        @Override
        public EventReport[] newArray(int size) {
            return new EventReport[size];
        }
    };
}
