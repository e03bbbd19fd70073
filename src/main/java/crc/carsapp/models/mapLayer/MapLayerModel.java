/*
 * Holds one map layer's settings, read from XML attributes, together with its changeable
 * availability and selection state. Changes to that state are reported to a single listener, which
 * MapLayerGroup sets to itself. For event layers, checkAvailable builds a count-query URL from the
 * layer's classifications and hands it to an async task that receives this model.
 */
package crc.carsapp.models.mapLayer;

import android.content.Context;
import android.util.AttributeSet;

import crc.carsapp.R;
import crc.carsapp.util.tasks.CheckEventLayerAvailabilityAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class MapLayerModel {

    /**
     * Availability is reported on every setAvailable call, even when the value is unchanged.
     * Selection is reported only when it actually changes.
     */
    public interface MapLayerModelListener {
        void onMapLayerAvailabilityChanged(MapLayerModel layer);
        void onMapLayerSelectionChanged(MapLayerModel layer);
    }

    public enum LAYER_TYPE {
        EVENT,
        TRAFFIC,
        CAMERA,
        STATIC_CONTENT,
        SIGNS,
        RWIS,
        PLOW_CAMERA,
        PLOW_LOCATION,
        REST_AREA
    }

    private String m_id;
    private String m_displayName;
    private LAYER_TYPE m_type;
    private List<String> m_eventClassifications;
    private int m_iconResource;
    private boolean m_available;
    private boolean m_selected;
    private MapLayerModelListener m_listener;
    private List<String> m_disableLayersIds;
    private String m_staticItemsURL;
    private String m_unavailableFallbackId;

    /**
     * Attributes are matched by name in any order, and unknown names are ignored. A repeated name
     * overwrites the earlier value. Id and display name default to empty strings, the other
     * strings to null, the icon to 0 and both flags to false.
     */
    MapLayerModel(AttributeSet attributeSet, List<String> selectedLayerIds, MapLayerModelListener listener) {
        m_id = "";
        m_displayName = "";
        m_listener = listener;

        for (int i = 0; i < attributeSet.getAttributeCount(); i++) {
            String name = attributeSet.getAttributeName(i);

            if ("id".equals(name)) {
                m_id = attributeSet.getAttributeValue(i);
            } else if ("displayName".equals(name)) {
                m_displayName = attributeSet.getAttributeValue(i);
            } else if ("type".equals(name)) {
                String type = attributeSet.getAttributeValue(i);
                // A type string that matches none of these leaves the type null, so checkAvailable
                // then returns without doing anything.
                if ("event".equals(type)) {
                    this.m_type = LAYER_TYPE.EVENT;
                } else if ("traffic".equals(type)) {
                    this.m_type = LAYER_TYPE.TRAFFIC;
                } else if ("camera".equals(type)) {
                    this.m_type = LAYER_TYPE.CAMERA;
                } else if ("static".equals(type)) {
                    this.m_type = LAYER_TYPE.STATIC_CONTENT;
                } else if ("signs".equals(type)) {
                    this.m_type = LAYER_TYPE.SIGNS;
                } else if ("rwis".equals(type)) {
                    this.m_type = LAYER_TYPE.RWIS;
                } else if ("plow_camera".equals(type)) {
                    this.m_type = LAYER_TYPE.PLOW_CAMERA;
                }else if ("plow_location".equals(type)) {
                    this.m_type = LAYER_TYPE.PLOW_LOCATION;
                }else if ("restArea".equals(type)) {
                    this.m_type = LAYER_TYPE.REST_AREA;
                }
            } else if ("eventClassification".equals(name)) {
                String classifications = attributeSet.getAttributeValue(i);
                // The split is on bare commas with no trimming, so "a, b" gives "a" and " b". The
                // resulting list is fixed-size.
                m_eventClassifications = Arrays.asList(classifications.split(","));
            } else if ("icon".equals(name)) {
                // Stores the icon's resource id, or 0 when the attribute is not a resource
                // reference.
                m_iconResource = attributeSet.getAttributeResourceValue(i, 0);
            } else if ("alwaysAvailable".equals(name)) {
                String strAvailable = attributeSet.getAttributeValue(i);
                // Only the exact string "true" counts, so "True" or "1" leave the layer
                // unavailable.
                m_available = "true".equals(strAvailable);
            } else if ("initiallySelected".equals(name)) {
                String initiallySelected = attributeSet.getAttributeValue(i);
                m_selected = "true".equals(initiallySelected);
            } else if ("disablesLayers".equals(name)) {
                String disablesLayersString = attributeSet.getAttributeValue(i);
                m_disableLayersIds = Arrays.asList(disablesLayersString.split(","));
            } else if ("staticItemsURL".equals(name)) {
                m_staticItemsURL = attributeSet.getAttributeValue(i);
            } else if ("unavailableFallbackId".equals(name)) {
                m_unavailableFallbackId = attributeSet.getAttributeValue(i);
            }
        }

        // A non-empty list of saved selections overrides initiallySelected: the layer is selected
        // only if the list contains its id. For example, with ids [a, c], layer "b" becomes
        // unselected. A null or empty list keeps the XML default.
        if(selectedLayerIds != null && selectedLayerIds.size() > 0){
            m_selected = selectedLayerIds.contains(m_id);
        }
    }

    //Availability

    public boolean isAvailable() {
        return m_available;
    }

    public void setAvailable(boolean available) {
        m_available = available;
        // Deselecting first means the listener hears the selection change before the availability
        // change.
        if(!m_available) {
            setSelected(false);
        }
        if(m_listener != null) {
            m_listener.onMapLayerAvailabilityChanged(this);
        }
    }

    //Selection

    public boolean isSelected() {
        return m_selected;
    }

    public void setSelected(boolean selected) {
        // Setting the same value again fires no callback.
        if(m_selected != selected) {
            m_selected = selected;
            if(m_listener != null) {
                m_listener.onMapLayerSelectionChanged(this);
            }
        }
    }

    //Properties

    public String getId() {
        return this.m_id;
    }

    public List<String> getEventClassification() {
        return m_eventClassifications;
    }

    public void setListener(MapLayerModelListener listener){
        this.m_listener = listener;
    }

    public List<String> getDisableLayersIds(){
        // When the attribute was absent, each call returns a fresh empty list rather than null.
        return m_disableLayersIds == null ? new ArrayList<String>(0) : m_disableLayersIds;
    }

    public String getDisplayName() {
        return m_displayName;
    }

    public int getIconResource() {
        return m_iconResource;
    }

    public LAYER_TYPE getType() {
        return m_type;
    }

    public String getStaticItemsURL() {
        return m_staticItemsURL;
    }

    public String getUnavailableFallbackId() {
        return m_unavailableFallbackId;
    }

    //AvailabilityCheck

    public void checkAvailable(Context context){
        // Non-event layers return at once and keep whatever availability they already have.
        if(this.getType() != MapLayerModel.LAYER_TYPE.EVENT){
            return;
        }
        String base = context.getString(R.string.tgevents_api_base);
        base += "/eventCount?maxBeginDateOffset=0&eventClassifications=";
        // Classifications are joined with commas, so ["a","b"] ends the URL with
        // "eventClassifications=a,b".
        String url = base + StringUtils.join(this.getEventClassification(), ",");
        new CheckEventLayerAvailabilityAsyncTask(this).execute(url);
    }
}
