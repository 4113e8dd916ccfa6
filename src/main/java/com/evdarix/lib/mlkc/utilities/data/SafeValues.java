/*
 * Lenient converters for loosely typed values such as backend payload maps. On wrong types or
 * empty input they return null or 0 instead of throwing.
 */
package com.evdarix.lib.mlkc.utilities.data;

import java.util.Map;

public class SafeValues {

    public static boolean isNonEmptyString(Object thing) {
        return toNonEmptyString(thing) != null;
    }

    public static Map<String, Object> asNonEmptyMap(Object thing) {
        Map<String, Object> retVal;
        try {
            // The generic cast is unchecked, so only a non-Map input throws here. A Map with other
            // key or value types passes through unchanged.
            retVal = (Map<String, Object>)thing;
            if (retVal == null || retVal.size() <= 0) {
                retVal = null;
            }
        }
        catch(ClassCastException ex) {
            retVal = null;
        }
        return retVal;
    }

    public static String asString(Object thing) {
        String retVal;
        try {
            retVal = (String)thing;
        }
        catch(ClassCastException ex) {
            retVal = null;
        }
        return retVal;
    }

    public static String toNonEmptyString(Object thing) {

        String retVal = null;

        if (thing != null) {
            if (thing instanceof String) {
                String checkForEmpty = (String)thing;
                if (checkForEmpty.length() != 0) {
                    retVal = checkForEmpty;
                }
            }
        }

        return retVal;
    }

    public static int toInt(Object thing) {

        int retVal = 0;

        if (thing instanceof Number) {
            retVal = ((Number)thing).intValue();
        }
        else if (thing instanceof String) {
            try {
                // Parsed as a double and then truncated, so "3.9" gives 3 and "-2.5" gives -2.
                // Values beyond int range clamp to Integer.MAX_VALUE or MIN_VALUE. Null,
                // unparsable strings and other types give 0.
                retVal = (int)Double.valueOf((String)thing).doubleValue();
            }
            catch(NumberFormatException ex) {
                // no change to value
            }
        }

        return retVal;
    }
}
