/*
 * Fans out log calls to subscribers through one shared RxJava subject. Each debug, verbose, info
 * or error call wraps its arguments in a LogEntry tagged with an android.util.Log level and pushes
 * it with onNext, and subscribe attaches an Observer that receives the entries that follow.
 * Because the subject is a PublishSubject, an observer only sees entries emitted after it
 * subscribes, and entries emitted while nobody is subscribed are not kept.
 */
package com.evdarix.foundation.log;

import android.util.Log;

import io.reactivex.subjects.Subject;
import io.reactivex.Observer;

/**
 * Logging service.
 */
public class AppLog {
    /**
     * toSerialized makes onNext calls arriving from several threads reach observers one at a time,
     * as Rx requires of an Observer.
     */
    private static final Subject<LogEntry> logSubject = io.reactivex.subjects.PublishSubject.<LogEntry>create().toSerialized();

    public static void debug(String tag, String message) {
        // The two-argument forms pass a null cause, so the entry's throwable is null.
        debug(tag, message, null);
    }

    public static void debug(String tag, String message, Throwable cause) {
        logSubject.onNext(new LogEntry(Log.DEBUG, tag, message, cause));
    }

    public static void verbose(String tag, String message) {
        verbose(tag, message, null);
    }

    /**
     * Behaves exactly like the two-argument verbose.
     */
    public static void verboseDefault(String tag, String message) {
        verbose(tag, message, null);
    }

    public static void verbose(String tag, String message, Throwable cause) {
        logSubject.onNext(new LogEntry(Log.VERBOSE, tag, message, cause));
    }

    public static void info(String tag, String message) {
        info(tag, message, null);
    }

    public static void info(String tag, String message, Throwable cause) {
        logSubject.onNext(new LogEntry(Log.INFO, tag, message, cause));
    }

    public static void error(String tag, String message) {
        error(tag, message, null);
    }

    public static void error(String tag, String message, Throwable cause) {
        logSubject.onNext(new LogEntry(Log.ERROR, tag, message, cause));
    }

    public static void subscribe(Observer<LogEntry> subscriber) {
        logSubject.subscribe(subscriber);
    }
}
