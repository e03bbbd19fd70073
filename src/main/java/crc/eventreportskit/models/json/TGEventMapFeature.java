/*
 * Holds one event's map feature, filled from JSON through its setters and carried across a Parcel
 * in a single Bundle. The computed geometry arrives as a TGGeometry and is turned into a
 * GeoJSONGeometry by GeoJSONGeometryFactory when set. Its getter is hidden from JSON, so only the
 * setter takes part. writeToParcel and the private constructor behind CREATOR use the same seven
 * keys, with the nested objects stored as Parcelables.
 */
package crc.eventreportskit.models.json;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import crc.apikit.geometries.GeoJSONGeometry;
import crc.apikit.geometries.GeoJSONGeometryFactory;
import crc.apikit.json.TGGeometry;
import crc.apikit.json.TGLatLngRect;
import crc.eventreportskit.models.DetourInfo;

import java.util.ArrayList;

/**
 * Parcelable map feature of one event, stored in a single keyed Bundle like TGEventReport.
 * JSON: {"id", "key" (changes whenever the feature changes; sent back as a known key),
 * "priority": int, "bounds": TGLatLngRect, "representation": TGEventRepresentation,
 * "computedGeometry": a GeoJSON geometry (TGGeometry), "detours": [DetourInfo
 * {"geometry": GeoJSON LineString, "isOneWay"}]}.
 */
public class TGEventMapFeature implements Parcelable
{
    public static final Parcelable.Creator<TGEventMapFeature> CREATOR = new Parcelable.Creator<TGEventMapFeature>()
    {
        public TGEventMapFeature createFromParcel(Parcel in)
        {
            return new TGEventMapFeature(in);
        }

        public TGEventMapFeature[] newArray(int size)
        {
            return new TGEventMapFeature[size];
        }
    };

    private static final String ID_KEY = "id";
    private static final String KEY_KEY = "key";
    private static final String PRIORITY_KEY = "priority";
    private static final String BOUNDS_KEY = "bounds";
    private static final String REPRESENTATION_KEY = "representation";
    private static final String COMPUTED_GEOMETRY_KEY = "computedGeometry";
    private static final String DETOURS_KEY = "detours";

    private String m_id = "";
    /**
     * The key has no default and stays null until set.
     */
    private String m_key;
    private int m_priority;
    /**
     * Bounds start as an empty rectangle so a new feature never hands out null bounds.
     */
    private TGLatLngRect m_bounds = new TGLatLngRect();
    /**
     * Never null for a new feature: the id-only stub and the point styles set a line width on it.
     */
    private TGEventRepresentation m_representation = new TGEventRepresentation();
    /**
     * Null until a geometry is set.
     */
    private GeoJSONGeometry m_computedGeometry;
    private ArrayList<DetourInfo> m_detours = new ArrayList<>();

    /**
     * The priority defaults to 5, as for an event report.
     */
    public TGEventMapFeature()
    {
        m_priority = 5;
    }

    private TGEventMapFeature(Parcel in)
    {
        Bundle b = in.readBundle(TGEventMapFeature.class.getClassLoader());
        m_id = b.getString(ID_KEY, "");
        // Unlike the id, the key is read without a fallback, so a null key survives the round trip
        // as null.
        m_key = b.getString(KEY_KEY);
        // getInt gives 0 for a missing entry, not the constructor's 5, so the priority keeps its
        // value only because writeToParcel always writes it.
        m_priority = b.getInt(PRIORITY_KEY);
        // readBundle was given this class's class loader, which lets the Bundle rebuild the nested
        // Parcelables. A null written for any of them reads back as null, so the non-null field
        // defaults hold only for features made with new.
        m_bounds = b.getParcelable(BOUNDS_KEY);
        m_representation = b.getParcelable(REPRESENTATION_KEY);
        m_computedGeometry = b.getParcelable(COMPUTED_GEOMETRY_KEY);
        m_detours = b.getParcelableArrayList(DETOURS_KEY);
    }

    public int describeContents()
    {
        return 0;
    }

    public String getId()
    {
        return m_id;
    }

    public void setId(String id)
    {
        m_id = id;
    }

    public String getKey()
    {
        return m_key;
    }

    public void setKey(String key)
    {
        m_key = key;
    }

    public int getPriority()
    {
        return m_priority;
    }

    public void setPriority(int priority)
    {
        m_priority = priority;
    }

    public TGLatLngRect getBounds()
    {
        return m_bounds;
    }

    public void setBounds(TGLatLngRect bounds)
    {
        m_bounds = bounds;
    }

    public TGEventRepresentation getRepresentation()
    {
        return m_representation;
    }

    public void setRepresentation(TGEventRepresentation representation)
    {
        m_representation = representation;
    }

    /**
     * The geometry is only read from JSON, as GeoJSON, through the setter below.
     */
    @JsonIgnore
    public GeoJSONGeometry getComputedGeometry()
    {
        return m_computedGeometry;
    }

    @JsonProperty(COMPUTED_GEOMETRY_KEY)
    public void setComputedGeometry(TGGeometry computedGeometry)
    {
        // The conversion happens as the value is set, so the field only ever holds the GeoJSON
        // form the getter returns.
        m_computedGeometry = GeoJSONGeometryFactory.createGeoJSONGeometryFromJSONObject(computedGeometry);
    }

    public ArrayList<DetourInfo> getDetours()
    {
        return m_detours;
    }

    public void setDetours(ArrayList<DetourInfo> detours)
    {
        m_detours = detours;
    }

    public void writeToParcel(Parcel out, int flags)
    {
        // The capacity of 7 fits the seven entries, one per key constant.
        Bundle b = new Bundle(7);
        b.putString(ID_KEY, m_id);
        b.putString(KEY_KEY, m_key);
        b.putInt(PRIORITY_KEY, m_priority);
        b.putParcelable(BOUNDS_KEY, m_bounds);
        b.putParcelable(REPRESENTATION_KEY, m_representation);
        b.putParcelable(COMPUTED_GEOMETRY_KEY, m_computedGeometry);
        b.putParcelableArrayList(DETOURS_KEY, m_detours);
        out.writeBundle(b);
    }
}
