/*
 * Holds a route shape's id, bounding rectangle and geometry, and carries them across Android
 * components as a Parcelable. writeToParcel packs the three fields into one Bundle under fixed
 * string keys. The private Parcel constructor, reached through CREATOR, reads that Bundle back
 * with the same keys, so keys and field types must change together on both sides.
 */
package crc.carsapp.models.routes.json;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import crc.apikit.json.TGGeometry;
import crc.apikit.json.TGLatLngRect;

public class TGRouteShape implements Parcelable {
    private static final String ROUTE_SHAPE_ID_KEY = "id";
    private static final String ROUTE_SHAPE_BOUNDS_KEY = "bounds";
    private static final String ROUTE_SHAPE_GEOMETRY_KEY = "geometry";

    /**
     * Field defaults give a shape made with the no-argument constructor a non-null id, bounds and
     * geometry.
     */
    private String m_id = "";
    private TGLatLngRect m_bounds = new TGLatLngRect();
    private TGGeometry m_geometry = new TGGeometry();

    public String getId() {
        return m_id;
    }

    public void setId(String id) {
        this.m_id = id;
    }

    public TGLatLngRect getBounds() {
        return m_bounds;
    }

    public void setBounds(TGLatLngRect bounds) {
        this.m_bounds = bounds;
    }

    public TGGeometry getGeometry() {
        return m_geometry;
    }

    public void setGeometry(TGGeometry geometry) {
        this.m_geometry = geometry;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Bundle bundle = new Bundle(3);
        bundle.putString(ROUTE_SHAPE_ID_KEY, m_id);
        bundle.putParcelable(ROUTE_SHAPE_BOUNDS_KEY, m_bounds);
        bundle.putParcelable(ROUTE_SHAPE_GEOMETRY_KEY, m_geometry);
        dest.writeBundle(bundle);
    }

    public static final Parcelable.Creator<TGRouteShape> CREATOR
            = new Parcelable.Creator<TGRouteShape>() {

        @Override
        public TGRouteShape createFromParcel(Parcel parcel) {
            return new TGRouteShape(parcel);
        }

        @Override
        public TGRouteShape[] newArray(int i) {
            return new TGRouteShape[i];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public TGRouteShape() {
    }

    private TGRouteShape(Parcel src) {
        // The class loader lets the Bundle rebuild the nested TGLatLngRect and TGGeometry
        // Parcelables when they are read.
        Bundle bundle = src.readBundle(TGRouteShape.class.getClassLoader());
        // The two-argument getString yields "" when the key is absent or maps to null.
        m_id = bundle.getString(ROUTE_SHAPE_ID_KEY, "");
        // Unlike the field defaults, bounds and geometry come back null here if the key was
        // absent.
        m_bounds = bundle.getParcelable(ROUTE_SHAPE_BOUNDS_KEY);
        m_geometry = bundle.getParcelable(ROUTE_SHAPE_GEOMETRY_KEY);
    }
}
