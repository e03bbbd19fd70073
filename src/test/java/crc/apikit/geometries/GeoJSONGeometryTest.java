/*
 * Builds EventMapFeature objects from single-quoted JSON through Jackson and TGEventMapFeature,
 * then checks several things: the geometry type, the paths rendered as lat/lng text, the primary
 * coordinates, a parcel round trip, and detours written back as JSON. GeoJSON positions are
 * longitude first, so the expected text swaps each pair: [-93.3,44.9] reads as 44.9/-93.3.
 */
package crc.apikit.geometries;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.android.gms.maps.model.LatLng;

import crc.apikit.NetworkingHelper;
import crc.eventreportskit.models.EventMapFeature;
import crc.eventreportskit.models.json.TGEventMapFeature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Event map features carry GeoJSON lines: read from the feed, drawn as paths, carried through a
 * parcel (as GeoJSON) and, for detours, written back.
 */
@RunWith(RobolectricTestRunner.class)
public class GeoJSONGeometryTest
{
    private static EventMapFeature feature(String json) throws Exception
    {
        return new EventMapFeature(NetworkingHelper.mapper.readValue(json.replace('\'', '"'), TGEventMapFeature.class));
    }

    /**
     * Writing leaves the position at the end of the data, so it is reset to 0 before reading. The
     * parcel is recycled only after the copy has been built from it.
     */
    private static EventMapFeature throughParcel(EventMapFeature feature)
    {
        Parcel parcel = Parcel.obtain();
        feature.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        EventMapFeature copy = EventMapFeature.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    /**
     * Joins points as lat/lng with spaces between them, so a whole path compares as one string;
     * trim drops the last space.
     */
    private static String path(List<LatLng> points)
    {
        StringBuilder text = new StringBuilder();
        for (LatLng point : points)
        {
            text.append(point.latitude).append('/').append(point.longitude).append(' ');
        }
        return text.toString().trim();
    }

    @Test
    public void lineStringIsReadAsAPathAndSurvivesAParcel() throws Exception
    {
        EventMapFeature feature = feature("{'id':'f1','computedGeometry':{'type':'LineString',"
                + "'coordinates':[[-93.3,44.9],[-93.2,44.95],[-93.1,45.0]]},"
                + "'detours':[{'geometry':{'type':'LineString','coordinates':[[-93.3,44.9],[-93.25,44.8]]},'isOneWay':false}]}");

        assertEquals(GeoJSONGeometryType.LINE_STRING, feature.getGeometryType());
        assertEquals("44.9/-93.3 44.95/-93.2 45.0/-93.1", path(feature.getPath().get(0)));
        // Of the three points, the one asserted as primary is the middle one, 44.95/-93.2.
        assertEquals("44.95/-93.2", path(feature.getPrimaryCoordinates()));

        EventMapFeature copy = throughParcel(feature);
        assertEquals(GeoJSONGeometryType.LINE_STRING, copy.getGeometryType());
        assertEquals("44.9/-93.3 44.95/-93.2 45.0/-93.1", path(copy.getPath().get(0)));

        // the detour's line is written back as the GeoJSON it came as
        JsonNode detour = NetworkingHelper.mapper.valueToTree(feature.getDetours().get(0));
        String expected = "{'geometry':{'type':'LineString','coordinates':[[-93.3,44.9],[-93.25,44.8]]},'isOneWay':false}";
        // Comparing trees rather than strings makes the check ignore key order and whitespace.
        assertEquals(NetworkingHelper.mapper.readTree(expected.replace('\'', '"')), detour);
    }

    @Test
    public void multiLineStringGivesOnePathPerLine() throws Exception
    {
        EventMapFeature feature = feature("{'id':'f2','computedGeometry':{'type':'MultiLineString','coordinates':"
                + "[[[-93.3,44.9],[-93.2,44.9],[-93.1,44.9]],[[-93.0,45.0],[-93.0,45.1]]]}}");

        assertEquals(GeoJSONGeometryType.MULTI_LINE_STRING, feature.getGeometryType());
        EventMapFeature copy = throughParcel(feature);
        // The same checks run on the original and on the parcel copy, so the copy must rebuild
        // both lines.
        for (EventMapFeature each : new EventMapFeature[] {feature, copy})
        {
            List<List<LatLng>> paths = each.getPath();
            assertEquals(2, paths.size());
            assertEquals("44.9/-93.3 44.9/-93.2 44.9/-93.1", path(paths.get(0)));
            assertEquals("45.0/-93.0 45.1/-93.0", path(paths.get(1)));
            // With two lines, the expected primary coordinates are one per line: the middle of the
            // three-point line, then the second point of the two-point line.
            assertEquals("44.9/-93.2 45.1/-93.0", path(each.getPrimaryCoordinates()));
        }
    }

    @Test
    public void unreadableGeometryLeavesTheFeatureWithoutLocation() throws Exception
    {
        // a line of one position is not a line; an unknown type is kept as UNKNOWN
        assertEquals(false, feature("{'id':'f3','computedGeometry':{'type':'LineString','coordinates':[[-93.3,44.9]]}}").haveValidLocation());
        assertEquals(GeoJSONGeometryType.UNKNOWN,
                feature("{'id':'f4','computedGeometry':{'type':'GeometryCollection','geometries':[]}}").getGeometryType());
    }
}
