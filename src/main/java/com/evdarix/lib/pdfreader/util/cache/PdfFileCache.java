/*
 * Keeps one process-wide cache directory and maps each source path to a stable, randomly named
 * file inside it. The single instance is created lazily from the first context passed in. Creating
 * it empties the directory and writes a .nomedia marker, so files from a previous run are gone.
 * getCachedPath only reserves a name; callers write the file themselves.
 */
package com.evdarix.lib.pdfreader.util.cache;

import android.content.Context;

import com.evdarix.foundation.log.AppLog;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class PdfFileCache {

    private static PdfFileCache instance;

    /**
     * Later calls ignore their context argument and return the first instance.
     */
    public static PdfFileCache getInstance(Context ctx) {
        if (instance == null) {
            instance = new PdfFileCache(ctx);
        }

        return instance;
    }

    private static final String TAG = PdfFileCache.class.getSimpleName();

    private final Map<String, String> cachedPaths = new HashMap<String, String>();
    private File directory;

    private PdfFileCache(Context context) {
        this.directory = new File(context.getCacheDir(), "d5de27cf248f963c6be4904d");

        prepareDirectory();
    }

    public void prepareDirectory() {
        synchronized (this) {
            if (!this.directory.isDirectory()) {
                if (!this.directory.mkdirs()) {
                    AppLog.error(TAG, "Failed to create: " + this.directory.getAbsolutePath());
                }
            }

            // Deletes the files on every call, even when the directory already existed. The path
            // map is kept, so later lookups return the same names and callers must recreate any
            // missing file.
            clearDirectory(this.directory);

            try {
                File noMedia = new File(this.directory, ".nomedia");
                // createNewFile returns false if the marker already exists, and that error is only
                // printed.
                if (!noMedia.createNewFile()) {
                    throw new IOException("Failed to createNewFile()");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public String getCachedPath(String originalPath) {
        synchronized (this) {
            String result = cachedPaths.get(originalPath);

            if (result == null) {
                // The original extension is kept, so "/docs/a.pdf" maps to "<uuid>.pdf". A path
                // without a dot gets no extension.
                String suffix = "";
                if (originalPath.contains(".")) {
                    suffix = originalPath.substring(originalPath.lastIndexOf('.'));
                }
                File file = new File(directory, UUID.randomUUID().toString() + suffix);

                result = file.getAbsolutePath();

                cachedPaths.put(originalPath, result);
            }

            return result;
        }
    }

    private void clearDirectory(File dir) {
        // listFiles returns null when the directory is missing or unreadable. Subdirectories are
        // emptied recursively but are not deleted.
        File[] files = dir.listFiles();

        if (files == null) {
            AppLog.error(TAG, "emptyDirectory() failure on IOException listFiles() is null");
        } else {
            for (File file : files) {
                if (file.isDirectory()) {
                    clearDirectory(file);
                } else {
                    file.delete();
                }
            }
        }
    }

}
