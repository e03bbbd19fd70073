// Stand-in for the Google Maps SDK's LatLngBounds (Google Play services cannot run here): a
// latitude range and a longitude range that may cross the 180th meridian; Parcelable, since the
// app passes bounds in extras and bundles.
package com.google.android.gms.maps.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class LatLngBounds implements Parcelable {
    public final LatLng southwest;
    public final LatLng northeast;

    /**
     * A null corner fails here with a bare NullPointerException when its latitude is read. The SDK
     * checks each corner first and names the missing one in the message.
     */
    public LatLngBounds(LatLng southwest, LatLng northeast) {
        if (southwest.latitude > northeast.latitude) {
            throw new IllegalArgumentException("southern latitude exceeds northern latitude ("
                    + southwest.latitude + " > " + northeast.latitude + ")");
        }
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public boolean contains(LatLng point) {
        return southwest.latitude <= point.latitude && point.latitude <= northeast.latitude
                && containsLongitude(point.longitude);
    }

    private boolean containsLongitude(double lng) {
        if (southwest.longitude <= northeast.longitude) {
            return southwest.longitude <= lng && lng <= northeast.longitude;
        }
        return southwest.longitude <= lng || lng <= northeast.longitude;
    }

    /** Degrees travelled eastward from one longitude to the other, in [0, 360). */
    static double eastwardDistance(double from, double to) {
        return ((to - from) % 360.0 + 360.0) % 360.0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof LatLngBounds)) return false;
        LatLngBounds other = (LatLngBounds) o;
        return southwest.equals(other.southwest) && northeast.equals(other.northeast);
    }

    @Override
    public int hashCode() {
        return 31 * southwest.hashCode() + northeast.hashCode();
    }

    @Override
    public String toString() {
        return "LatLngBounds{southwest=" + southwest + ", northeast=" + northeast + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the corners as four bare doubles, southwest first, with no field headers, unlike
        // the SDK's safe-parcel format. CREATOR reads them back in the same order and rechecks the
        // latitudes through the constructor.
        southwest.writeToParcel(dest, flags);
        northeast.writeToParcel(dest, flags);
    }

    public static final Creator<LatLngBounds> CREATOR = new Creator<LatLngBounds>() {
        @Override
        public LatLngBounds createFromParcel(Parcel in) {
            LatLng sw = LatLng.CREATOR.createFromParcel(in);
            LatLng ne = LatLng.CREATOR.createFromParcel(in);
            return new LatLngBounds(sw, ne);
        }

        @Override
        public LatLngBounds[] newArray(int size) {
            return new LatLngBounds[size];
        }
    };

    /** Collects points; build() returns the smallest bounds holding them all. */
    public static final class Builder {
        private double m_south = Double.POSITIVE_INFINITY;
        private double m_north = Double.NEGATIVE_INFINITY;
        private double m_west = Double.NaN;
        private double m_east = Double.NaN;

        public Builder include(LatLng point) {
            m_south = Math.min(m_south, point.latitude);
            m_north = Math.max(m_north, point.latitude);
            double lng = point.longitude;
            if (Double.isNaN(m_west)) {
                m_west = lng;
                m_east = lng;
            } else if (!contains(lng)) {
                if (eastwardDistance(lng, m_west) < eastwardDistance(m_east, lng)) {
                    m_west = lng;
                } else {
                    m_east = lng;
                }
            }
            return this;
        }

        private boolean contains(double lng) {
            if (m_west <= m_east) {
                return m_west <= lng && lng <= m_east;
            }
            return m_west <= lng || lng <= m_east;
        }

        public LatLngBounds build() {
            if (Double.isNaN(m_west)) {
                throw new IllegalStateException("no included points");
            }
            return new LatLngBounds(new LatLng(m_south, m_west), new LatLng(m_north, m_east));
        }
    }
}
