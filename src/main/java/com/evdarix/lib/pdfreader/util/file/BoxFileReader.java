/*
 * Parses a property list file, XML or binary, through the dd-plist parser, requires a dictionary
 * at its root, and converts the whole tree into plain Java collections and values. Errors in the
 * file's format become a BoxFileReaderException that keeps the parser's cause. I/O errors pass
 * through as IOException, so a caller can tell a missing or unreadable file from a malformed one.
 */
package com.evdarix.lib.pdfreader.util.file;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListFormatException;
import com.dd.plist.PropertyListParser;

import org.xml.sax.SAXException;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

/**
 * Reads the property lists of a release (page boxes, summary, slideshows), XML or binary.
 */
public final class BoxFileReader {

    /**
     * Dictionaries become Maps, arrays ArrayLists, integers Integers (Long past the int range),
     * reals Doubles, booleans Booleans and strings Strings.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> read(String path) throws IOException, BoxFileReaderException {
        NSObject root;
        try {
            // PropertyListParser.parse detects the file's format itself, so one call serves XML
            // and binary lists alike.
            root = PropertyListParser.parse(new File(path));
        } catch (PropertyListFormatException | ParseException | ParserConfigurationException | SAXException e) {
            throw new BoxFileReaderException("Not a property list: " + path, e);
        }
        if (!(root instanceof NSDictionary)) {
            throw new BoxFileReaderException("No dictionary at the root of " + path, null);
        }
        // The unchecked cast holds, because the root was checked to be an NSDictionary and toValue
        // always turns one into a HashMap.
        return (Map<String, Object>) toValue(root);
    }

    private static Object toValue(NSObject object) {
        if (object instanceof NSDictionary) {
            // A HashMap does not keep the key order of the file.
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<String, NSObject> entry : ((NSDictionary) object).entrySet()) {
                map.put(entry.getKey(), toValue(entry.getValue()));
            }
            return map;
        } else if (object instanceof NSArray) {
            ArrayList<Object> list = new ArrayList<>();
            // Recurses, so arrays and dictionaries nested to any depth are converted too.
            for (NSObject item : ((NSArray) object).getArray()) {
                list.add(toValue(item));
            }
            return list;
        }
        // Leaves that are neither dictionaries nor arrays go through dd-plist's own toJavaObject
        // conversion.
        return object.toJavaObject();
    }
}
