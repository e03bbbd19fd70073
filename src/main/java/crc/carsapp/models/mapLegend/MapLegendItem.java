/*
 * Holds one legend entry: its text and image resource, read from a start tag's attributes. The
 * text defaults to empty and the image to 0 when the attribute is missing or is not a resource
 * reference.
 */
package crc.carsapp.models.mapLegend;

import android.util.AttributeSet;

public class MapLegendItem {
    private int m_imageResource;
    private String m_text;

    MapLegendItem(AttributeSet attributeSet) {
        m_text = "";

        for (int i = 0; i < attributeSet.getAttributeCount(); i++) {
            String name = attributeSet.getAttributeName(i);

            if ("text".equals(name)) {
                m_text = attributeSet.getAttributeValue(i);
            } else if ("image".equals(name)) {
                m_imageResource = attributeSet.getAttributeResourceValue(i, 0);
            }
        }
    }

    public String getText() {
        return m_text;
    }

    public int getImageResource() {
        return m_imageResource;
    }
}
