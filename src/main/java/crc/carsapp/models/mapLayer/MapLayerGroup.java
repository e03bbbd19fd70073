/*
 * Reads one layer group from an XML layer resource. It keeps the group's title, builds a layer
 * model for each nested mapLayer element, and relays those layers' change events to an outer
 * listener. The constructor expects the parser to sit on the group's start tag. It consumes events
 * through the matching end tag, so the caller's parser ends just past this group. The list of
 * available layers is built lazily and cached, and any availability change clears that cache
 * before the event is forwarded.
 */
package crc.carsapp.models.mapLayer;

import android.content.res.XmlResourceParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MapLayerGroup implements MapLayerModel.MapLayerModelListener{

    public interface MapLayerGroupListener extends MapLayerModel.MapLayerModelListener {

    }

    private String m_title;
    private final MapLayerGroupListener m_listener;
    private final ArrayList<MapLayerModel> m_layers;

    public MapLayerGroup(XmlResourceParser xmlParser, List<String> selectedLayerIds, MapLayerGroupListener listener) throws XmlPullParserException,IOException{
        m_listener = listener;
        // Only the first attribute named "title" is used. Without one, the title stays null.
        for(int i = 0; i < xmlParser.getAttributeCount(); i++){
            if("title".equals(xmlParser.getAttributeName(i))){
                m_title = xmlParser.getAttributeValue(i);
                break;
            }
        }
        m_layers = new ArrayList<>();
        // Depth starts at 1 for the group's own start tag, rises on each start tag and falls on
        // each end tag. For <group><mapLayer/></group> it goes 2, then 1, then 0 at the group's
        // end tag, where the loop stops.
        int depth = 1;
        while (depth != 0) {
            // Text and other event types fall through untouched and only advance the parser.
            switch (xmlParser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;

                case XmlPullParser.START_TAG:
                    depth++;
                    if("mapLayer".equals(xmlParser.getName())){
                        // This group is passed as the layer's listener, so the layer's events
                        // reach the two callbacks below.
                        MapLayerModel layer = new MapLayerModel(xmlParser, selectedLayerIds, this);
                        m_layers.add(layer);
                    }
                    break;
            }
        }
    }

    //Layers

    public String getTitle() {
        return m_title;
    }

    /**
     * Returns the field itself, not a copy, so changes to the returned list change the group.
     */
    public ArrayList<MapLayerModel> getLayers() {
        return m_layers;
    }

    private ArrayList<MapLayerModel> m_availableLayers;
    /**
     * Rebuilt on the first call after construction or after an availability change. It keeps the
     * layers whose isAvailable is true, in their original order.
     */
    public ArrayList<MapLayerModel> getAvailableLayers(){
        if(m_availableLayers == null){
            m_availableLayers = new ArrayList<>(m_layers.size());
            for(MapLayerModel model : m_layers){
                if(model.isAvailable()){
                    m_availableLayers.add(model);
                }
            }
        }
        return m_availableLayers;
    }

    //MapLayerModelListener
    public void onMapLayerAvailabilityChanged(MapLayerModel layer) {
        // Dropping the cache here makes the next getAvailableLayers call filter again with the new
        // availability.
        m_availableLayers = null;
        this.m_listener.onMapLayerAvailabilityChanged(layer);
    }

    public void onMapLayerSelectionChanged(MapLayerModel layer) {
        this.m_listener.onMapLayerSelectionChanged(layer);
    }
}
