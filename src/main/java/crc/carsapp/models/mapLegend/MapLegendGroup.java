/*
 * Represents one legend section: the layer ids it applies to and the legend items listed under it.
 * MapLegendManager creates it from a start tag's attributes and then appends items as it parses
 * them.
 */
package crc.carsapp.models.mapLegend;

import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class MapLegendGroup  {
    /**
     * Stays empty when the tag has no id attribute, and then the group never matches a selected
     * layer.
     */
    private List<String> m_layerIds = new ArrayList<>();
    private final List<MapLegendItem> m_items = new ArrayList<>();

    MapLegendGroup(AttributeSet attributeSet) {
        for (int i = 0; i < attributeSet.getAttributeCount(); i++) {
            String name = attributeSet.getAttributeName(i);

            if ("id".equals(name)) {
                String ids = attributeSet.getAttributeValue(i);
                // Ids are pipe-separated, for example "a|b" gives [a, b]. The pipe is quoted
                // because, unquoted, it is regex alternation and the string would split between
                // every character.
                m_layerIds = Arrays.asList(ids.split(Pattern.quote("|")));
                break;
            }
        }
    }

    void addMapLegendItem(MapLegendItem item){
        m_items.add(item);
    }

    List<String> getLayerIds() {
        return m_layerIds;
    }

    public List<MapLegendItem> getItems() {
        return m_items;
    }
}
