// Stand-in of the host platform's DynamicObject: one bill or entry row, typed by its entity schema.
// set() converts a value to the field's type; property names match regardless of case.
package kd.bos.dataentity.entity;

import kd.bos.servicehelper.BusinessDataServiceHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DynamicObject {

    private final DataEntityType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DataEntityType type) {
        this.type = type;
        for (Map.Entry<String, String> field : type.getFields().entrySet()) {
            values.put(field.getKey(), defaultValue(field.getValue()));
        }
        for (Map.Entry<String, DataEntityType> entry : type.getEntries().entrySet()) {
            values.put(entry.getKey(), new DynamicObjectCollection(entry.getValue()));
        }
    }

    private static Object defaultValue(String fieldType) {
        switch (fieldType) {
            case "long":
                return 0L;
            case "decimal":
                return BigDecimal.ZERO;
            case "boolean":
                return Boolean.FALSE;
            case "int":
                return 0;
            default:
                return null;
        }
    }

    public DataEntityType getDataEntityType() {
        return type;
    }

    private String key(String property) {
        String key = property.toLowerCase();
        if (!values.containsKey(key)) {
            throw new IllegalArgumentException("entity " + type.getName() + " has no property " + property);
        }
        return key;
    }

    public Object get(String property) {
        return values.get(key(property));
    }

    public void set(String property, Object value) {
        String key = key(property);
        String fieldType = type.getFieldType(key);
        if (fieldType == null) {
            throw new IllegalArgumentException("entry " + property + " of " + type.getName() + " can't be set");
        }
        values.put(key, convert(fieldType, value));
    }

    /** Converts a value to a field type: the rule set() and the query filters share. */
    public static Object convert(String fieldType, Object value) {
        if (value == null) {
            return null;
        }
        switch (fieldType) {
            case "string":
                return value.toString();
            case "long":
                if (value instanceof DynamicObject) {
                    return ((DynamicObject) value).getPkValue();
                }
                return value instanceof Number ? ((Number) value).longValue() : parseLong(value.toString());
            case "int":
                return value instanceof Number ? ((Number) value).intValue() : (int) parseLong(value.toString());
            case "decimal":
                if (value instanceof BigDecimal) {
                    return value;
                }
                String text = value.toString().trim();
                return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
            case "boolean":
                if (value instanceof Boolean) {
                    return value;
                }
                if (value instanceof Number) {
                    return ((Number) value).intValue() != 0;
                }
                String flag = value.toString().trim();
                return "1".equals(flag) || "true".equalsIgnoreCase(flag);
            case "date":
                return value instanceof Number ? new Date(((Number) value).longValue()) : value;
            default:
                if (fieldType.startsWith("ref:") && !(value instanceof DynamicObject)) {
                    String refEntity = fieldType.substring(4);
                    long id = value instanceof Number ? ((Number) value).longValue() : parseLong(value.toString());
                    DynamicObject ref = BusinessDataServiceHelper.loadSingle(id, refEntity);
                    if (ref == null) {
                        ref = new DynamicObject(DataEntityType.of(refEntity));
                        ref.set("id", id);
                    }
                    return ref;
                }
                return value;
        }
    }

    private static long parseLong(String text) {
        String trimmed = text.trim();
        return trimmed.isEmpty() ? 0L : Long.parseLong(trimmed);
    }

    public String getString(String property) {
        Object value = get(property);
        return value == null ? null : value.toString();
    }

    public long getLong(String property) {
        Object value = get(property);
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null ? 0L : parseLong(value.toString());
    }

    public int getInt(String property) {
        return (int) getLong(property);
    }

    public BigDecimal getBigDecimal(String property) {
        Object value = get(property);
        return value == null ? null : (BigDecimal) convert("decimal", value);
    }

    public boolean getBoolean(String property) {
        return Boolean.TRUE.equals(convert("boolean", get(property)));
    }

    public Date getDate(String property) {
        return (Date) get(property);
    }

    public DynamicObject getDynamicObject(String property) {
        return (DynamicObject) get(property);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String property) {
        return (DynamicObjectCollection) get(property);
    }

    public Object getPkValue() {
        return get("id");
    }

    /** A deep copy: the store hands out and keeps copies. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        for (Map.Entry<String, Object> value : values.entrySet()) {
            if (value.getValue() instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(value.getKey());
                for (DynamicObject row : (DynamicObjectCollection) value.getValue()) {
                    rows.add(row.copy());
                }
            } else {
                copy.values.put(value.getKey(), value.getValue());
            }
        }
        return copy;
    }

    /** The values as plain maps and lists (references as their values too), for serialising. */
    public Map<String, Object> toValueMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<String, Object> value : values.entrySet()) {
            Object v = value.getValue();
            if (v instanceof DynamicObjectCollection) {
                List<Map<String, Object>> rows = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(row.toValueMap());
                }
                v = rows;
            } else if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).toValueMap();
            }
            map.put(value.getKey(), v);
        }
        return map;
    }

    @Override
    public String toString() {
        return type.getName() + toValueMap();
    }
}
