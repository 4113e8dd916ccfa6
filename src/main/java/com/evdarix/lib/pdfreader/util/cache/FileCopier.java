/*
 * Writes a stream into a file, overwriting it, through an 8024-byte buffer. Only the output is
 * closed, and the number of bytes copied is returned.
 */
package com.evdarix.lib.pdfreader.util.cache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public final class FileCopier {

    public static long copy(InputStream input, File target) throws IOException {
        try (FileOutputStream output = new FileOutputStream(target)) {
            return IOUtils.copy(input, output, 8024);
        }
    }

}
