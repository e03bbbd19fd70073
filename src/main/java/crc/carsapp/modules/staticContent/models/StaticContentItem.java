/*
 * A single static content entry, bound from JSON and carried between Android components as a
 * Parcelable. Setting the geometry derives m_latLng from a Point's coordinates; for other geometry
 * types the previous value is kept. compareTo gives the sort order used by the collection: route
 * designator first, then linear reference. All eight fields are packed into one Bundle when
 * parcelled.
 */
package crc.carsapp.modules.staticContent.models;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.google.android.gms.maps.model.LatLng;

import crc.apikit.SortUtils;
import crc.apikit.json.TGGeometry;

import java.util.ArrayList;

public class StaticContentItem implements Comparable<StaticContentItem>, Parcelable {

    private static final String STATIC_CONTENT_ITEM_ID_KEY = "id";
    private static final String STATIC_CONTENT_ITEM_GEOMETRY_KEY = "geometry";
    private static final String STATIC_CONTENT_ITEM_TITLE_KEY = "title";
    private static final String STATIC_CONTENT_ITEM_ROUTE_DESIGNATOR_KEY = "routeDesignator";
    private static final String STATIC_CONTENT_ITEM_ICON_NAME_KEY = "iconName";
    private static final String STATIC_CONTENT_ITEM_LINEAR_REFERENCE_KEY = "linearReference";
    private static final String STATIC_CONTENT_ITEM_INFO_SECTIONS_KEY = "info";
    private static final String STATIC_CONTENT_ITEM_LAT_LNG_KEY = "latLng";

    private String m_id = "";
    private TGGeometry m_geometry;
    private String m_title;
    private String m_routeDesignator;
    private String m_iconName;
    private double m_linearReference;
    private ArrayList<StaticContentItemInfoSection> m_infoSections = new ArrayList<>();
    /**
     * This (0, 0) default remains unless a Point geometry is set.
     */
    private LatLng m_latLng = new LatLng(0, 0);

    public StaticContentItem() { }

    //
    // Parcelable
    //

    private StaticContentItem(Parcel source) {
        // The class loader lets the geometry, LatLng and info section Parcelables be rebuilt.
        Bundle bundle = source.readBundle(StaticContentItem.class.getClassLoader());
        m_id = bundle.getString(STATIC_CONTENT_ITEM_ID_KEY, "");
        m_geometry = bundle.getParcelable(STATIC_CONTENT_ITEM_GEOMETRY_KEY);
        m_title = bundle.getString(STATIC_CONTENT_ITEM_TITLE_KEY);
        m_routeDesignator = bundle.getString(STATIC_CONTENT_ITEM_ROUTE_DESIGNATOR_KEY);
        m_iconName = bundle.getString(STATIC_CONTENT_ITEM_ICON_NAME_KEY);
        m_linearReference = bundle.getDouble(STATIC_CONTENT_ITEM_LINEAR_REFERENCE_KEY);
        m_infoSections = bundle.getParcelableArrayList(STATIC_CONTENT_ITEM_INFO_SECTIONS_KEY);
        // m_latLng is restored directly from the Bundle rather than derived again, because this
        // constructor assigns m_geometry without calling setGeometry.
        m_latLng = bundle.getParcelable(STATIC_CONTENT_ITEM_LAT_LNG_KEY);
    }

    public static final Parcelable.Creator<StaticContentItem> CREATOR = new Parcelable.Creator<StaticContentItem>() {

        @Override
        public StaticContentItem createFromParcel(Parcel source) {
            return new StaticContentItem(source);
        }

        @Override
        public StaticContentItem[] newArray(int size) {
            return new StaticContentItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The capacity of eight matches the eight keys written below.
        Bundle bundle = new Bundle(8);

        bundle.putString(STATIC_CONTENT_ITEM_ID_KEY, m_id);
        bundle.putParcelable(STATIC_CONTENT_ITEM_GEOMETRY_KEY, m_geometry);
        bundle.putString(STATIC_CONTENT_ITEM_TITLE_KEY, m_title);
        bundle.putString(STATIC_CONTENT_ITEM_ROUTE_DESIGNATOR_KEY, m_routeDesignator);
        bundle.putString(STATIC_CONTENT_ITEM_ICON_NAME_KEY, m_iconName);
        bundle.putDouble(STATIC_CONTENT_ITEM_LINEAR_REFERENCE_KEY, m_linearReference);
        bundle.putParcelableArrayList(STATIC_CONTENT_ITEM_INFO_SECTIONS_KEY, m_infoSections);
        bundle.putParcelable(STATIC_CONTENT_ITEM_LAT_LNG_KEY, m_latLng);

        dest.writeBundle(bundle);
    }

    //
    // Comparable
    //

    @Override
    public int compareTo(StaticContentItem other) {

        // Designators are compared first. Only when SortUtils reports them equal does the linear
        // reference decide the order; for example, two items on the same route with references 5.0
        // and 12.5 are ordered by those numbers.
        int stringComparison = SortUtils.routeDesignatorComparison(this.m_routeDesignator, other.m_routeDesignator);

        return stringComparison == 0 ? SortUtils.linearReferenceComparator(this.m_linearReference, other.m_linearReference) : stringComparison;
    }

    //
    // Getters / Setters
    //

    public String getId() {
        return m_id;
    }

    public void setId(String id) {
        m_id = id;
    }

    public String getTitle() {
        return m_title;
    }

    public void setTitle(String title) {
        m_title = title;
    }

    public String getRouteDesignator() {
        return m_routeDesignator;
    }

    public void setRouteDesignator(String routeDesignator) {
        m_routeDesignator = routeDesignator;
    }

    public String getIconName() {
        return m_iconName;
    }

    public void setIconName(String iconName) {
        m_iconName = iconName;
    }

    public double getLinearReference() {
        return m_linearReference;
    }

    public void setLinearReference(double linearReference) {
        m_linearReference = linearReference;
    }

    /**
     * The JSON key "info" is bound to this list; Jackson applies the rename to the matching
     * setInfoSections as well.
     */
    @SuppressWarnings("WeakerAccess")
    @JsonProperty(STATIC_CONTENT_ITEM_INFO_SECTIONS_KEY)
    public ArrayList<StaticContentItemInfoSection> getInfoSections() {
        return m_infoSections;
    }

    public void setInfoSections(ArrayList<StaticContentItemInfoSection> infoSections) {
        m_infoSections = infoSections;
    }

    public TGGeometry getGeometry() {
        return m_geometry;
    }

    public void setGeometry(TGGeometry geometry) {
        m_geometry = geometry;

        // Each time the geometry is set, including during JSON binding, the primary coordinate is
        // derived again.
        determinePrimaryCoordinate();
    }

    /**
     * This value is derived from the geometry, so it is not read from or written to JSON.
     */
    @JsonIgnore
    public LatLng getLatLng() {
        return m_latLng;
    }

    private void determinePrimaryCoordinate() {
        // Null geometry and non-Point types leave m_latLng at its previous value.
        if (m_geometry != null && "Point".equals(m_geometry.getType())) {
            ArrayNode coordinateArray = m_geometry.getCoordinates();

            // The coordinates are stored longitude first. [-105.0, 39.7] gives LatLng(39.7,
            // -105.0).
            JsonNode lat = coordinateArray.get(1);
            JsonNode lng = coordinateArray.get(0);

            // asDouble returns the given default (1.0 for latitude, 0.0 for longitude) when a node
            // cannot be converted to a number.
            m_latLng = new LatLng(lat.asDouble(1.0), lng.asDouble(0.0));
        }
    }
}
