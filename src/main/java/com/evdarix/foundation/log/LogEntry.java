/*
 * Immutable record of one log event: the Log level constant, tag, message and optional throwable,
 * built by AppLog and handed to each observer.
 */
package com.evdarix.foundation.log;

public final class LogEntry {
    private final int level;
    private final String tag;
    private final String message;
    /**
     * Null when the logging call passed no cause.
     */
    private final Throwable throwable;

    public LogEntry(int level, String tag, String message, Throwable throwable) {
        this.level = level;
        this.tag = tag;
        this.message = message;
        this.throwable = throwable;
    }

    public String getMessage() {
        return message;
    }

    public Throwable getThrowable() {
        return throwable;
    }
}
