/*
 * Loads every legend group and item from the map_legend XML resource once, at construction. It
 * works out which groups to show from the currently selected map layers. It registers with the
 * shared layer collection, so any model change drops the cached list of displayed groups and
 * notifies its own listener. The list is rebuilt on the next getDisplayedMapLegendGroups call.
 * Parse and read failures are logged and rethrown unchecked, so construction fails instead of
 * yielding a partial legend.
 */
package crc.carsapp.models.mapLegend;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import crc.apikit.CrcLogger;
import crc.carsapp.R;
import crc.carsapp.collections.MapLayerCollection;
import crc.carsapp.models.mapLayer.MapLayerModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MapLegendManager  implements MapLayerCollection.MapLayerCollectionListener{

    private static final String LOG_TAG = "MapLegendManager";

    public interface LegendManagerListener {
        void onLegendManagerChangeDisplayedGroups(MapLegendManager legendManager);
    }

    private LegendManagerListener m_legendManagerListener;

    private final List<MapLegendGroup> m_allMapLegendGroups;


    public MapLegendManager(Context context) {
        //Map layer models
        MapLayerCollection mapLayerCollection = MapLayerCollection.getSharedInstance(context);
        mapLayerCollection.addModelChangeListener(this);

        //Legend models
        Resources res = context.getResources();
        XmlResourceParser xmlParser = res.getXml(R.xml.map_legend);
        m_allMapLegendGroups = new ArrayList<>();
        MapLegendGroup currentGroup = null;
        try {
            // The scan is flat. Each item is attached to the group whose start tag came most
            // recently in document order, not by nesting.
            while (xmlParser.next() != XmlPullParser.END_DOCUMENT) {
                // Only start tags carry data here. End tags and text are skipped.
                if (xmlParser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = xmlParser.getName();

                if ("mapLegendGroup".equals(name)) {
                    currentGroup = new MapLegendGroup(xmlParser);
                    m_allMapLegendGroups.add(currentGroup);
                }
                if ("mapLegendItem".equals(name)) {
                    currentGroup.addMapLegendItem(new MapLegendItem(xmlParser));
                }
            }

        } catch(XmlPullParserException e){
            CrcLogger.LOG_ERROR(LOG_TAG, "Error parsing map legend XML" + e);
            throw new RuntimeException("Error parsing legend XML", e);
        } catch (IOException e){
            CrcLogger.LOG_ERROR(LOG_TAG, "Error reading map legend XML" + e);
            throw new RuntimeException("Error reading legend XML", e);
        }
    }

    public void setLegendManagerListener(LegendManagerListener legendManagerListener){
        m_legendManagerListener = legendManagerListener;
    }

    //Getters

    private List<MapLegendGroup> m_displayedMapLegendGroups;
    /**
     * Rebuilt only when the cache is null. It collects the ids of the selected layers and keeps
     * each group, in file order, that shares at least one id with them. The break stops a group
     * from being added twice. For example, a group with ids [a, b] is shown when only b is
     * selected.
     */
    public List<MapLegendGroup> getDisplayedMapLegendGroups(Context context){
        if(m_displayedMapLegendGroups == null){
            MapLayerCollection mapLayerCollection = MapLayerCollection.getSharedInstance(context);
            List<MapLayerModel> layers = mapLayerCollection.getSelectedLayers();
            ArrayList<String> layerIds = new ArrayList<>(layers.size());
            for(MapLayerModel model : layers){
                layerIds.add(model.getId());
            }
            // The size is only a capacity hint. The final count can differ from the number of
            // selected layers.
            m_displayedMapLegendGroups = new ArrayList<>(layerIds.size());
            for(MapLegendGroup group : m_allMapLegendGroups){
                for(String groupId : group.getLayerIds()){
                    if(layerIds.contains(groupId)){
                        m_displayedMapLegendGroups.add(group);
                        break;
                    }
                }
            }
        }
        return m_displayedMapLegendGroups;
    }

    private void setDisplayedMapLegendGroups(List<MapLegendGroup> groups){
        // The comparison is by reference. Clearing an already-null cache sends no notification, so
        // the listener fires once between a rebuild and the next change.
        if(m_displayedMapLegendGroups != groups){
            m_displayedMapLegendGroups = groups;
            if(m_legendManagerListener != null) {
                m_legendManagerListener.onLegendManagerChangeDisplayedGroups(this);
            }
        }
    }

    @Override
    public void onMapLayerCollectionModelChange(MapLayerCollection collection, MapLayerModel layer) {
        // Any change to any layer clears the cache, whichever layer it was and whether or not that
        // layer has a legend group.
        setDisplayedMapLegendGroups(null);
    }
}
