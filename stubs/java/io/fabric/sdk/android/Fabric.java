// Stand-in for Fabric (io.fabric.sdk.android), the entry point of the crash reporting service, which cannot
// be reached here. It keeps the kits it is started with, so that they can be looked up.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private static Fabric singleton;

    private final Kit[] kits;

    private Fabric(Kit[] kits) {
        this.kits = kits;
    }

    /**
     * Starts the service with the given kits. As in Fabric, only the first call counts; later calls
     * return the running instance.
     */
    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric(kits.clone());
        }
        return singleton;
    }

    /**
     * @return the started kit of the given type, or null when Fabric was not started with one.
     */
    public static synchronized <T extends Kit> T getKit(Class<T> type) {
        if (singleton != null) {
            for (Kit kit : singleton.kits) {
                if (type.isInstance(kit)) {
                    return type.cast(kit);
                }
            }
        }
        return null;
    }
}
