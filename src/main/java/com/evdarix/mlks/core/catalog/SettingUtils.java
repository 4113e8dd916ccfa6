/*
 * Reads and writes boolean settings stored as strings through KCSetting. Reading needs a KioskCore
 * and writing needs a Context.
 */
package com.evdarix.mlks.core.catalog;

import android.content.Context;

import com.evdarix.lib.mlkc.core.KioskCore;
import com.evdarix.lib.mlkc.model.KCSetting;

public final class SettingUtils {

    public static boolean getBooleanSetting(KioskCore core, String key, boolean defaultValue) {
        String value = KCSetting.getSetting(core, key);

        // The default applies only when the setting is absent. Boolean.valueOf is true only for
        // "true" in any letter case, so any other stored text reads as false.
        return value != null ? Boolean.valueOf(value) : defaultValue;
    }

    public static void setBooleanSetting(Context context, String key, boolean value) {
        KCSetting.setSetting(context, key, String.valueOf(value));
    }
}
