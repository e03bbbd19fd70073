/*
 * Mutable route identifier made of a fips code and a route designator, which can be sent across
 * Android parcels as a two-entry Bundle. Setters fill it after the no-argument constructor, and
 * the Parcel constructor reads back the keys that writeToParcel stores.
 */
package crc.carsapp.models.routes;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class RouteKey implements Parcelable {
    private int m_fips;
    private String m_routeDesignator;

    public RouteKey(){}

    private static final String ROUTE_KEY_FIPS_KEY = "fips";
    private static final String ROUTE_KEY_ROUTE_DESIGNATOR_KEY = "routeDesignator";

    public String getRouteDesignator() {
        // A designator that was never set, or was restored as null, is reported as an empty
        // string, so callers need no null check.
        return m_routeDesignator == null ? "" : m_routeDesignator;
    }

    public void setRouteDesignator(String routeDesignator) {
        this.m_routeDesignator = routeDesignator;
    }

    public int getFips() {
        return m_fips;

    }

    public void setFips(int fips) {
        this.m_fips = fips;
    }

    ///////////////////////////////////////////////////////////////
    //                   Parcelling Support
    ///////////////////////////////////////////////////////////////

    private RouteKey(Parcel in) {
        // Absent keys fall back to Bundle defaults: fips 0 and a null designator.
        Bundle bundle = in.readBundle(RouteKey.class.getClassLoader());

        m_fips = bundle.getInt(ROUTE_KEY_FIPS_KEY);
        m_routeDesignator = bundle.getString(ROUTE_KEY_ROUTE_DESIGNATOR_KEY);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Bundle bundle = new Bundle(2);
        bundle.putInt(ROUTE_KEY_FIPS_KEY, m_fips);
        // Stores the raw field, so a null designator stays null in the parcel.
        bundle.putString(ROUTE_KEY_ROUTE_DESIGNATOR_KEY, m_routeDesignator);

        dest.writeBundle(bundle);
    }

    public static final Parcelable.Creator<RouteKey> CREATOR = new Parcelable.Creator<RouteKey>() {
        public RouteKey createFromParcel(Parcel in) {
            return new RouteKey(in);
        }

        public RouteKey[] newArray(int size) {
            return new RouteKey[size];
        }
    };
}
