/*
 * Runs a multi-step animated walkthrough: subclasses supply the views, a step count and a
 * WalkthroughStep for each index, and this class repeats the current step on a CountingTimer and
 * tells the hosting WalkthroughActivity which tip to show. Nothing starts until the first global
 * layout after onStart, so steps can read measured views. Each timer tick posts timed messages to
 * the step, which is a Handler. Skipping, advancing and onStop cancel the timer and clear queued
 * messages.
 */
package it.syvelio.android.veer;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import it.syvelio.android.veer.util.ErrorReporting;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public abstract class WalkthroughFragment extends BaseFragment {
    /**
     * Index of the running step, saved under "s_aci" and restored in onCreate; reaching
     * stepCount() ends the walkthrough.
     */
    protected int stepIndex;
    private WalkthroughStep currentStep;
    private CountingTimer timer;

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("s_aci", stepIndex);
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            stepIndex = 0;
        } else {
            stepIndex = savedInstanceState.getInt("s_aci");
        }
    }

    @Override public void onStart() {
        super.onStart();

        final View view = getView();
        if (view != null) {
            // One-shot listener that removes itself on its first callback, so binding and
            // scheduling happen once per onStart, after the views have sizes.
            view.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override public void onGlobalLayout() {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            } else {
                                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            }

                            bindViews(view);
                            currentStep = createStep(stepIndex);
                            // The first-run delay comes from the "e_hst" argument, or 500 ms if it
                            // is absent.
                            scheduleStep(getArguments().getLong("e_hst", 500), true);
                        }
                    });
        }
    }

    @Override public void onStop() {
        super.onStop();
        stopCurrentStep();
    }

    // cancels the timer and resets the current step's animation
    private void stopCurrentStep() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
        if (currentStep != null) {
            // Queued delayed messages are dropped first, so the stop message is the last one the
            // step handles.
            currentStep.removeCallbacksAndMessages(null);
            currentStep.sendEmptyMessage(currentStep.stopMessage());
        }
    }

    protected abstract WalkthroughStep createStep(int step);

    protected abstract void bindViews(View view);

    protected abstract int stepCount();

    protected void scheduleStep(long firstRunDelay, boolean notify) {
        // Does nothing while the current timer still has a task; cancel() resets the count to 0,
        // so a stopped or skipped step gets a fresh timer here.
        if (currentStep == null || (timer != null && timer.scheduledCount != 0)) {
            return;
        }
        timer = new CountingTimer();
        // firstRunDelay is the delay before the first run, and durationMs() is the repeat interval.
        timer.scheduleAtFixedRate(currentStep.createTask(), firstRunDelay, currentStep.durationMs());

        // The hosting activity fades in the step's title and description. A host of another type
        // is reported under "TAG_206" and no tip is shown.
        if (notify) {
            WalkthroughActivity walkthroughActivity;
            try {
                walkthroughActivity = (WalkthroughActivity) getActivity();
            } catch (ClassCastException cce) {
                ErrorReporting.PendingErrors.reportAndFlush(getContext(), "TAG_206", cce);
                return;
            }
            walkthroughActivity.runTipTransition(
                    currentStep.titleRes(),
                    currentStep.descriptionRes(),
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    firstRunDelay,
                    currentStep.endDelayMs());
        }
    }

    /**
     * Unlike stopCurrentStep, this sends the skip messages so the indicators animate out; the
     * cancelled flag stops a second skip from resending them.
     */
    protected void skipCurrentStep() {
        if (!timer.cancelled) {
            timer.cancel();
            timer.purge();

            currentStep.removeCallbacksAndMessages(null);
            for (Integer message : currentStep.skipMessages()) {
                currentStep.sendEmptyMessage(message);
            }
        }
    }

    protected void advanceStep() {
        stepIndex++;
        // Past the last step the activity shows this fragment's own end tip; otherwise the next
        // step starts at once.
        if (stepIndex == stepCount()) {
            WalkthroughActivity walkthroughActivity;
            try {
                walkthroughActivity = (WalkthroughActivity) getActivity();
            } catch (ClassCastException cce) {
                ErrorReporting.PendingErrors.reportAndFlush(getContext(), "TAG_206", cce);
                return;
            }
            walkthroughActivity.showStep(titleRes(), descriptionRes(), endDelayMs());
        } else {
            stopCurrentStep();
            currentStep = createStep(stepIndex);
            scheduleStep(0, true);
        }
    }

    protected abstract int titleRes();

    protected abstract int descriptionRes();

    protected abstract int endDelayMs();

    // Timer that counts scheduled tasks and remembers whether it was cancelled
    protected static class CountingTimer extends Timer {
        /**
         * Counts schedule calls since the last cancel; each override increments only after the
         * superclass call succeeds.
         */
        public int scheduledCount = 0;
        public boolean cancelled = false;

        @Override public void cancel() {
            super.cancel();
            scheduledCount = 0;
            cancelled = true;
        }

        @Override public void schedule(TimerTask timerTask, Date date) {
            super.schedule(timerTask, date);
            scheduledCount++;
        }

        @Override public void schedule(TimerTask timerTask, long delay) {
            super.schedule(timerTask, delay);
            scheduledCount++;
        }

        @Override public void schedule(TimerTask timerTask, long delay, long period) {
            super.schedule(timerTask, delay, period);
            scheduledCount++;
        }

        @Override public void schedule(TimerTask timerTask, Date date, long period) {
            super.schedule(timerTask, date, period);
            scheduledCount++;
        }

        @Override public void scheduleAtFixedRate(TimerTask timerTask, long delay, long period) {
            super.scheduleAtFixedRate(timerTask, delay, period);
            scheduledCount++;
        }

        @Override public void scheduleAtFixedRate(TimerTask timerTask, Date date, long period) {
            super.scheduleAtFixedRate(timerTask, date, period);
            scheduledCount++;
        }
    }

    /**
     * The Handler is bound to its creating thread's looper; its TimerTask runs on the timer thread
     * and only posts messages, so view work happens in handleMessage.
     */
    protected static abstract class WalkthroughStep extends Handler {
        public abstract TimerTask createTask();

        public abstract int[] skipMessages();

        public abstract Integer stopMessage();

        public abstract long durationMs();

        public abstract int titleRes();

        public abstract int descriptionRes();

        public abstract int endDelayMs();
    }
}
