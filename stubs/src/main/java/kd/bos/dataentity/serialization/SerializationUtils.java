// Stand-in of the host platform's kd.bos.dataentity.serialization class: SerializationUtils (JSON through fastjson).
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.ValueFilter;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * JSON through fastjson. A DynamicObject is written as its values ({@link DynamicObject#toValueMap()}),
 * wherever it appears: at the top, inside maps, lists and arrays, or as a bean property.
 */
public class SerializationUtils {

    /** Turns each DynamicObject a bean property holds (directly or inside a map, list or array) into its values. */
    private static final ValueFilter DYNAMIC_OBJECT_FILTER = (owner, name, value) -> toPlain(value);

    private SerializationUtils() {
    }

    public static String toJsonString(Object obj) {
        return JSON.toJSONString(toPlain(obj), DYNAMIC_OBJECT_FILTER);
    }

    public static <T> T fromJsonString(String json, Class<T> cls) {
        return JSON.parseObject(json, cls);
    }

    private static Object toPlain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).toValueMap();
        }
        if (value instanceof Map) {
            Map<Object, Object> copy = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                copy.put(entry.getKey(), toPlain(entry.getValue()));
            }
            return copy;
        }
        if (value instanceof Collection) {
            List<Object> copy = new ArrayList<>();
            for (Object item : (Collection<?>) value) {
                copy.add(toPlain(item));
            }
            return copy;
        }
        if (value instanceof Object[]) {
            List<Object> copy = new ArrayList<>();
            for (Object item : (Object[]) value) {
                copy.add(toPlain(item));
            }
            return copy;
        }
        return value;
    }
}
