package com.bradabex.codebase.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads values out of nested maps by dotted paths such as "a.b.c", and copies nested maps.
 */
public class MapUtil {

    /**
     * Walks the nested maps one path step at a time; null when the map, the path or any step is
     * missing.
     */
    public static Object getByPath(Map<String, Object> map, String path) {
        if (map == null || path == null) {
            return null;
        }
        Object value = map;
        for (String key : path.split("\\.")) {
            if (!(value instanceof Map)) {
                return null;
            }
            value = ((Map) value).get(key);
        }
        return value;
    }

    /**
     * The value at the path as a string, so numeric ids read the same as string ones.
     */
    public static String getStringByPath(Map<String, Object> map, String path) {
        Object value = getByPath(map, path);
        return value != null ? value.toString() : null;
    }

    public static Map<String, Object> makeDeepClone(Map<String, Object> map) {
        return (Map<String, Object>) cloneValue(map);
    }

    protected static Object cloneValue(Object value) {
        if (value instanceof Map) {
            Map<String, Object> copy = new HashMap<String, Object>();
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
                copy.put(entry.getKey(), cloneValue(entry.getValue()));
            }
            return copy;
        } else if (value instanceof List) {
            List<Object> copy = new ArrayList<Object>();
            for (Object item : (List) value) {
                copy.add(cloneValue(item));
            }
            return copy;
        }
        return value;
    }
}
