/*
 * Checks which data type a road-weather display field reports after Jackson reads it from JSON,
 * covering each result from format alone, format with an enumeration list, and the special format
 * words.
 */
package crc.carsapp.modules.rwis.models;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The road-weather album picks how to show a field by its display configuration's data type. */
@RunWith(RobolectricTestRunner.class)
public class RwisDisplayFieldTest {
    private final ObjectMapper m_mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private RwisDisplayField field(String json) throws Exception {
        // Single quotes become double quotes so the JSON can be written inside Java strings; an
        // apostrophe inside a value would be turned into a quote too.
        return m_mapper.readValue(json.replace('\'', '"'), RwisDisplayField.class);
    }

    @Test
    public void dataTypeFollowsFormatThenEnumerations() throws Exception {
        // With a numeric format and no enumeration list the field is a plain value.
        assertEquals(RwisDisplayField.RwisFieldDataType.NTCIP_VALUE, field("{'name':'airTemp','format':'#.#'}").getDataType());
        assertEquals(RwisDisplayField.RwisFieldDataType.ENUMERATION,
                field("{'name':'surface','format':'#','enumeration':[{}]}").getDataType());
        assertEquals(RwisDisplayField.RwisFieldDataType.RANGE,
                field("{'name':'visibility','format':'RANGES','enumeration':[{}]}").getDataType());
        assertEquals(RwisDisplayField.RwisFieldDataType.WIND_DIRECTION, field("{'format':'WIND_DIRECTION'}").getDataType());
        // The lowercase word, with no enumeration list, yields DATE rather than RANGE, so the
        // expected result depends on the exact spelling of the format.
        assertEquals(RwisDisplayField.RwisFieldDataType.DATE, field("{'format':'ranges'}").getDataType());
    }
}
