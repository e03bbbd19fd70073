package crc.apikit.geometries;

import android.os.Parcel;
import android.os.Parcelable;

import com.vividsolutions.jts.geom.Geometry;

import crc.apikit.json.TGGeometry;

/**
 * A GeoJSON geometry held as a JTS geometry (x = longitude, y = latitude) with its GeoJSON type.
 * Callers cast getGeometry() by getType(): Point, MultiPoint, LineString, MultiLineString,
 * Polygon or MultiPolygon. In a parcel it travels as its GeoJSON form.
 */
public class GeoJSONGeometry implements Parcelable
{
    /**
     * Reads exactly what writeToParcel writes: one TGGeometry parcelable in GeoJSON form.
     */
    public static final Parcelable.Creator<GeoJSONGeometry> CREATOR = new Parcelable.Creator<GeoJSONGeometry>()
    {
        public GeoJSONGeometry createFromParcel(Parcel in)
        {
            TGGeometry json = in.readParcelable(TGGeometry.class.getClassLoader());
            GeoJSONGeometry geometry = GeoJSONGeometryFactory.createGeoJSONGeometryFromJSONObject(json);
            // an unreadable parcel still yields an object, of type UNKNOWN
            return geometry != null ? geometry : new GeoJSONGeometry(GeoJSONGeometryType.UNKNOWN, null);
        }

        public GeoJSONGeometry[] newArray(int size)
        {
            return new GeoJSONGeometry[size];
        }
    };

    private final GeoJSONGeometryType m_type;
    private final Geometry m_geometry;

    /**
     * Package-private so only the geometries package builds one; the JTS geometry is null for
     * UNKNOWN.
     */
    GeoJSONGeometry(GeoJSONGeometryType type, Geometry geometry)
    {
        m_type = type;
        m_geometry = geometry;
    }

    public GeoJSONGeometryType getType()
    {
        return m_type;
    }

    public Geometry getGeometry()
    {
        return m_geometry;
    }

    public int describeContents()
    {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags)
    {
        // An UNKNOWN geometry writes a null type and no coordinates, which reads back as UNKNOWN;
        // the unsupported type name it came from is not kept.
        out.writeParcelable(GeoJSONGeometryFactory.createJSONObjectFromGeoJSONGeometry(this), flags);
    }
}
