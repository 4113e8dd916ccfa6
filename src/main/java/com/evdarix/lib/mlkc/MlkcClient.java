/*
 * Entry point that builds a KioskCore from the caller's context and activity provider, initializes
 * it at once, and then exposes the core and its settings.
 */
package com.evdarix.lib.mlkc;

import android.content.Context;

import com.evdarix.lib.mlkc.core.KioskCore;
import com.evdarix.lib.mlkc.core.KioskSettings;

public class MlkcClient {
    private KioskCore kioskCore;

    public MlkcClient(Context context, KioskCore.ActivityProvider activityProvider) {
        kioskCore = new KioskCore(context, activityProvider);
        // initialize must follow the constructor: the constructor calls Realm.init, and initialize
        // opens the database, resets interrupted states and schedules the legacy migration.
        kioskCore.initialize(context);
    }

    public KioskCore getKioskCore() {
        return kioskCore;
    }

    public KioskSettings getSettings() {
        // The same KioskSettings instance the core uses, so changes made through it affect how the
        // core marks and schedules syncs.
        return kioskCore.getSettings();
    }
}
