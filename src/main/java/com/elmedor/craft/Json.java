package com.elmedor.craft;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;

/** JSON as plain objects: objects are Maps, arrays Lists, numbers Doubles. */
final class Json {

    private static final Gson GSON = new Gson();

    private Json() {}

    static Object parse(String json) { return GSON.fromJson(json, Object.class); }

    static String write(Object value) { return GSON.toJson(value); }

    /** The value under key, or null when obj is not an object. */
    static Object get(Object obj, String key) { return obj instanceof Map ? ((Map<?, ?>) obj).get(key) : null; }

    /** The value under key when it is a string, else null. */
    static String str(Object obj, String key) {
        Object v = get(obj, key);
        return v instanceof String ? (String) v : null;
    }

    /** The array under key, or an empty list. */
    @SuppressWarnings("unchecked")
    static List<Object> arr(Object obj, String key) {
        Object v = get(obj, key);
        return v instanceof List ? (List<Object>) v : Collections.emptyList();
    }
}
