/*
 * Loads the map layer definitions from the map_layers XML resource into groups and into a flat
 * list of all layers, and restores the saved selection from shared preferences; one shared
 * instance is kept. Groups report availability and selection changes back through the group
 * listener callbacks, and the collection then drops its cached selected list, applies disable
 * rules and passes the change on to each registered model-change listener. An availability pass
 * rereads the XML, starts a check on each layer that is not always available, and fires a one-shot
 * listener once every started check has returned. The flat-index methods walk the groups in order
 * over their available layers only, so they agree with getMapLayerCount.
 */
package crc.carsapp.collections;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;

import crc.apikit.CrcLogger;
import crc.carsapp.R;
import crc.carsapp.models.mapLayer.MapLayerGroup;
import crc.carsapp.models.mapLayer.MapLayerModel;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MapLayerCollection implements MapLayerGroup.MapLayerGroupListener
{
    /**
     * Receives every availability or selection change relayed from any group, together with the
     * layer that changed.
     */
    public interface MapLayerCollectionListener
    {
        void onMapLayerCollectionModelChange(MapLayerCollection collection, MapLayerModel model);
    }

    /**
     * One-shot callback, fired once all the availability checks started by one
     * checkLayerAvailability pass have returned.
     */
    public interface OnLayerAvailabilityReturnedListener
    {
        void onMapLayerCollectionAvailabilityReturned(MapLayerCollection collection);
    }

    private static final String LOG_TAG = "MapLayerCollection";

    /**
     * Every layer of every group in XML order, unavailable ones included; filled only in the
     * constructor.
     */
    private final ArrayList<MapLayerModel> m_mapLayers;
    private final ArrayList<MapLayerGroup> m_layerGroups;
    /**
     * A HashSet, so adding the same listener twice registers it once, and the notification order
     * is not defined.
     */
    private final Collection<MapLayerCollectionListener> m_modelChangeListeners = new HashSet<>();
    /**
     * Checks started in the current pass; a pass counts as running while this is larger than
     * m_checkAvailableReturnCount.
     */
    private int m_checkAvailableCount;
    private int m_checkAvailableReturnCount;
    /**
     * Held weakly so the collection does not keep the listener alive; it is cleared after it fires
     * or when a pass starts no checks.
     */
    private WeakReference<OnLayerAvailabilityReturnedListener> m_layerAvailabilityListener;
    /**
     * Lazily built cache of the selected layers; it is reset to null on every availability or
     * selection change, so the next getSelectedLayers rebuilds it.
     */
    private ArrayList<MapLayerModel> m_selectedLayers;

    private static MapLayerCollection SHARED_INSTANCE;

    private static final String MAP_LAYER_COLLECTION_PREFERENCES_FILENAME = "MapLayerCollectionPrefs";
    private static final String SHARED_PREFERENCES_SELECTED_IDS_DELIMITER = ",";
    private static final String SHARED_PREFERENCES_SELECTED_IDS_KEY = "selectedIds";

    /**
     * Returns null when nothing was ever saved; otherwise the stored string is split on commas, so
     * "a,b" gives ["a", "b"]. Arrays.asList gives a fixed-size list, so callers cannot add or
     * remove entries.
     */
    private static List<String> getSavedSelectedLayerIds(Context context)
    {
        SharedPreferences pref;
        pref = context.getSharedPreferences(MAP_LAYER_COLLECTION_PREFERENCES_FILENAME, Context.MODE_PRIVATE);

        String selectedLayers = pref.getString(SHARED_PREFERENCES_SELECTED_IDS_KEY, null);

        List<String> idList = null;
        if (null != selectedLayers)
        {
            String[] selectedIds = selectedLayers.split(SHARED_PREFERENCES_SELECTED_IDS_DELIMITER);

            idList = Arrays.asList(selectedIds);
        }

        return idList;
    }

    /**
     * Pulls parser events until END_DOCUMENT; at each mapLayerGroup start tag a MapLayerGroup is
     * built from the parser, the saved ids and this collection as its listener, and its layers are
     * appended to the flat list.
     */
    public MapLayerCollection(Context context)
    {
        Resources resources = context.getResources();
        XmlResourceParser parser = resources.getXml(R.xml.map_layers);

        m_mapLayers = new ArrayList<>();
        m_layerGroups = new ArrayList<>();

        int eventType;
        try
        {
            // The saved ids are read once, before parsing, so every group gets the same list; the
            // list is null when no selection was ever stored.
            List<String> savedIds = getSavedSelectedLayerIds(context);

            while(true)
            {
                eventType = parser.next();
                if (XmlPullParser.START_TAG == eventType)
                {
                    if ("mapLayerGroup".equals(parser.getName()))
                    {
                        MapLayerGroup group = new MapLayerGroup(parser, savedIds, this);
                        m_mapLayers.addAll(group.getLayers());
                        m_layerGroups.add(group);
                    }
                }
                else if(XmlPullParser.END_DOCUMENT == eventType)
                {
                    break;
                }
            }
        }
        catch (XmlPullParserException xppException)
        {
            CrcLogger.LOG_ERROR(LOG_TAG, "Error parsing map layer XML" + xppException);
            // Parse and read failures are rethrown unchecked, so construction fails instead of
            // returning a partly filled collection.
            throw new RuntimeException("Error parsing layer XML", xppException);
        }
        catch (IOException ioException)
        {
            CrcLogger.LOG_ERROR(LOG_TAG, "Error reading map layer XML" + ioException);
            throw new RuntimeException("Error reading layer XML", ioException);
        }
    }

    /**
     * Lazy creation under the class lock; only the context of the first call is used to build the
     * instance, and later contexts are ignored.
     */
    public static synchronized MapLayerCollection getSharedInstance(Context context)
    {
        if (SHARED_INSTANCE == null)
        {
            SHARED_INSTANCE = new MapLayerCollection(context);
        }

        return SHARED_INSTANCE;
    }

    /**
     * Listeners are cleared before the instance is dropped; the next getSharedInstance call parses
     * the XML and reads the preferences again.
     */
    public static synchronized void cleanupSharedInstance()
    {
        if (SHARED_INSTANCE != null)
        {
            SHARED_INSTANCE.m_modelChangeListeners.clear();
            SHARED_INSTANCE = null;
        }
    }

    public void addModelChangeListener(MapLayerCollectionListener listener)
    {
        m_modelChangeListeners.add(listener);
    }

    public void removeModelChangeListener(MapLayerCollectionListener listener)
    {
        m_modelChangeListeners.remove(listener);
    }

    public void removeLayerAvailabilityListener()
    {
        m_layerAvailabilityListener = null;
    }

    /**
     * Maps a position in the flattened list of available layers to a layer. For example, with
     * groups holding 2 and 3 available layers, index 3 skips the first group (3 - 2 = 1) and
     * returns the second group's available layer at 1. Any index of 5 or more throws.
     */
    public MapLayerModel getMapLayerAtFlatIndex(int index)
    {
        int groupSize;
        int adjustedIndex = index;

        // Find the group and available layers index for a given flattened index
        Iterator<MapLayerGroup> layerGroupIter = m_layerGroups.iterator();
        while(layerGroupIter.hasNext())
        {
            MapLayerGroup group = layerGroupIter.next();
            List<MapLayerModel> availableModels = group.getAvailableLayers();

            groupSize = availableModels.size();
            if (groupSize > adjustedIndex)
            {
                return availableModels.get(adjustedIndex);
            }
            else
            {
                adjustedIndex -= groupSize;
            }
        }

        throw new IndexOutOfBoundsException();
    }

    /**
     * Uses the same walk as getMapLayerAtFlatIndex but returns the group position; in that
     * example, index 3 gives group 1.
     */
    public int getGroupIndexForLayerAtFlatIndex(int index)
    {
        int groupSize;
        int adjustedIndex = index;

        boolean found = false;
        int groupIndex = 0;
        for (groupIndex = 0; groupIndex < m_layerGroups.size(); groupIndex++)
        {
            MapLayerGroup group = m_layerGroups.get(groupIndex);

            groupSize = group.getAvailableLayers().size();
            if (groupSize > adjustedIndex)
            {
                found = true;
                break;
            }
            else
            {
                adjustedIndex -= groupSize;
            }
        }

        if (!found)
        {
            throw new IndexOutOfBoundsException();
        }

        return groupIndex;
    }

    /**
     * Counts available layers only, which makes it the exclusive upper bound for the flat-index
     * methods.
     */
    public int getMapLayerCount()
    {
        int count = 0;

        Iterator<MapLayerGroup> layerGroupIter = m_layerGroups.iterator();
        while (layerGroupIter.hasNext())
        {
            count += layerGroupIter.next().getAvailableLayers().size();
        }

        return count;
    }

    /**
     * Returns the internal list itself, so callers see any later change to it and can change it
     * too.
     */
    public List<MapLayerGroup> getLayerGroups()
    {
        return m_layerGroups;
    }

    /**
     * Rebuilt from m_mapLayers only when the cache is null, so the result keeps XML order and
     * stays the same list object until the next change callback.
     */
    public List<MapLayerModel> getSelectedLayers()
    {
        if (null == m_selectedLayers)
        {
            m_selectedLayers = new ArrayList<>(m_mapLayers.size());
            Iterator<MapLayerModel> iter = m_mapLayers.iterator();
            while (iter.hasNext())
            {
                MapLayerModel model = iter.next();
                if (model.isSelected())
                {
                    m_selectedLayers.add(model);
                }
            }
        }

        return m_selectedLayers;
    }

    /**
     * Event layers that have no classifications are logged and skipped, so the result can be
     * shorter than the number of selected event layers.
     */
    public ArrayList<String> getSelectedEventClassifications()
    {
        List<MapLayerModel> layers = getSelectedLayers();

        ArrayList<String> eventClassifications = new ArrayList<>(layers.size());

        Iterator<MapLayerModel> iter = layers.iterator();
        while (iter.hasNext())
        {
            MapLayerModel layer = iter.next();
            if (layer.getType() == MapLayerModel.LAYER_TYPE.EVENT)
            {
                List<String> classifications = layer.getEventClassification();
                if (null != classifications)
                {
                    eventClassifications.addAll(classifications);
                }
                else
                {
                    CrcLogger.LOG_ERROR(LOG_TAG, "An event layer must have an event classification");
                }
            }
        }

        return eventClassifications;
    }

    /**
     * With availableOnly false, every layer of the type is returned whatever its availability.
     */
    public List<MapLayerModel> getLayersByType(MapLayerModel.LAYER_TYPE type, boolean availableOnly)
    {
        ArrayList<MapLayerModel> layers = new ArrayList<>(m_mapLayers.size());

        Iterator<MapLayerModel> iter = m_mapLayers.iterator();
        while (iter.hasNext())
        {
            MapLayerModel layer = iter.next();
            if (layer.getType() == type && (!availableOnly || layer.isAvailable()))
            {
                layers.add(layer);
            }
        }

        return layers;
    }

    /**
     * Unlike getSelectedEventClassifications, this covers every event layer, selected or not and
     * available or not, and it skips missing classifications without logging.
     */
    public ArrayList<String> getClassificationsForEventLayers()
    {
        List<MapLayerModel> layers = getLayersByType(MapLayerModel.LAYER_TYPE.EVENT, false);

        ArrayList<String> eventClassifications = new ArrayList<>(layers.size());

        Iterator<MapLayerModel> iter = layers.iterator();
        while (iter.hasNext())
        {
            MapLayerModel layer = iter.next();

            List<String> classifications = layer.getEventClassification();
            if (null != classifications)
            {
                eventClassifications.addAll(classifications);
            }
        }

        return eventClassifications;
    }

    public boolean isLayerTypeSelected(MapLayerModel.LAYER_TYPE type)
    {
        boolean selected = false;

        List<MapLayerModel> layers = getSelectedLayers();
        Iterator<MapLayerModel> iter = layers.iterator();
        while (iter.hasNext())
        {
            MapLayerModel layer = iter.next();
            if (layer.getType() == type)
            {
                selected = true;
                break;
            }
        }

        return selected;
    }

    /**
     * Each returning check raises the return count, and the availability listener fires only on
     * the return that makes it equal to the started count. For example, with 3 checks started it
     * fires on the third return and is then cleared. Model-change listeners are notified on every
     * return.
     */
    @Override
    public void onMapLayerAvailabilityChanged(MapLayerModel layer)
    {
        m_selectedLayers = null;

        m_checkAvailableReturnCount++;

        if (m_checkAvailableReturnCount == m_checkAvailableCount)
        {
            if (null != m_layerAvailabilityListener && null != m_layerAvailabilityListener.get())
            {
                m_layerAvailabilityListener.get().onMapLayerCollectionAvailabilityReturned(this);
                m_layerAvailabilityListener = null;
            }
        }

        notifyModelChangeListeners(layer);
    }

    @Override
    public void onMapLayerSelectionChanged(MapLayerModel layer)
    {
        // The selection has changed, so the cached selected list is dropped before anything else
        // happens.
        m_selectedLayers = null;

        // If a layer was selected, turn off the layers it disables
        if (layer.isSelected())
        {
            Iterator<MapLayerModel> iter = m_mapLayers.iterator();
            while (iter.hasNext())
            {
                MapLayerModel nextLayer = iter.next();

                // Only a layer that has just become selected turns others off; deselecting a layer
                // leaves the others as they are.
                if (layer.getDisableLayersIds().contains(nextLayer.getId()))
                {
                    nextLayer.setSelected(false);
                }
            }
        }

        notifyModelChangeListeners(layer);
    }

    /**
     * True while at least one check started in the current pass has not yet reported back.
     */
    public boolean isCheckingLayerAvailability()
    {
        return m_checkAvailableCount > m_checkAvailableReturnCount;
    }

    /**
     * Stores the ids of the currently selected layers as one comma-joined string; apply writes the
     * change in the background, while getSavedSelectedLayerIds splits the string on the same
     * delimiter.
     */
    public void saveToPreferences(Context context)
    {
        SharedPreferences pref;
        pref = context.getSharedPreferences(MAP_LAYER_COLLECTION_PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        List<MapLayerModel> selectedLayers = getSelectedLayers();
        ArrayList<String> selectedIds = new ArrayList<>(selectedLayers.size());

        Iterator<MapLayerModel> iter = selectedLayers.iterator();
        while (iter.hasNext())
        {
            MapLayerModel nextLayer = iter.next();
            selectedIds.add(nextLayer.getId());
        }

        editor.putString(SHARED_PREFERENCES_SELECTED_IDS_KEY, TextUtils.join(SHARED_PREFERENCES_SELECTED_IDS_DELIMITER, selectedIds)).apply();
    }

    /**
     * A call made while the previous pass still has outstanding checks is ignored, so the previous
     * listener is kept and the new one is never called.
     */
    public void checkLayerAvailability(Context context, OnLayerAvailabilityReturnedListener listener)
    {
        if (m_checkAvailableCount != m_checkAvailableReturnCount)
        {
            // Still checking on last pass
            return;
        }

        // Store the listener
        m_layerAvailabilityListener = new WeakReference<>(listener);

        // Reset the count
        m_checkAvailableCount = 0;
        m_checkAvailableReturnCount = 0;

        Resources resources = context.getResources();
        // Reads the XML again to find the layers whose alwaysAvailable attribute is not "true"; a
        // layer without that attribute counts as always available and is not checked.
        XmlResourceParser parser = resources.getXml(R.xml.map_layers);

        int eventType;
        try
        {
            boolean proceed = true;
            do
            {
                eventType = parser.next();
                if (XmlPullParser.START_TAG == eventType)
                {
                    if ("mapLayer".equals(parser.getName()))
                    {
                        boolean alwaysAvailable = true;
                        String layerId = null;

                        int attribCount = parser.getAttributeCount();
                        for (int attribIndex = 0; attribIndex < attribCount; attribIndex++)
                        {
                            String attribName = parser.getAttributeName(attribIndex);
                            if ("id".equals(attribName))
                            {
                                layerId = parser.getAttributeValue(attribIndex);
                            }

                            if ("alwaysAvailable".equals(attribName))
                            {
                                alwaysAvailable = "true".equals(parser.getAttributeValue(attribIndex));
                            }
                        }

                        // Only a layer whose id is found in m_mapLayers is counted and checked,
                        // and the break limits this to one layer for each tag.
                        if (!alwaysAvailable && null != layerId)
                        {
                            Iterator<MapLayerModel> iter = m_mapLayers.iterator();
                            while (iter.hasNext())
                            {
                                MapLayerModel layer = iter.next();
                                if (layerId.equals(layer.getId()))
                                {
                                    m_checkAvailableCount++;

                                    layer.checkAvailable(context);
                                    break;
                                }
                            }
                        }

                    }
                }
                else if(XmlPullParser.END_DOCUMENT == eventType)
                {
                    proceed = false;
                }
            }
            while (proceed);
        }
        catch (XmlPullParserException xppException)
        {
            CrcLogger.LOG_ERROR(LOG_TAG, "Error parsing map layer XML" + xppException);
            throw new RuntimeException("Error parsing layer XML", xppException);
        }
        catch (IOException ioException)
        {
            CrcLogger.LOG_ERROR(LOG_TAG, "Error reading map layer XML" + ioException);
            throw new RuntimeException("Error reading layer XML", ioException);
        }

        // When no check was started, no return will ever arrive, so the listener is dropped
        // without being called.
        if (0 == m_checkAvailableCount)
        {
            m_layerAvailabilityListener = null;
        }
    }

    /**
     * Fallbacks are applied only when there is no saved selection, that is when the saved list is
     * null or has no entries.
     */
    public void selectFallbackLayers(Context context)
    {
        Iterator<MapLayerModel> iter;

        // If you have a last selection, do not make any selections based on the unavailable state
        List<String> lastSelectedLayers =  getSavedSelectedLayerIds(context);
        if (null != lastSelectedLayers && lastSelectedLayers.size() > 0)
        {
            return;
        }

        iter = m_mapLayers.iterator();
        while (iter.hasNext())
        {
            MapLayerModel layer = iter.next();

            if (!layer.isAvailable())
            {
                selectFallbackLayer(layer);
            }
        }
    }

    /**
     * Selects the first layer whose id matches the fallback id; a null or empty fallback id does
     * nothing.
     */
    private void selectFallbackLayer(MapLayerModel layer)
    {
        String id = layer.getUnavailableFallbackId();

        if (null == id || id.length() <= 0)
        {
            return;
        }

        Iterator<MapLayerModel> iter = m_mapLayers.iterator();
        while (iter.hasNext())
        {
            MapLayerModel nextLayer = iter.next();

            if (id.equals(nextLayer.getId()))
            {
                nextLayer.setSelected(true);
                break;
            }
        }
    }

    /**
     * Called after every availability or selection callback, passing this collection and the layer
     * that changed to each registered listener.
     */
    private void notifyModelChangeListeners(MapLayerModel model)
    {
        Iterator<MapLayerCollectionListener> iter = m_modelChangeListeners.iterator();

        while (iter.hasNext())
        {
            MapLayerCollectionListener listener = iter.next();
            listener.onMapLayerCollectionModelChange(this, model);
        }
    }
}
