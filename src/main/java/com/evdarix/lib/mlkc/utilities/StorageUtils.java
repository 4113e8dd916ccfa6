/*
 * Chooses a writable directory with room for an issue release, and reads a release's size from a
 * server. getStorageDir takes a size estimate, such as one from getRemoteFileSize, and tries
 * candidates in order: the app's external files directories, split into removable and
 * non-removable, and the app's internal files directory. A candidate must be writable and pass
 * hasEnoughSpace, and the first that passes is returned. Either search order can end in null when
 * nothing fits.
 */
package com.evdarix.lib.mlkc.utilities;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public final class StorageUtils {
	private static final String TAG = StorageUtils.class.getSimpleName();

	public static boolean isRemovable(File path) {
		if (Build.VERSION.SDK_INT > 20) {
			return Environment.isExternalStorageRemovable(path);
		} else {
			// Before API 21 removability is guessed from the path: any path without "emulated" in
			// it counts as removable.
			return !path.getAbsolutePath().contains("emulated");
		}
	}

	/**
	 * From API 21 this checks only that the volume is mounted, not file permissions, unless the
	 * path is not on external storage, where read and write access are checked. Earlier
	 * versions check read and write access and treat a SecurityException as not writable.
	 */
	public static boolean isWritableStorage(File path) {
		if (Build.VERSION.SDK_INT > 20) {
			String state = Environment.getExternalStorageState(path);
			if (Environment.MEDIA_UNKNOWN.equals(state)) {
				return path.canRead() && path.canWrite();
			}
			return state.equals(Environment.MEDIA_MOUNTED);
		} else {
			try {
				return path.canRead() && path.canWrite();
			} catch (SecurityException e) {
				// ignored
			}

			return false;
		}
	}

	private static File findRemovableDir(Context context, int minExpectedSize) {
		// Entries can be null for volumes that aren't available, hence the null check below; the
		// first qualifying entry in the returned order is used.
		File[] storageDirs = ContextCompat.getExternalFilesDirs(context, null /* type */);
		int count = storageDirs.length;

		File dir;
		for (int index = 0; index < count; ++index) {
			dir = storageDirs[index];
			if (dir != null && isRemovable(dir) && isWritableStorage(dir) && hasEnoughSpace(minExpectedSize, dir.getFreeSpace())) {
				return dir;
			}
		}

		dir = null;
		return dir;
	}

	private static File findInternalDir(Context context, int minExpectedSize) {
		File[] storageDirs = ContextCompat.getExternalFilesDirs(context, null /* type */);
		int count = storageDirs.length;

		File dir;
		for (int index = 0; index < count; ++index) {
			dir = storageDirs[index];
			if (dir != null && !isRemovable(dir) && isWritableStorage(dir) && hasEnoughSpace(minExpectedSize, dir.getFreeSpace())) {
				return dir;
			}
		}

		dir = null;
		return dir;
	}

	public static File getStorageDir(Context context, int minExpectedSize, boolean preferedExternal) {
		return preferedExternal ? pickExternalDir(context, minExpectedSize) : pickInternalDir(context, minExpectedSize);
	}

	/**
	 * Removable first, then non-removable external, then the internal files dir; null means no
	 * location had write access and enough free space.
	 */
	private static File pickExternalDir(Context context, int minExpectedSize) {
		File res = findRemovableDir(context, minExpectedSize);
		if (res == null) {
			res = findInternalDir(context, minExpectedSize);
			if (res == null) {
				res = context.getFilesDir();
				if (res == null || !isWritableStorage(res) || !hasEnoughSpace(minExpectedSize, res.getFreeSpace())) {
					res = null;
				}
			}
		}

		return res;
	}

	/**
	 * Non-removable external first, then the internal files dir, then removable; the result is
	 * null when even the removable search finds nothing.
	 */
	private static File pickInternalDir(Context context, int minExpectedSize) {
		File res = findInternalDir(context, minExpectedSize);
		if (res == null) {
			res = context.getFilesDir();
			if (res == null || !isWritableStorage(res) || !hasEnoughSpace(minExpectedSize, res.getFreeSpace())) {
				res = findRemovableDir(context, minExpectedSize);
			}
		}

		return res;
	}

	public static int getRemoteFileSize(String url) {
		int size = 83886080;

		try {
			HttpURLConnection conn = (HttpURLConnection) (new URL(url)).openConnection();
			conn.setRequestMethod("HEAD");
			conn.setConnectTimeout(10000);
			conn.setUseCaches(false);
			conn.connect();
			size = conn.getContentLength();
			conn.disconnect();
			// getContentLength gives -1 when the server sends no length; that case, and any IO
			// failure, yields the fixed fallback size.
			if (size == -1) {
				size = 83886080;
			}
		} catch (IOException e) {
			// ignored
		}

		return size;
	}

	// requires room for a bit more than twice the release size
	private static boolean hasEnoughSpace(long releaseSize, long freeSpace) {
		// For a 100-byte release this needs more than 210 bytes free: 200 plus 10.
		return 2L * releaseSize + releaseSize * 0.1D < freeSpace;
	}
}
