/*
 * Starts Crashlytics through Fabric and subscribes a CrashReportingListener to AppLog in every
 * process this Application runs in. The kiosk base class lifecycle runs only outside the Accengage
 * process: each override asks A4S.isInAccengageProcess and forwards to super only when that is
 * false. createKioskConfig supplies a new AppSettings.
 */
package com.evdarix.app.application;

import android.content.Context;
import android.content.res.Configuration;

import com.ad4screen.sdk.A4S;
import com.crashlytics.android.Crashlytics;
import com.evdarix.app.AppSettings;
import com.evdarix.app.crashreporting.CrashReportingListener;
import com.evdarix.foundation.log.AppLog;
import com.evdarix.mlks.drawer.KioskConfig;

import io.fabric.sdk.android.Fabric;

public abstract class BaseApplication extends com.evdarix.mlks.core.BaseApplication {

    @Override
    public void onCreate() {
        // Runs before the process check, so crash reporting is live in the Accengage process too,
        // and before the subscription below so the listener can already log to Crashlytics.
        Fabric.with(this, new Crashlytics());
        // Subscribe to log events.
        AppLog.subscribe(new CrashReportingListener());
        if (!A4S.isInAccengageProcess(getApplicationContext())) {
            super.onCreate();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        if (!A4S.isInAccengageProcess(getApplicationContext())) {
            super.onConfigurationChanged(configuration);
        }
    }

    @Override
    public void onLowMemory() {
        if (!A4S.isInAccengageProcess(getApplicationContext())) {
            super.onLowMemory();
        }
    }

    @Override
    public void onTerminate() {
        if (!A4S.isInAccengageProcess(getApplicationContext())) {
            super.onTerminate();
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    protected KioskConfig createKioskConfig() {
        return new AppSettings();
    }
}
