/*
 * Holds one regular-expression substitution, read from the attributes of an XML element, and
 * applies it to text with String.replaceAll. Attributes other than pattern and template are
 * ignored, and a missing one stays the empty string.
 */
package crc.carsapp.modules.tellme.regexes;

import android.util.AttributeSet;

class SpeechRegex {
    private String m_pattern = "";
    private String m_template = "";

    SpeechRegex(AttributeSet attributes) {
        for (int attributeIndex = 0, attributeCount = attributes.getAttributeCount(); attributeIndex < attributeCount; attributeIndex++) {
            String name = attributes.getAttributeName(attributeIndex);
            if ("pattern".equals(name)) {
                m_pattern = attributes.getAttributeValue(attributeIndex);
            } else if ("template".equals(name)) {
                m_template = attributes.getAttributeValue(attributeIndex);
            }
        }
    }

    String escape(String text) {
        return text.replaceAll(m_pattern, m_template);
    }
}
