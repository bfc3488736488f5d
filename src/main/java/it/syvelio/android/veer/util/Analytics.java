package it.syvelio.android.veer.util;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import it.syvelio.android.veer.R;
import it.syvelio.android.veer.VeerApplication;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.Map;

/**
 * Static wrapper around one lazily created Tracker; every hit goes through sendHit.
 */
public class Analytics {

    /**
     * Analytics tracker singleton.
     */
    private static Tracker tracker;

    /**
     * Check if the user has opted-out for analytic reporting.
     *
     * @param context Context of the application.
     * @return True if the user opted out.
     */
    public static boolean isOptedOut(final Context context) {
        return GoogleAnalytics.getInstance(context).getAppOptOut();
    }

    /**
     * Set if the user has opted-out for analytic reporting.
     *
     * @param context Context of the application.
     * @param optOut Flag indicating if the user wants to opt out.
     */
    public static void setOptOut(final Context context, final boolean optOut) {
        GoogleAnalytics.getInstance(context).setAppOptOut(optOut);
    }

    /**
     * The {@link com.google.android.gms.analytics.ExceptionParser} interface allow the reporting
     * library to parse an {@link java.lang.Exception} with the desired format.
     */
    public enum ExceptionParser implements com.google.android.gms.analytics.ExceptionParser {

        /**
         * A single-element enum gives one shared parser instance.
         */
        INSTANCE;

        @Override
        public String getDescription(String threadName, Throwable throwable) {
            // The result is toString() followed by the full stack trace, and threadName is not
            // used. The stack trace itself starts with toString(), so the text begins with it
            // twice, e.g. "java.lang.IllegalStateException: x java.lang.IllegalStateException:
            // x\n\tat ...".
            String throwableString = throwable.toString();
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            throwable.printStackTrace(pw);
            throwableString += " " + sw.toString();
            return throwableString;
        }
    }

    /**
     * Lazy initalization for the analytics {@link Tracker} singleton instance.
     *
     * @param context Context for the application.
     * @return Global {@link Tracker} singleton instance.
     */
    private static synchronized Tracker getTracker(final Context context) {
        // Synchronized, so concurrent first calls create only one tracker.
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(context).newTracker(R.xml.analytics_tracker);

            // Use our own parser for automatic crash reports
            Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            // The parser is installed only if the default handler is an ExceptionReporter, and
            // only on first tracker creation; a handler set later keeps its own format.
            if (defaultHandler instanceof ExceptionReporter) {
                ((ExceptionReporter) defaultHandler).setExceptionParser(ExceptionParser.INSTANCE);
            }
        }

        return tracker;
    }

    /**
     * Send a generic hit with the passed parameters.
     * @param context Context of the application.
     * @param parameters Set of parameters for the hit.
     */
    public static synchronized void sendHit(final Context context, final Map<String, String> parameters) {
        // Holds the same class lock as getTracker, so hits are sent one at a time.
        getTracker(context).send(parameters);
    }

    /**
     * Send a Google Analytics hit for an event.
     * @param context Context of the application.
     * @param category Event category.
     * @param action Event action.
     * @param label Event label.
     */
    public static void sendEvent(final Context context, final String category, final String action,
                                 final String label) {
        Analytics.sendHit(context, new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
    }

    /**
     * Send a Google Analytics hit for an event with an optional value.
     * @param context Context of the application.
     * @param category Event category.
     * @param action Event action.
     * @param label Event label.
     * @param value Event value, may be null.
     */
    public static void sendEvent(final Context context, final String category, final String action,
                                 final String label, final Long value) {
        // A null value takes the same path as the four-argument overload.
        if (value != null) {
            Analytics.sendHit(context, new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).setValue(value).build());
        }
        else {
            Analytics.sendHit(context, new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
        }
    }

    /**
     * Send a Google Analytics hit for a timing.
     * @param context Context of the application.
     * @param category Timing category used in the reports.
     * @param value Value of the timing.
     * @param name Timing name.
     * @param label Timing label.
     */
    public static void sendTiming(final Context context, final String category, final long value,
                                  final String name, final String label) {
        Analytics.sendHit(context, new HitBuilders.TimingBuilder().setCategory(category).setValue(value).setVariable(name).setLabel
                (label).build());
    }

    /**
     * Send a Google Analytics hit for a screen.
     * @param context Context of the application.
     * @param screenName Screen name.
     */
    public static void sendScreenView(final Context context, final String screenName) {
        Analytics.getTracker(context).setScreenName(screenName);
        Analytics.sendHit(context, new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Send a Google Analytics exception hit.
     * @param context Context of the application.
     * @param message Custom error message.
     * @param throwable Error {@link java.lang.Throwable}.
     */
    public static void sendException(final Context context, final String message, final Throwable throwable) {
        // The hit text is built from the throwable alone, because getDescription does not use its
        // first argument.
        final String exString = ExceptionParser.INSTANCE.getDescription(message, throwable);
        final Map<String, String> hitParameters = new HitBuilders.ExceptionBuilder()
            .setDescription(exString)
            .setFatal(false)
            .build();
        Analytics.sendHit(context, hitParameters);
    }

    /** Dimension indexes **/

    public static void setCustomDimension2(final Context context, final String value) {
        // The dimension is set on the shared tracker, so it applies to every later hit until
        // changed.
        Analytics.getTracker(context).set("&cd2", value);
    }

    public static void setCustomDimension3(final Context context, final String value) {
        Analytics.getTracker(context).set("&cd3", value);
    }

    public static void setCustomDimension4(final Context context, final String value) {
        Analytics.getTracker(context).set("&cd4", value);
    }

    public static void setCustomDimension5(final Context context, final String value) {
        Analytics.getTracker(context).set("&cd5", value);
    }

    /**
     * Simple (de)serializable class that allows measuring screen's visible time and view event.
     * Instances of this class should be meant for Android Activities and Fragments.
     */
    public static class ScreenTimer implements Serializable {

        /**
         * Serializable so the timer can be kept in saved instance state; startTime stays null
         * until start(), and from pause() to resume().
         */
        private boolean running = false;
        private Long startTime;
        /**
         * Sum of the segments closed by pause().
         */
        private long totalViewTime = 0;
        private String screenName = "";

        public ScreenTimer(String screenName) {
            this.screenName = screenName;
        }

        /**
         * Send a pageview for the previously set {@link Analytics.ScreenTimer#screenName} label.
         */
        public void sendScreenView() {
            Analytics.sendScreenView(VeerApplication.getAppContext(), screenName);
            Log.d("TAG_304", screenName + " SEND SCREEN VIEW");
        }

        /**
         * Forget every earlier run: the timer stops without sending and the summed time is cleared.
         */
        public void reset() {
            running = false;
            startTime = null;
            totalViewTime = 0;
        }

        /**
         * Start the timer.
         */
        public void start() {
            // totalViewTime is not reset, so time from an earlier run is added to the next stop().
            running = true;
            startTime = System.currentTimeMillis();
            Log.d("TAG_304", screenName + " START TIMER");
        }

        /**
         * Stop the timer and send the elapsed time with the category "user_timings" and the value
         * of screenName at the time this method is called.
         * Do nothing if the timer is not running.
         */
        public void stop() {
            if (running) {
                // Sends the paused total plus the current segment, if one is open. Example: start
                // at 0, pause at 3000 (total 3000), resume at 8000, stop at 10000 sends 3000 + 2000
                // = 5000 ms; stop right after that pause sends 3000.
                long viewTime = totalViewTime + (startTime != null ? System.currentTimeMillis() - startTime : 0);
                Analytics.sendTiming(VeerApplication.getAppContext(), "user_timings",
                        viewTime,
                        screenName, null);
                Log.d("TAG_304", screenName + " SEND VIEW TIMING " +
                        viewTime);
                // Clearing the flag makes a repeated stop() a no-op.
                running = false;
            }
        }

        /**
         * To be called inside Activity/Fragment {@code onCreate(Bundle)} method this will start
         * the timer and send a page view event if {@code savedInstanceState} is null and auto
         * tracking is not disabled in {@code args}.
         * @param args A Bundle with arguments to be assigned to a fragment
         * @param savedInstanceState A Bundle with the previously saved state
         */
        public void onCreate(Bundle args, Bundle savedInstanceState) {
            boolean autoTrack = true;
            if (args != null) {
                // Auto tracking stays on unless args explicitly sets "arg_track_auto" to false.
                autoTrack = args.getBoolean("arg_track_auto", true);
            }
            // Only a fresh creation starts the timer and sends a view. On recreation the restored
            // state is kept, so a rotation does not count as a new view.
            if (savedInstanceState == null) {
                if (autoTrack) {
                    start();
                    sendScreenView();
                    Log.d("TAG_304", screenName + " START, auto tracking");
                }
            }
            else if (running) {
                Log.d("TAG_304", screenName + " RESTORE STATE, previous view timings sum " +
                        totalViewTime);
            }
        }

        /**
         * To be called when the associated Activity/Fragment is foregrounded ({@code onResume()}).
         * The timer will be resumed, while the previous running time will be preserved.
         */
        public void resume() {
            if (running) {
                // Only the start of the current segment moves; earlier segments stay in
                // totalViewTime.
                startTime = System.currentTimeMillis();
                Log.d("TAG_304", screenName + " RESUME, start new timer");
            }
        }

        /**
         * To be called when the associated Activity/Fragment is about to be backgrounded
         * ({@code onPause()}). The ellapsed time on the timer will be summed to
         * previous view times, but the timer won't be stopped until {@code stop()} is called.
         */
        public void pause() {
            if (running && startTime != null) {
                // running stays true, so resume() can open a new segment and stop() still sends;
                // the segment is closed, so stop() adds nothing more for it.
                totalViewTime = totalViewTime + (System.currentTimeMillis() - startTime);
                Log.d("TAG_304", screenName + " PAUSE, current view timing " +
                (System.currentTimeMillis() - startTime));
                startTime = null;
            }
        }

        /**
         * To be called when the Activity/Fragment holding this object is destroyed
         * ({@code onDestroy()}).
         * If the timer is running, it will be stopped and the view time will be sent.
         */
        public void stopIfRunning() {
            // stop() checks running itself, so this behaves exactly like stop().
            if (running) {
                stop();
            }
        }

    }

}
