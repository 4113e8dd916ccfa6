/*
 * Stores string settings as one JSON object under the "MLKCSettingsDict" key of the default shared
 * preferences. The getter and the setter each parse the whole stored object again on every call,
 * so the value read always reflects the latest edit that has been applied.
 */
package com.evdarix.lib.mlkc.model;

import android.content.Context;
import android.preference.PreferenceManager;

import com.evdarix.foundation.log.AppLog;
import com.evdarix.lib.mlkc.core.KioskCore;

import org.json.JSONException;
import org.json.JSONObject;

public class KCSetting {

    public static final String TAG = KCSetting.class.getSimpleName();

    /**
     * A missing key, or stored text that is not a JSON object, throws JSONException, which is
     * logged and turned into a null result.
     */
    public static String getSetting(KioskCore ctx, String key) {
        String result;
        try {
            JSONObject settingsDict = new JSONObject(
                    PreferenceManager.getDefaultSharedPreferences(ctx.getContext())
                            .getString("MLKCSettingsDict", "{}"));
            result = settingsDict.getString(key);
        } catch (JSONException e) {
            AppLog.verbose(TAG, e.getMessage());
            result = null;
        }
        return result;
    }

    /**
     * Read-modify-write of the whole dictionary, saved asynchronously with apply(). If the stored
     * text is malformed, nothing is written. A null value removes the key.
     */
    public static void setSetting(Context context, String key,
                                  String value) {
        try {
            JSONObject settingsDict = new JSONObject(
                    PreferenceManager.getDefaultSharedPreferences(context)
                            .getString("MLKCSettingsDict", "{}"));
            settingsDict.put(key, value);
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString("MLKCSettingsDict", settingsDict.toString())
                    .apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
