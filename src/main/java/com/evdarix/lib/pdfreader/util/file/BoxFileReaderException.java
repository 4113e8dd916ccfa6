/*
 * Checked exception carrying a message and an optional cause; BoxFileReader passes a null cause
 * when the root is not a dictionary.
 */
package com.evdarix.lib.pdfreader.util.file;

/**
 * A box file that could be read but is not a property list with a dictionary at its root. It is
 * no IOException, so callers can tell the two apart.
 */
public class BoxFileReaderException extends Exception {

    public BoxFileReaderException(String message, Throwable cause) {
        super(message, cause);
    }
}
