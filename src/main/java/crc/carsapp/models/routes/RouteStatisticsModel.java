/*
 * Per-route statistics record made of a RouteKey plus a classification, a name-override value and
 * a total count. It is populated through setters and passed between Android components as a
 * parcelled Bundle. Instances sort by route designator, and the derived designator and fips
 * getters read through the route key, so the key must be set before sorting or calling them.
 */
package crc.carsapp.models.routes;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;

import crc.apikit.SortUtils;

public class RouteStatisticsModel implements Comparable<RouteStatisticsModel>, Parcelable {
    private RouteKey m_routeKey;
    private int m_routeClassification;
    private int m_routeNameOverride;
    private int m_totalCount;

    public RouteStatisticsModel() {}

    /**
     * Ordering comes from SortUtils.routeDesignatorComparison on designators only. Fips, counts
     * and classification play no part, so two routes sharing a designator compare as 0.
     */
    @Override
    public int compareTo(RouteStatisticsModel other) {
        return SortUtils.routeDesignatorComparison(getRouteDesignator(), other.getRouteDesignator());
    }

    public RouteKey getRouteKey() {
        return m_routeKey;
    }

    public void setRouteKey(RouteKey routeKey) {
        this.m_routeKey = routeKey;
    }

    public int getRouteClassification() {
        return m_routeClassification;
    }

    public void setRouteClassification(int routeClassification) {
        this.m_routeClassification = routeClassification;
    }

    public int getRouteNameOverride() {
        return m_routeNameOverride;
    }

    public void setRouteNameOverride(int routeNameOverride) {
        this.m_routeNameOverride = routeNameOverride;
    }

    public int getTotalCount() {
        return m_totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.m_totalCount = totalCount;
    }

    /**
     * Excluded from JSON because the value already lives in the route key; without it, Jackson
     * would write it out as an extra property.
     */
    @JsonIgnore
    public String getRouteDesignator() {
        // An unset designator inside the key comes back as "" via RouteKey.getRouteDesignator.
        return m_routeKey.getRouteDesignator();
    }

    @JsonIgnore
    public int getFips() {
        return m_routeKey.getFips();
    }

    ///////////////////////////////////////////////////////////////
    //                   Parcelling Support
    ///////////////////////////////////////////////////////////////

    private static final String ROUTE_STATISTICS_ROUTE_KEY_KEY = "routeKey";
    private static final String ROUTE_STATISTICS_ROUTE_CLASSIFICATION_KEY = "routeClassification";
    private static final String ROUTE_STATISTICS_ROUTE_NAME_OVERRIDE_KEY = "routeNameOverride";
    private static final String ROUTE_STATISTICS_ROUTE_TOTAL_COUNT_KEY = "totalCount";

    private RouteStatisticsModel(Parcel in) {
        // This class's loader is used so the nested RouteKey can be recreated from the bundle.
        Bundle bundle = in.readBundle(RouteStatisticsModel.class.getClassLoader());

        // A null key round-trips as null.
        m_routeKey = bundle.getParcelable(ROUTE_STATISTICS_ROUTE_KEY_KEY);
        m_routeClassification = bundle.getInt(ROUTE_STATISTICS_ROUTE_CLASSIFICATION_KEY);
        m_routeNameOverride = bundle.getInt(ROUTE_STATISTICS_ROUTE_NAME_OVERRIDE_KEY);
        m_totalCount = bundle.getInt(ROUTE_STATISTICS_ROUTE_TOTAL_COUNT_KEY);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Bundle bundle = new Bundle(3);

        // The RouteKey is nested as its own Parcelable, so its writeToParcel runs when this bundle
        // is written.
        bundle.putParcelable(ROUTE_STATISTICS_ROUTE_KEY_KEY, m_routeKey);
        bundle.putInt(ROUTE_STATISTICS_ROUTE_CLASSIFICATION_KEY, m_routeClassification);
        bundle.putInt(ROUTE_STATISTICS_ROUTE_NAME_OVERRIDE_KEY, m_routeNameOverride);
        bundle.putInt(ROUTE_STATISTICS_ROUTE_TOTAL_COUNT_KEY, m_totalCount);

        dest.writeBundle(bundle);
    }

    public static final Parcelable.Creator<RouteStatisticsModel> CREATOR = new Parcelable.Creator<RouteStatisticsModel>() {
        public RouteStatisticsModel createFromParcel(Parcel in) {
            return new RouteStatisticsModel(in);
        }

        public RouteStatisticsModel[] newArray(int size) {
            return new RouteStatisticsModel[size];
        }
    };
}
