/*
 * Deletes a file or a whole folder tree through Commons IO, returning success as a boolean and
 * logging failures instead of throwing them.
 */
package com.evdarix.lib.mlkc.utilities.data;

import com.evdarix.foundation.log.AppLog;
import com.evdarix.lib.mlkc.core.KioskCore;

import java.io.File;
import java.io.IOException;

/**
 * Deletes downloaded and installed content.
 */
public final class FileUtils {

    private static final String TAG = FileUtils.class.getSimpleName();

    private FileUtils() {
    }

    public static boolean deletePath(KioskCore core, String path) {
        // A null path returns false without touching the disk.
        return path != null && deleteRecursively(core, new File(path));
    }

    /**
     * Deletes the file, or the folder with all it holds. A missing file counts as deleted.
     */
    public static boolean deleteRecursively(KioskCore core, File file) {
        // Checked first so a missing path returns true, because forceDelete throws for a path that
        // does not exist.
        if (!file.exists()) {
            return true;
        }
        try {
            org.apache.commons.io.FileUtils.forceDelete(file);
            return true;
        } catch (IOException e) {
            // A folder can be left partly deleted when forceDelete fails partway through.
            AppLog.error(TAG, "Unable to delete " + file + ": " + e.getMessage());
            return false;
        }
    }
}
