/*
 * Collects errors that are logged at once but sent to analytics only when a context is at hand.
 * queue only logs and stores, and reportAndFlush adds its own error and then sends and clears
 * everything stored so far. The shared list is guarded by its own lock in both methods.
 */
package it.syvelio.android.veer.util;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

public class ErrorReporting {

    /** Errors kept until a context is available to report them to analytics. */
    public static class PendingErrors {

        private final static ArrayList<android.support.v4.util.Pair<String, Throwable>> pendingErrors = new ArrayList<>();

        /**
         * Sends earlier queued errors too, in insertion order, then empties the list; the lock is
         * held while sending, so a concurrent queue waits and its error is not lost or sent twice.
         */
        public static void reportAndFlush(Context context, String tag, Throwable exception) {
            queue(tag, exception);
            synchronized (pendingErrors) {
                for (android.support.v4.util.Pair<String, Throwable> error : pendingErrors) {
                    Analytics.sendException(context, error.first, error.second);
                }
                pendingErrors.clear();
            }
        }
        
        public static void queue(String tag, Throwable exception) {
            // The log line is skipped when the message is null, but the error is still queued.
            String message = exception.getMessage();
            if (message != null) {
                Log.e(tag, message);
            }
            synchronized (pendingErrors) {
                pendingErrors.add(new android.support.v4.util.Pair<String, Throwable>(tag, exception));
            }
        }

    }

}
