/*
 * Reads the bundled predefined_roads XML resource and turns each road element into a
 * PredefinedRoadway, in document order. Parsing stops at the first XML or IO error, which is
 * logged, and the list built up to that point is returned. Callers may therefore get a partial or
 * empty list, but never an exception.
 */
package crc.carsapp.models.predefinedRoadways;

import android.content.Context;
import android.content.res.XmlResourceParser;

import crc.apikit.CrcLogger;
import crc.carsapp.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PredefinedRoadwayFactory {
    private static final String LOG_TAG = "PredefinedRoadwayFactory";

    public static List<PredefinedRoadway> getPredefinedRoadwaysFromResources(Context context){

        XmlResourceParser xrp = context.getResources().getXml(R.xml.predefined_roads);

        ArrayList<PredefinedRoadway> predefinedRoadways = new ArrayList<>();

        try{
            int eventType = xrp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT){
                if (eventType == XmlPullParser.START_TAG){
                    if ("road".equals(xrp.getName())){
                        // A road without a fips attribute gets 0.
                        int fips = xrp.getAttributeIntValue(null, "fips", 0);
                        // Null when the attribute is absent; the roadway is still added.
                        String routeDesignator = xrp.getAttributeValue(null, "routeDesignator");

                        predefinedRoadways.add(new PredefinedRoadway(routeDesignator, fips));

                    }
                }
                eventType = xrp.next();
            }
        }catch (XmlPullParserException err){
            CrcLogger.LOG_ERROR(LOG_TAG, "XML Error parsing predefined roadway list\n" + err);
        }catch (IOException err){
            CrcLogger.LOG_ERROR(LOG_TAG, "IO Error parsing predefined roadway list\n" + err);
        }finally {
            // Closing in finally releases the resource parser on success and on both error paths.
            xrp.close();
        }

        return predefinedRoadways;
    }

}
