// Stand-in for Crashlytics (com.crashlytics.android), the crash reporting kit of Fabric; its service cannot
// be reached here. It keeps the last log messages and exceptions it is given, where a caller can read them.
package com.crashlytics.android;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class Crashlytics extends Kit {

    /**
     * How many messages and exceptions are kept; older ones are dropped first.
     */
    private static final int MAX_ENTRIES = 64;

    private final LinkedList<String> messages = new LinkedList<>();
    private final LinkedList<Throwable> exceptions = new LinkedList<>();

    /**
     * @return the kit Fabric was started with, or null before Fabric.with.
     */
    public static Crashlytics getInstance() {
        return Fabric.getKit(Crashlytics.class);
    }

    public static void log(String message) {
        Crashlytics crashlytics = checkInitialized();
        synchronized (crashlytics) {
            keep(crashlytics.messages, message);
        }
    }

    public static void logException(Throwable throwable) {
        Crashlytics crashlytics = checkInitialized();
        synchronized (crashlytics) {
            keep(crashlytics.exceptions, throwable);
        }
    }

    /**
     * Crashlytics has no such reader; since nothing is sent anywhere, these copies are the only
     * way to see what was logged.
     */
    public synchronized List<String> getMessages() {
        return new ArrayList<>(messages);
    }

    public synchronized List<Throwable> getExceptions() {
        return new ArrayList<>(exceptions);
    }

    private static Crashlytics checkInitialized() {
        Crashlytics crashlytics = getInstance();
        if (crashlytics == null) {
            throw new IllegalStateException("Crashlytics must be initialized by calling Fabric.with(Context) first");
        }
        return crashlytics;
    }

    private static <T> void keep(LinkedList<T> entries, T entry) {
        entries.addLast(entry);
        if (entries.size() > MAX_ENTRIES) {
            entries.removeFirst();
        }
    }
}
