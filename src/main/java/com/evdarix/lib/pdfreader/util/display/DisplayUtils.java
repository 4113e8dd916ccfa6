package com.evdarix.lib.pdfreader.util.display;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

import com.evdarix.lib.pdfreader.PdfReader;
import com.evdarix.lib.pdfreader.util.TabletUtils;

/**
 * This static class gets access to screen information. <br />
 * This class caches the last retrieved metrics so information can be retrieved even if no app is currently active.
 */
public final class DisplayUtils {

    /**
     * Starts as an empty DisplayMetrics, so callers get zero values until a reader with an
     * activity has been queried once.
     */
    private static DisplayMetrics cachedMetrics = new DisplayMetrics();

    /**
     * Get the display metrics of the currently active app.
     *
     * @return a DisplayMetrics object of the activity, or the cached one if there is no activity
     */
    public static DisplayMetrics getDisplayMetrics() {
        final PdfReader reader = PdfReader.getCurrentReader();

        // Without a current reader or activity, the last metrics seen are returned.
        if (reader == null) {
            return cachedMetrics;
        } else {
            final Activity activity = reader.getActivity();

            if (activity != null) {
                final DisplayMetrics metrics = new DisplayMetrics();
                activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

                // Each successful lookup replaces the cache, so the fallback matches the most
                // recent activity.
                cachedMetrics = metrics;
                return metrics;
            } else {
                return cachedMetrics;
            }
        }
    }

    /**
     * Phone means a smallest width of 600dp or less.
     */
    public static boolean isPhone(Context context) {
        return !TabletUtils.isTablet(context);
    }

}
