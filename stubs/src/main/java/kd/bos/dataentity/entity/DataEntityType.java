// Stand-in of the host platform's entity metadata: the schema of one bill or one entry, read from the
// JSON resource schema/<entity>.json ({"fields": {name: type}, "entries": {name: {...}}}). Every bill and row has an implicit long "id".
package kd.bos.dataentity.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DataEntityType {

    private static final Map<String, DataEntityType> BILL_TYPES = new ConcurrentHashMap<>();

    private final String name;
    private final Map<String, String> fields = new LinkedHashMap<>();
    private final Map<String, DataEntityType> entries = new LinkedHashMap<>();

    public DataEntityType(String name) {
        this.name = name;
        fields.put("id", "long");
    }

    /** The schema of a bill entity, read once from schema/<entity>.json on the class path. */
    public static DataEntityType of(String entity) {
        return BILL_TYPES.computeIfAbsent(entity.toLowerCase(), DataEntityType::read);
    }

    private static DataEntityType read(String entity) {
        try (InputStream in = DataEntityType.class.getClassLoader().getResourceAsStream("schema/" + entity + ".json")) {
            if (in == null) {
                throw new IllegalArgumentException("no schema for entity " + entity);
            }
            byte[] bytes = readAll(in);
            return build(entity, JSON.parseObject(new String(bytes, StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static DataEntityType build(String name, JSONObject json) {
        DataEntityType type = new DataEntityType(name);
        JSONObject fieldJson = json.getJSONObject("fields");
        if (fieldJson != null) {
            for (String key : fieldJson.keySet()) {
                type.fields.put(key.toLowerCase(), fieldJson.getString(key));
            }
        }
        JSONObject entryJson = json.getJSONObject("entries");
        if (entryJson != null) {
            for (String key : entryJson.keySet()) {
                type.entries.put(key.toLowerCase(), build(key.toLowerCase(), entryJson.getJSONObject(key)));
            }
        }
        return type;
    }

    public String getName() {
        return name;
    }

    /** The field's type ("string", "long", "int", "decimal", "boolean", "date", "ref:<entity>"), or null. */
    public String getFieldType(String property) {
        return fields.get(property.toLowerCase());
    }

    /** The entry's row type, or null when the property is not an entry. */
    public DataEntityType getEntryType(String property) {
        return entries.get(property.toLowerCase());
    }

    public Map<String, String> getFields() {
        return fields;
    }

    public Map<String, DataEntityType> getEntries() {
        return entries;
    }

    /** Adds a field; query rows use it to describe their columns. */
    public void addField(String property, String type) {
        fields.put(property.toLowerCase(), type);
    }
}
