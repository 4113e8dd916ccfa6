/*
 * Observer that, on each APP_START event, sends an HTTP request built from the app's package name
 * to an audience measurement endpoint. The request runs on a dedicated HandlerThread, so the main
 * thread never waits on the network. The constructor creates and starts that thread, and it lives
 * until the observed stream errors or completes, when it is quit. Other event types are ignored.
 */
package com.evdarix.mlks.core.events.listeners;

import android.content.Context;
import android.os.Build;
import android.os.HandlerThread;

import com.evdarix.foundation.log.AppLog;
import com.evdarix.mlks.core.events.AnalyticsEvent;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.Single;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public final class MediametrieTracker implements Observer {

    private static final String LOG_TAG = MediametrieTracker.class.getSimpleName();

    private final Context context;
    /**
     * Background looper thread shared by every ping; it must be started before its looper is used,
     * which the constructor ensures.
     */
    private final HandlerThread thread;

    public MediametrieTracker(Context context) {
        this.context = context;
        this.thread = new HandlerThread(MediametrieTracker.class.getSimpleName() + "Thread");
        this.thread.start();
    }

    @Override
    public void onSubscribe(Disposable d) {

    }

    @Override
    public void onNext(Object o) {
        handleEvent((AnalyticsEvent) o);
    }

    public void handleEvent(AnalyticsEvent event) {
        switch (event.getType()) {
            case APP_START:
                // Ping the audience measurement endpoint off the main thread
                Single.just(new Object())
                        .observeOn(AndroidSchedulers.from(thread.getLooper()))
                        .subscribe(new Consumer<Object>() {

                            @Override
                            public void accept(Object o) throws Exception {
                                // Because of the observeOn above, this body runs on the tracker
                                // thread's looper, not on the thread that emitted the event.
                                try {
                                    // A null locale applies no localization; the package name is
                                    // inserted as-is.
                                    URL url = new URL(String.format((Locale) null, "http://online.kiosk.example/mediametrie/%s", context.getPackageName()));
                                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                                    // The request is sent and the connection closed; only the
                                    // response code is read. Only IOException is caught and logged.
                                    connection.getResponseCode();
                                    connection.disconnect();
                                } catch (IOException e) {
                                    AppLog.error(LOG_TAG, e.getMessage());
                                }
                            }
                        });
                break;
            default:
                break;
        }
    }

    @Override
    public void onError(Throwable throwable) {
        quitThread();
    }

    @Override
    public void onComplete() {
        quitThread();
    }

    private void quitThread() {
        // quitSafely exists only from API 18, so older devices fall back to quit, which drops
        // pending messages instead of letting already-due ones finish.
        if (Build.VERSION.SDK_INT > 17) {
            this.thread.quitSafely();
        } else {
            this.thread.quit();
        }
    }
}
