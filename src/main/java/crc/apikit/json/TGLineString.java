/*
 * Builds a LineString from a list of LatLng and reads it back as one. Positions are written
 * longitude first, as GeoJSON orders them, and swapped back into LatLng's latitude-first order
 * when read.
 */
package crc.apikit.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

/**
 * A GeoJSON LineString: {"type": "LineString", "coordinates": [[longitude, latitude], ...]}.
 */
public class TGLineString extends TGGeometry
{
    public static final String LINE_STRING_TYPE = "LineString";

    public TGLineString()
    {
        // Starting with an empty array means a new line string is never without coordinates, and
        // the path constructor can append to it straight away.
        setType(LINE_STRING_TYPE);
        setCoordinates(JsonNodeFactory.instance.arrayNode());
    }

    public TGLineString(ArrayList<LatLng> path)
    {
        this();
        for (LatLng position : path)
        {
            // Longitude comes first, as GeoJSON writes it.
            getCoordinates().addArray().add(position.longitude).add(position.latitude);
        }
    }

    /**
     * The path in order; positions that are not pairs of numbers are skipped.
     */
    public ArrayList<LatLng> asLatLngArray()
    {
        ArrayList<LatLng> path = new ArrayList<>();
        ArrayNode coordinates = getCoordinates();
        // setCoordinates can still set null, which gives an empty path.
        if (coordinates != null)
        {
            for (JsonNode position : coordinates)
            {
                if (position.size() >= 2 && position.get(0).isNumber() && position.get(1).isNumber())
                {
                    // Index 1 holds the latitude and index 0 the longitude, the reverse of
                    // LatLng's argument order.
                    path.add(new LatLng(position.get(1).asDouble(), position.get(0).asDouble()));
                }
            }
        }
        return path;
    }
}
