/*
 * Forwards each LogEntry published by AppLog to Crashlytics. The message is always logged, and an
 * attached throwable is also reported as a non-fatal exception. Subscription, error and completion
 * signals are ignored.
 */
package com.evdarix.app.crashreporting;

import com.crashlytics.android.Crashlytics;
import com.evdarix.foundation.log.LogEntry;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observer;

public final class CrashReportingListener implements Observer<LogEntry> {

    @Override
    public void onSubscribe(Disposable d) {

    }

    @Override
    public void onNext(LogEntry logEntry) {
        handleError(logEntry);
    }

    @Override
    public void onError(Throwable e) {

    }

    @Override
    public void onComplete() {

    }

    public void handleError(LogEntry logEntry) {
        Crashlytics.log(logEntry.getMessage());
        if (logEntry.getThrowable() != null) Crashlytics.logException(logEntry.getThrowable());
    }
}
