/*
 * Holds a GeoJSON geometry's type string and coordinates array as read from JSON, and carries them
 * through a parcel. writeToParcel puts a Bundle with the type and the coordinates as JSON text.
 * The parcel constructor reads the same keys and parses the text back with
 * NetworkingHelper.mapper.
 */
package crc.apikit.json;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import crc.apikit.NetworkingHelper;

import java.io.IOException;

/**
 * A GeoJSON geometry as it comes over the wire: {"type": "Point" | "MultiPoint" | "LineString" |
 * "MultiLineString" | "Polygon" | "MultiPolygon", "coordinates": [...]}, positions written
 * [longitude, latitude] and nested per type. The coordinates travel in a parcel as JSON text.
 */
public class TGGeometry implements Parcelable
{
    public static final Parcelable.Creator<TGGeometry> CREATOR = new Parcelable.Creator<TGGeometry>()
    {
        public TGGeometry createFromParcel(Parcel in)
        {
            return new TGGeometry(in);
        }

        public TGGeometry[] newArray(int size)
        {
            return new TGGeometry[size];
        }
    };

    private static final String TYPE_KEY = "type";
    private static final String COORDINATES_KEY = "coordinates";

    private String m_type;
    private ArrayNode m_coordinates;

    public TGGeometry() { }

    /**
     * A key that is missing from the Bundle reads back as null.
     */
    protected TGGeometry(Parcel in)
    {
        Bundle b = in.readBundle(TGGeometry.class.getClassLoader());
        m_type = b.getString(TYPE_KEY);
        String coordinates = b.getString(COORDINATES_KEY);
        // Coordinates written as null stay null here.
        if (coordinates != null)
        {
            try
            {
                JsonNode node = NetworkingHelper.mapper.readTree(coordinates);
                // Text that parses to something other than an array is dropped rather than cast.
                // That includes parse failures, which land in the catch below. The object then has
                // a type but no coordinates, which GeoJSONGeometryFactory reports as an error for
                // any supported type.
                m_coordinates = node.isArray() ? (ArrayNode) node : null;
            }
            catch (IOException e)
            {
                m_coordinates = null;
            }
        }
    }

    public int describeContents()
    {
        return 0;
    }

    public String getType()
    {
        return m_type;
    }

    public void setType(String type)
    {
        m_type = type;
    }

    public ArrayNode getCoordinates()
    {
        return m_coordinates;
    }

    public void setCoordinates(ArrayNode coordinates)
    {
        m_coordinates = coordinates;
    }

    public void writeToParcel(Parcel out, int flags)
    {
        Bundle b = new Bundle(2);
        b.putString(TYPE_KEY, m_type);
        // Jackson's toString gives the array's JSON text, which the parcel constructor parses
        // back.
        b.putString(COORDINATES_KEY, m_coordinates != null ? m_coordinates.toString() : null);
        out.writeBundle(b);
    }
}
