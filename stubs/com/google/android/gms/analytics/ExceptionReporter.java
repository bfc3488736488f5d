// Stand-in for Google Analytics' ExceptionReporter (not served by any registry): an uncaught
// exception handler that sends the crash to its tracker, described by its parser, then hands
// the exception on to the handler it wraps.
package com.google.android.gms.analytics;

import android.content.Context;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler {

    private final Tracker tracker;
    private final Thread.UncaughtExceptionHandler original;
    private ExceptionParser parser;

    public ExceptionReporter(Tracker tracker, Thread.UncaughtExceptionHandler originalHandler, Context context) {
        this.tracker = tracker;
        this.original = originalHandler;
    }

    public void setExceptionParser(ExceptionParser parser) {
        this.parser = parser;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // With no parser set, this stub sends throwable.toString(); the library instead defaults
        // to a StandardExceptionParser built from the context.
        String description = parser != null ? parser.getDescription(thread.getName(), throwable) : throwable.toString();
        tracker.send(new HitBuilders.ExceptionBuilder().setDescription(description).setFatal(true).build());
        if (original != null) {
            original.uncaughtException(thread, throwable);
        }
    }
}
