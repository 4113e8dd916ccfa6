/*
 * Observer that writes each received analytics event to the debug log as its type name and info
 * map. Subscription, error and completion callbacks do nothing.
 */
package com.evdarix.mlks.core.events.listeners;

import com.evdarix.foundation.log.AppLog;
import com.evdarix.mlks.core.events.AnalyticsEvent;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class EventLogger implements Observer {

    private static final String LOG_TAG = EventLogger.class.getSimpleName();

    @Override
    public void onSubscribe(Disposable d) {

    }

    @Override
    public void onNext(Object o) {
        // Items must be AnalyticsEvent instances; any other type fails this cast with a
        // ClassCastException.
        logEvent((AnalyticsEvent) o);
    }

    @Override
    public void onError(Throwable throwable) {

    }

    @Override
    public void onComplete() {

    }

    public void logEvent(AnalyticsEvent event) {
        AppLog.debug(LOG_TAG, "Event Received :" + event.getType().name() + " infos : " + event.getInfo());
    }
}
