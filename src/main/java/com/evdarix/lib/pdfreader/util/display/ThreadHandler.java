/*
 * Gives out one Handler per name, bound either to the main looper or to a dedicated HandlerThread
 * that starts on creation. Instances are kept in a static map, so repeated lookups by the same
 * name share one thread, and these threads are never quit here. isCurrentThread lets callers
 * choose between running work directly and posting it.
 */
package com.evdarix.lib.pdfreader.util.display;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public final class ThreadHandler {

    private static Map<String, ThreadHandler> threads;

    private final HandlerThread thread;
    private final Handler handler;

    private final String name;
    private final boolean mainThread;

    /**
     * Creates a new ThreadHandler instance.
     *
     * @param name     a String that can identify the thread, it would be better to unique
     * @param mainThread is main thread ?
     */
    private ThreadHandler(String name, boolean mainThread) {
        this.name = name;
        this.mainThread = mainThread;

        if (this.mainThread) {
            this.thread = null;
            this.handler = new Handler(Looper.getMainLooper());
        } else {
            this.thread = new HandlerThread(this.name);
            // The thread has to be started before getLooper, which waits until the looper exists.
            this.thread.start();
            this.handler = new Handler(this.thread.getLooper());
        }
    }

    public static ThreadHandler getInstance(String name, boolean mainThread) {
        if (threads == null) {
            threads = new HashMap<String, ThreadHandler>();
        }

        // An existing entry is returned even when its mainThread flag differs from the one
        // requested.
        ThreadHandler threadHandler = threads.get(name);

        if (threadHandler == null) {
            threadHandler = new ThreadHandler(name, mainThread);
            threads.put(name, threadHandler);
        }

        return threadHandler;
    }

    public Handler getHandler() {
        return handler;
    }

    public Looper getLooper() {
        if (mainThread) {
            return Looper.getMainLooper();
        } else {
            return thread != null ? thread.getLooper() : null;
        }
    }

    public boolean isCurrentThread() {
        return Looper.myLooper() == getLooper();
    }
}
