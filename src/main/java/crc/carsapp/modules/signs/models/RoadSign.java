/*
 * Wraps one sign record from the sign service and gives typed access to it. Every getter reads
 * through to the wrapped TGRoadSign, so swapping that record with updateWithSign changes what
 * every holder of this object sees. Status and sign-type strings become an enum and boolean
 * checks. Signs sort by route, then by position along it. The object travels as a Parcelable that
 * stores the wrapped record in a Bundle under one key.
 */
package crc.carsapp.modules.signs.models;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import crc.apikit.SortUtils;
import crc.carsapp.modules.signs.models.json.TGRoadSign;
import crc.carsapp.modules.signs.models.json.TGRoadSignDisplayPage;

import java.util.ArrayList;

public class RoadSign implements Comparable<RoadSign>, Parcelable {
    private static final String ROAD_SIGN_KEY = "tgRoadSign";
    private TGRoadSign m_tgRoadSign;

    public enum RoadSignStatus {
        DISPLAYING_MESSAGE,
        BLANK,
        OUT_OF_COMMUNICATION,
        ERROR_OR_FAILURE,
        UNKNOWN
    }

    /**
     * Starts with an empty record so m_tgRoadSign is never null.
     */
    public RoadSign() {
        m_tgRoadSign = new TGRoadSign();
    }

    private RoadSign(Parcel in) {
        // Uses this class's loader so the nested TGRoadSign parcelable can be resolved when the
        // bundle is read.
        Bundle roadSignBundle = in.readBundle(getClass().getClassLoader());
        m_tgRoadSign = roadSignBundle.getParcelable(ROAD_SIGN_KEY);
    }

    public void updateWithSign(TGRoadSign tgRoadSign) {
        // Replaces the whole record rather than merging, so every field now comes from the new
        // one.
        m_tgRoadSign = tgRoadSign;
    }

    @Override
    public int compareTo(RoadSign o) {
        // Signs on different routes are ordered by route designator; only signs on the same route
        // are ordered by linear reference.
        int comparisonResult = SortUtils.routeDesignatorComparison(getRouteId(), o.getRouteId());
        if (comparisonResult == 0) {
            comparisonResult = SortUtils.linearReferenceComparator(this.getLinearReference(), o.getLinearReference());
        }

        return comparisonResult;
    }

    public String getId() { return m_tgRoadSign.getId(); }
    public String getIdForDisplay() { return  m_tgRoadSign.getIdForDisplay(); }
    public String getName() { return m_tgRoadSign.getName(); }
    public String getAgencyId() {return m_tgRoadSign.getAgencyId();}
    public String getAgencyName() { return  m_tgRoadSign.getAgencyName();
    }

    public String getRouteId() { return m_tgRoadSign.getLocation().getRouteId(); }
    public double getLinearReference() { return m_tgRoadSign.getLocation().getLinearReference(); }

    public RoadSignStatus getStatus() {
        // Any other string, including null, stays UNKNOWN, since the constant sits on the left of
        // equals.
        RoadSignStatus status = RoadSignStatus.UNKNOWN;

        String signStatus = m_tgRoadSign.getStatus();
        if ("DISPLAYING_MESSAGE".equals(signStatus)) {
            status = RoadSignStatus.DISPLAYING_MESSAGE;
        } else if ("BLANK".equals(signStatus)) {
            status = RoadSignStatus.BLANK;
        } else if ("OUT_OF_COMMUNICATION".equals(signStatus)) {
            status = RoadSignStatus.OUT_OF_COMMUNICATION;
        } else if ("ERROR_OR_FAILURE".equals(signStatus)) {
            status = RoadSignStatus.ERROR_OR_FAILURE;
        }

        return status;
    }

    /**
     * Builds a new LatLng on each call.
     */
    public LatLng getLatLng() { return new LatLng(m_tgRoadSign.getLocation().getLatitude(), m_tgRoadSign.getLocation().getLongitude()); }
    public double getPerpendicularRadiansOffset() { return m_tgRoadSign.getLocation().getPerpendicularRadiansForDirectionOfTravel(); }

    public ArrayList<TGRoadSignDisplayPage> getPages() {
        return(m_tgRoadSign.getDisplay().getPages());
    }

    public boolean isActive() {
        RoadSignStatus status = getStatus();

        // Only DISPLAYING_MESSAGE counts as active; BLANK, OUT_OF_COMMUNICATION, ERROR_OR_FAILURE
        // and UNKNOWN do not.
        return(status == RoadSignStatus.DISPLAYING_MESSAGE);
    }

    public boolean isImageSign() {
        // Both plain image signs and image travel time signs count.
        return("VMS_IMAGE".equals(m_tgRoadSign.getProperties().getSignType()) || "VMS_IMAGE_TRAVEL_TIME".equals(m_tgRoadSign.getProperties().getSignType()));
    }

    public boolean isCMSType() {
        return("CMS".equals(m_tgRoadSign.getProperties().getSignType()));
    }

    public boolean isOverlayType() {
        return("OVERLAY_TRAVEL_TIME".equals(m_tgRoadSign.getProperties().getSignType()));
    }

    public boolean isTravelTimeImageSign() {
        // True only for VMS_IMAGE_TRAVEL_TIME.
        return isImageSign() && "VMS_IMAGE_TRAVEL_TIME".equals(m_tgRoadSign.getProperties().getSignType());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write out our necessary data
        Bundle roadSignBundle = new Bundle(1);
        // Must match the key read in the Parcel constructor; both use ROAD_SIGN_KEY.
        roadSignBundle.putParcelable(ROAD_SIGN_KEY, m_tgRoadSign);
        dest.writeBundle(roadSignBundle);
    }

    // Static creator for our class
    public static final Parcelable.Creator<RoadSign> CREATOR = new Parcelable.Creator<RoadSign>() {
        @Override
        public RoadSign createFromParcel(Parcel in) {
            // Reverses writeToParcel through the private constructor.
            return new RoadSign(in);
        }

        @Override
        public RoadSign[] newArray(int size) {
            return new RoadSign[size];
        }
    };
}
