/*
 * Walks a parsed Gson tree one path segment at a time. At a map the segment is looked up as a key,
 * at a list it is parsed as an index, and at anything else the walk ends with null. Each typed
 * getter resolves the path through getValue, then checks or converts the result, giving null, 0 or
 * false for a missing value or one of another type. getInt and getNonEmptyString pass the raw
 * value on to SafeValues.
 */
package com.evdarix.lib.mlkc.utilities.data;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Reads values out of parsed JSON (Gson maps and lists) by dotted paths such as "result.value" or
 * "releases.0.size": a numeric segment indexes a list. Gson parses every number as a Double, so the
 * number getters coerce it.
 */
public final class JsonPaths {

    private JsonPaths() {
    }

    public static Object getValue(Object root, String path) {
        Object current = root;
        // Example: "releases.0.size" on {"releases":[{"size":12.0}]} goes from map to list to map
        // and returns 12.0. split drops trailing empty segments, so "a.b." walks like "a.b". The
        // path must not be null.
        for (String key : path.split("\\.")) {
            if (current instanceof Map) {
                // A missing key gives null, and any later segment then hits the final else and
                // returns null.
                current = ((Map<?, ?>) current).get(key);
            } else if (current instanceof List) {
                List<?> list = (List<?>) current;
                try {
                    int index = Integer.parseInt(key);
                    // A negative or out-of-range index gives null instead of throwing, for example
                    // "items.5" on a 3-element list.
                    current = index >= 0 && index < list.size() ? list.get(index) : null;
                } catch (NumberFormatException e) {
                    current = null;
                }
            } else {
                return null;
            }
        }
        return current;
    }

    public static String getString(Object root, String path) {
        Object value = getValue(root, path);
        return value instanceof String ? (String) value : null;
    }

    public static String getNonEmptyString(Object root, String path) {
        return SafeValues.toNonEmptyString(getValue(root, path));
    }

    public static Number getNumber(Object root, String path) {
        Object value = getValue(root, path);
        return value instanceof Number ? (Number) value : null;
    }

    public static Number getPositiveNumber(Object root, String path) {
        Number value = getNumber(root, path);
        // Zero and negative values give null: 0.0 gives null and 3.5 gives 3.5.
        return value != null && value.doubleValue() > 0 ? value : null;
    }

    public static Integer getInteger(Object root, String path) {
        Number value = getNumber(root, path);
        // intValue truncates toward zero, so 2.9 gives 2 and -2.9 gives -2.
        return value != null ? value.intValue() : null;
    }

    public static int getInt(Object root, String path) {
        return SafeValues.toInt(getValue(root, path));
    }

    public static long getLong(Object root, String path) {
        Number value = getNumber(root, path);
        // A missing or non-numeric value reads as 0.
        return value != null ? value.longValue() : 0L;
    }

    public static boolean getBoolean(Object root, String path) {
        Object value = getValue(root, path);
        // A number is true when its int part is nonzero, so 0.5 gives false and 1.0 gives true.
        // Strings, even "true", give false.
        return value instanceof Boolean ? (Boolean) value : value instanceof Number && ((Number) value).intValue() != 0;
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> getMap(Object root, String path) {
        Object value = getValue(root, path);
        // The cast is unchecked; Gson object maps have String keys, so it holds for Gson trees.
        return value instanceof Map ? (Map<String, Object>) value : null;
    }

    public static Map<String, Object> getNonEmptyMap(Object root, String path) {
        Map<String, Object> value = getMap(root, path);
        return value != null && !value.isEmpty() ? value : null;
    }

    @SuppressWarnings("unchecked")
    public static List<Object> getList(Object root, String path) {
        Object value = getValue(root, path);
        return value instanceof List ? (List<Object>) value : null;
    }

    /**
     * The list at the path, keeping only its map elements; an empty list when there is none.
     */
    @SuppressWarnings("unchecked")
    public static <T> List<T> getListOfMaps(Object root, String path) {
        // Elements that are not maps are skipped. T is unchecked, so callers must ask only for a
        // map type.
        List<Object> list = getList(root, path);
        if (list == null) {
            // An absent list returns the shared immutable empty list; otherwise a new mutable list
            // is returned.
            return Collections.emptyList();
        }
        List<T> maps = new java.util.ArrayList<>();
        for (Object item : list) {
            if (item instanceof Map) {
                maps.add((T) item);
            }
        }
        return maps;
    }

    /**
     * The list at the path, keeping only the elements of the given type; null when there is none.
     */
    public static <T> List<T> getTypedList(Object root, String path, Class<T> type) {
        List<Object> list = getList(root, path);
        if (list == null) {
            // Unlike getListOfMaps, an absent list gives null here, not an empty list.
            return null;
        }
        List<T> typed = new java.util.ArrayList<>();
        for (Object item : list) {
            if (type.isInstance(item)) {
                // For example, type Double on [1.0, "x", 2.0] keeps [1.0, 2.0].
                typed.add(type.cast(item));
            }
        }
        return typed;
    }

    public static <T> T getTyped(Object root, String path, Class<T> type) {
        Object value = getValue(root, path);
        return type.isInstance(value) ? type.cast(value) : null;
    }

    public static <T> T getObject(Map<String, ?> map, String key, Class<T> type) {
        // Reads one key directly with no path splitting, so a key containing dots is looked up as
        // it stands; a null map gives null.
        Object value = map != null ? map.get(key) : null;
        return type.isInstance(value) ? type.cast(value) : null;
    }
}
