package com.evdarix.app.crashreporting;

import com.crashlytics.android.Crashlytics;
import com.evdarix.foundation.log.LogEntry;

import io.reactivex.a.b_2;
import io.reactivex.l;

public final class CrashReportingListener implements l<LogEntry> {

    @Override
    public void a(b_2 d) {

    }

    @Override
    public void b_(LogEntry logEntry) {
        handleError(logEntry);
    }

    @Override
    public void a(Throwable e) {

    }

    @Override
    public void s_() {

    }

    public void handleError(LogEntry logEntry) {
        Crashlytics.a(logEntry.getMessage());
        if (logEntry.getThrowable() != null) Crashlytics.logException(logEntry.getThrowable());
    }
}
