package server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.LongNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The backend's data, loaded from a JSON file whose top-level keys are the services' names
 * ("tgevents", "tgcameras", ..., "google"); each service reads its own section and may keep it
 * changed in memory. Times in the file may be written "now", "now-15m", "now+2h" (s, m, h, d): they
 * become epoch milliseconds when the file is loaded.
 */
public class DataStore {
    public static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Pattern RELATIVE_TIME = Pattern.compile("now(?:([+-])(\\d+)([smhd]))?");

    private final ObjectNode m_root;
    private final File m_directory;
    private final long m_loadTime = System.currentTimeMillis();

    public DataStore(File dataFile) throws IOException {
        JsonNode root = MAPPER.readTree(dataFile);
        if (!(root instanceof ObjectNode)) {
            throw new IOException(dataFile + " does not hold a JSON object");
        }
        m_root = (ObjectNode) root;
        m_directory = dataFile.getAbsoluteFile().getParentFile();
        resolveTimes(m_root);
    }

    /** When the file was loaded: the moment its relative times ("now-15m") were taken from. */
    public long getLoadTime() {
        return m_loadTime;
    }

    /** The directory of the data file: placeholder images and icons are read below it. */
    public File getDirectory() {
        return m_directory;
    }

    /** The section of a service (created empty when the file has none). */
    public synchronized ObjectNode section(String name) {
        JsonNode section = m_root.get(name);
        if (!(section instanceof ObjectNode)) {
            section = m_root.putObject(name);
        }
        return (ObjectNode) section;
    }

    /** An array in a service's section (created empty when missing). */
    public synchronized ArrayNode list(String sectionName, String key) {
        ObjectNode section = section(sectionName);
        JsonNode list = section.get(key);
        if (!(list instanceof ArrayNode)) {
            list = section.putArray(key);
        }
        return (ArrayNode) list;
    }

    private void resolveTimes(JsonNode node) {
        if (node.isObject()) {
            Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> field = fields.next();
                Long time = relativeTime(field.getValue());
                if (time != null) {
                    field.setValue(LongNode.valueOf(time));
                } else {
                    resolveTimes(field.getValue());
                }
            }
        } else if (node.isArray()) {
            ArrayNode array = (ArrayNode) node;
            for (int i = 0; i < array.size(); i++) {
                Long time = relativeTime(array.get(i));
                if (time != null) {
                    array.set(i, LongNode.valueOf(time));
                } else {
                    resolveTimes(array.get(i));
                }
            }
        }
    }

    private Long relativeTime(JsonNode value) {
        if (!value.isTextual()) {
            return null;
        }
        Matcher matcher = RELATIVE_TIME.matcher(value.asText());
        if (!matcher.matches()) {
            return null;
        }
        if (matcher.group(1) == null) {
            return m_loadTime;
        }
        long unit;
        switch (matcher.group(3)) {
            case "s": unit = 1000L; break;
            case "m": unit = 60_000L; break;
            case "h": unit = 3_600_000L; break;
            default: unit = 86_400_000L; break;
        }
        long offset = Long.parseLong(matcher.group(2)) * unit;
        return "-".equals(matcher.group(1)) ? m_loadTime - offset : m_loadTime + offset;
    }
}
