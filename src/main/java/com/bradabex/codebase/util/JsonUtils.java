/*
 * Converts org.json objects and arrays recursively into LinkedHashMaps and ArrayLists through
 * toValue, which also turns JSONObject.NULL into null and passes other values through unchanged.
 */
package com.bradabex.codebase.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns org.json trees into plain maps and lists: objects become maps, arrays ArrayLists and JSON
 * null becomes null.
 */
public class JsonUtils {

    public static Map<String, Object> toMap(JSONObject object) {
        // A LinkedHashMap keeps the keys in the order the JSONObject's iterator gives them.
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, toValue(object.opt(key)));
        }
        return map;
    }

    public static List<?> toList(JSONArray array) {
        List<Object> list = new ArrayList<Object>();
        for (int i = 0; i < array.length(); i++) {
            list.add(toValue(array.opt(i)));
        }
        return list;
    }

    protected static Object toValue(Object value) {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        } else if (value instanceof JSONArray) {
            return toList((JSONArray) value);
        } else if (value == JSONObject.NULL) {
            return null;
        }
        return value;
    }
}
