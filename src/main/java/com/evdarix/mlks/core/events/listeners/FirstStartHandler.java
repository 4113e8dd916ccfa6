/*
 * Observer that reacts only to the APP_FIRST_START analytics event, adding the drawer panel to the
 * given kiosk activity when the kiosk configuration enables the tutorial. Every other event type
 * and all lifecycle callbacks are ignored.
 */
package com.evdarix.mlks.core.events.listeners;

import com.evdarix.mlks.core.BaseKioskActivity;
import com.evdarix.mlks.core.events.AnalyticsEvent;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public final class FirstStartHandler implements Observer {

    private final BaseKioskActivity core;

    public FirstStartHandler(BaseKioskActivity core) {
        this.core = core;
    }

    @Override
    public void onSubscribe(Disposable d) {

    }

    @Override
    public void onNext(Object o) {
        // Items must be AnalyticsEvent instances, or this cast throws a ClassCastException.
        handleEvent((AnalyticsEvent) o);
    }

    public void handleEvent(AnalyticsEvent event) {
        switch (event.getType()) {
            case APP_FIRST_START:
                if (this.core.getKioskConfig().isTutorialEnabled()) {
                    this.core.addDrawerPanel();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onError(Throwable throwable) {

    }

    @Override
    public void onComplete() {

    }
}
