/*
 * Classifies a device as a tablet when its smallest screen width is more than 600 dp.
 */
package com.evdarix.lib.pdfreader.util;

import android.content.Context;

public final class TabletUtils {

    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp > 600;
    }

}
