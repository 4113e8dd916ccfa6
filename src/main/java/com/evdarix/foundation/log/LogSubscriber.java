package com.evdarix.foundation.log;

import io.reactivex.l;

public final class LogSubscriber implements l<LogEntry> {
    @Override
    public void a(io.reactivex.a.b_2 disposable) {

    }

    public void writeEntry(LogEntry logEntry) {

    }

    @Override
    public void b_(LogEntry logEntry) {
        // Every entry this subscriber receives is routed through writeEntry, the one place entries
        // are handled.
        writeEntry(logEntry);
    }

    @Override
    public void a(Throwable e) {

    }

    @Override
    public void s_() {

    }
}
