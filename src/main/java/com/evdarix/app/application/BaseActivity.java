/*
 * Supplies every activity built on this base with the app's own kiosk configuration, a new
 * AppSettings.
 */
package com.evdarix.app.application;

import com.evdarix.app.AppSettings;
import com.evdarix.mlks.core.BaseKioskActivity;
import com.evdarix.mlks.drawer.KioskConfig;

public abstract class BaseActivity extends BaseKioskActivity {

    @Override
    public KioskConfig createKioskConfig() {
        return new AppSettings();
    }
}
