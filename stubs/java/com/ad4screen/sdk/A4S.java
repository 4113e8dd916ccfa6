// Stand-in for the Accengage SDK's entry point (com.ad4screen.sdk.A4S), a marketing service that cannot be
// reached here. It runs no process of its own and keeps the device information it is given.
package com.ad4screen.sdk;

import android.content.Context;
import android.os.Bundle;

public class A4S {

    private static A4S instance;

    private final Bundle deviceInfo = new Bundle();

    private A4S() {
    }

    /**
     * The SDK's own process does not exist here, so every caller runs in the app's process.
     */
    public static boolean isInAccengageProcess(Context context) {
        return false;
    }

    public static synchronized A4S get(Context context) {
        if (instance == null) {
            instance = new A4S();
        }
        return instance;
    }

    /**
     * Merges the given fields into the device's information; a field sent again replaces the old value.
     */
    public synchronized void updateDeviceInfo(Bundle bundle) {
        // Unlike the Accengage SDK, which sends these fields on to its servers, the stub only
        // merges them into this local Bundle.
        deviceInfo.putAll(bundle);
    }

    public synchronized Bundle getDeviceInfo() {
        return new Bundle(deviceInfo);
    }
}
