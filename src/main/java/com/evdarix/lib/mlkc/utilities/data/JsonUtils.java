/*
 * Uses one shared, thread-safe Gson instance to turn objects into JSON text and JSON text into
 * generic maps and lists. In the result, numbers come back as Double and objects as maps with
 * String keys.
 */
package com.evdarix.lib.mlkc.utilities.data;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.MalformedJsonException;

import java.util.List;
import java.util.Map;

/**
 * JSON text to and from the maps and lists the kiosk core stores (Gson).
 */
public final class JsonUtils {

    private static final Gson GSON = new Gson();

    private JsonUtils() {
    }

    public static String toJson(Object value) {
        return GSON.toJson(value);
    }

    /**
     * @throws MalformedJsonException declared for callers that handle bad JSON with Gson's own
     *                                JsonSyntaxException beside it
     */
    public static Map<String, Object> parseMap(String json) throws MalformedJsonException {
        // The anonymous TypeToken subclass keeps the generic type at runtime so Gson builds a
        // Map<String, Object>. Null or empty input gives null, and bad JSON throws Gson's
        // unchecked JsonSyntaxException.
        return GSON.fromJson(json, new TypeToken<Map<String, Object>>() {}.getType());
    }

    public static List<Object> parseList(String json) throws MalformedJsonException {
        return GSON.fromJson(json, new TypeToken<List<Object>>() {}.getType());
    }
}
