/*
 * Observer for AppLog entries: onNext passes each entry to writeEntry, and the subscription, error
 * and completion callbacks do nothing.
 */
package com.evdarix.foundation.log;

import io.reactivex.Observer;

public final class LogSubscriber implements Observer<LogEntry> {
    @Override
    public void onSubscribe(io.reactivex.disposables.Disposable disposable) {

    }

    public void writeEntry(LogEntry logEntry) {

    }

    @Override
    public void onNext(LogEntry logEntry) {
        writeEntry(logEntry);
    }

    @Override
    public void onError(Throwable e) {

    }

    @Override
    public void onComplete() {

    }
}
