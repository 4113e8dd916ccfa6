/*
 * Application class that adds nothing of its own to BaseApplication.
 */
package com.evdarix.app;

import com.evdarix.app.application.BaseApplication;

public final class AppApplication extends BaseApplication {
}
