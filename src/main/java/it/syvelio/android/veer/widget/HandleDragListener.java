/*
 * Drives a draggable handle with two Rebound springs whose values, 0 to 1, are mapped onto a track
 * rectangle and pushed to a HandleListener as left and top coordinates on every spring update.
 * Touch events arrive through onTouch, which handles ACTION_UP itself and forwards events to the
 * callback's gesture detector. onDown records the start Y and onScroll moves the spring targets
 * with the finger. On release the handle snaps to the left or right edge when dropped in a side
 * gutter, saving side and height to VeerPreference. Otherwise it is left free and reported through
 * onPositionChanged.
 */
package it.syvelio.android.veer.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringSystem;

import it.syvelio.android.veer.R;
import it.syvelio.android.veer.animation.SpringListener;
import it.syvelio.android.veer.controller.VeerPreference;

public class HandleDragListener extends GestureDetector.SimpleOnGestureListener
        implements View.OnTouchListener {
    private final Spring xSpring;
    private final Spring ySpring;
    private final float halfHandle;
    private final float handleOffset;
    /**
     * Width of each side gutter; a release inside it snaps the handle to that edge.
     */
    private final float snapDistance;
    private final RectF bounds = new RectF();
    /**
     * Horizontal range the handle travels, inset from the view; the vertical range is the full
     * bounds.
     */
    private final RectF trackBounds = new RectF();
    /**
     * The four gutters are recomputed from bounds whenever setBounds runs: side zones are
     * snapDistance wide, top and bottom zones halfHandle tall.
     */
    private final RectF leftZone = new RectF();
    private final RectF rightZone = new RectF();
    private final RectF topZone = new RectF();
    private final RectF bottomZone = new RectF();
    /**
     * Set from lockSide; when true, currentSide always returns 1 and the saved side preference is
     * ignored.
     */
    private final boolean lockedSide;
    /**
     * Raw Y from onDown, compared on release to tell a real vertical move from a tap.
     */
    private float touchDownY;
    private HandleListener callback;
    /**
     * Set from lockDirection; when true a release still snaps but never writes side or height to
     * preferences.
     */
    private boolean fixedSide = false;
    /**
     * Set on the first onScroll of a drag so onDragStarted fires once per drag, cleared on
     * release.
     */
    private boolean dragging = false;

    public HandleDragListener(Context context, HandleListener callback,
                              boolean lockDirection, boolean lockSide, final Rect bounds) {

        final Resources resources = context.getResources();

        this.lockedSide = lockSide;
        this.callback = callback;

        this.fixedSide = lockDirection;
        this.halfHandle = resources.getDimension(R.dimen.veer_handle_side) / 2;
        this.handleOffset = resources.getDimension(R.dimen.veer_handle_offset);
        this.snapDistance = resources.getDimension(R.dimen.veer_handle_snap);

        SpringSystem springSystem = SpringSystem.create();

        xSpring = springSystem.createSpring();
        xSpring.setSpringConfig(new SpringConfig(70d, 7d));
        xSpring.addListener(new SpringListener() {
            @Override
            public void onSpringUpdate(final Spring spring) {
                pushLeftPosition();
            }
        });
        // A tenth of the default rest thresholds makes the spring settle nearer its target before
        // it counts as at rest.
        xSpring.setRestDisplacementThreshold(xSpring.getRestDisplacementThreshold() / 10);
        xSpring.setRestSpeedThreshold(xSpring.getRestSpeedThreshold() / 10);
        // The x spring starts at rest on the saved edge, 0 for left and 1 for right; ySpring gets
        // no start value here, so the setBounds call below animates it toward the saved height.
        xSpring.setCurrentValue(currentSide() == -1 ? 0 : 1, true);

        ySpring = springSystem.createSpring();
        ySpring.setSpringConfig(new SpringConfig(70d, 7d));
        ySpring.addListener(new SpringListener() {
            @Override
            public void onSpringUpdate(final Spring spring) {
                pushTopPosition();
            }
        });
        ySpring.setRestDisplacementThreshold(ySpring.getRestDisplacementThreshold() / 10);
        ySpring.setRestSpeedThreshold(ySpring.getRestSpeedThreshold() / 10);

        // setBounds must run after both springs exist, since it calls snapToSide, which reads and
        // drives them.
        setBounds(bounds);
        layoutSideZones();
        layoutTopBottomZones();
    }

    // -1 snaps to the left edge, 0 and 1 to the right edge
    private int currentSide() {
        return lockedSide ?
                1 :
                VeerPreference.getHandleSnapSide(Resources.getSystem().getDisplayMetrics());
    }

    /**
     * Scales trackBounds width by xSpring.getCurrentValue() and shifts left by half the handle. With track left
     * 40, width 200, halfHandle 20 and a value of 0.5, this gives 40 - 20 + 100 = 120.
     */
    private void pushLeftPosition() {
        callback.onLeftChanged((float) (trackBounds.left - halfHandle +
                (trackBounds.width() * xSpring.getCurrentValue())));
    }

    private void pushTopPosition() {
        // Subtracts the full handle side, not half: with track top 0, height 1000, halfHandle 20
        // and a value of 0.5 the top is 0 - 40 + 500 = 460.
        callback.onTopChanged((float) (trackBounds.top - 2 * halfHandle +
                (trackBounds.height() * ySpring.getCurrentValue())));
    }

    private void layoutSideZones() {
        // Set up left and right gutters
        leftZone.set(bounds.left, bounds.top, bounds.left + snapDistance, bounds.bottom);
        rightZone.set(bounds.right - snapDistance, bounds.top, bounds.right, bounds.bottom);
    }

    private void layoutTopBottomZones() {
        // Set up top and bottom gutters
        topZone.set(bounds.left, bounds.top, bounds.right, bounds.top + halfHandle);
        bottomZone.set(bounds.left, bounds.bottom - halfHandle, bounds.right, bounds.bottom);
    }

    public void setBounds(Rect bounds) {
        this.bounds.set(bounds);
        // Example: width 1080, handleOffset 50 and halfHandle 20 give a track from 30 to 1050, so
        // the handle's left runs from 10 at value 0 to 1030 at value 1. The track is measured from
        // 0 and bounds.width(), not from bounds.left.
        float adjustedHandleOffset = handleOffset - halfHandle;
        this.trackBounds.set(adjustedHandleOffset, this.bounds.top,
                this.bounds.width() - adjustedHandleOffset, this.bounds.bottom);

        layoutSideZones();
        layoutTopBottomZones();
        // Snapping here re-pushes both positions, so the handle follows new bounds even when no
        // spring has to move.
        snapToSide(true);
    }

    public void snapToSide(boolean animated) {
        float finalX = currentSide() == -1 ? 0 : 1;
        float finalY = VeerPreference.getHandleFractionY(Resources.getSystem().getDisplayMetrics());

        if (animated) {
            // A spring already at its target would not animate and so would not call
            // pushLeftPosition; pushing directly still applies any change in trackBounds.
            if (xSpring.currentValueIsApproximately(finalX)) {
                pushLeftPosition();
            } else {
                xSpring.setEndValue(finalX);
            }

            if (ySpring.currentValueIsApproximately(finalY)) {
                pushTopPosition();
            } else {
                ySpring.setEndValue(finalY);
            }
        } else {
            // Passing true leaves the spring at rest on the value, so the handle jumps without
            // animation.
            xSpring.setCurrentValue(finalX, true);
            ySpring.setCurrentValue(VeerPreference.getHandleFractionY(Resources.getSystem().getDisplayMetrics()), true);
        }
    }

    /**
     * Starts the x spring at rest slightly inside the saved edge, 0.1 or 0.9, then animates it out
     * to 0 or 1, a short slide into place. A side other than -1, 0 or 1 leaves the spring
     * untouched.
     */
    public void updateSpringTargets() {
        switch (currentSide()) {
            case -1:
                xSpring.setCurrentValue(0.1, true);
                xSpring.setEndValue(0);
                break;

            case 0:
            case 1:
                xSpring.setCurrentValue(0.9, true);
                xSpring.setEndValue(1);
                break;
        }
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning true makes the detector report the down event as handled, so onTouch returns
        // true and the view keeps receiving the rest of the gesture.
        touchDownY = e.getRawY();
        return true;
    }

    public boolean onTouchRelease(MotionEvent ev) {
        float x = ev.getRawX();
        float y = ev.getRawY();

        int newSnapSide;
        // With bounds 0 to 1080 and snapDistance 100, x up to 100 snaps left, x from 980 snaps
        // right, and anything between is a free drop.
        if (x <= leftZone.right) {
            newSnapSide = -1;
        } else if (x >= rightZone.left) {
            newSnapSide = 1;
        } else {
            newSnapSide = 0;
        }

        // Clamp Y
        if (y < topZone.bottom) {
            y = topZone.bottom;
        } else if (y > bottomZone.top) {
            y = bottomZone.top;
        }

        if (newSnapSide != 0) {
            if (!fixedSide) {
                boolean shouldSave = false;
                if (currentSide() != newSnapSide) {
                    shouldSave = true;
                    VeerPreference.setHandleSnapSide(newSnapSide,
                            Resources.getSystem().getDisplayMetrics());
                }

                // The height is saved when the side changed or the finger moved more than half a
                // handle vertically since onDown, so a tap does not rewrite the stored fraction.
                // Example: top 0, height 1200 and a release at y 600 store 0.5.
                if (shouldSave || (Math.abs(y - touchDownY) > halfHandle)) {
                    VeerPreference.setHandleFractionY((y - bounds.top) / bounds.height(),
                            Resources.getSystem().getDisplayMetrics());
                    VeerPreference.saveConfiguration(null);
                }
            }

            callback.onReleased();
            snapToSide(true);
        } else {
            // A drop outside both gutters does not snap; the callback gets the clamped raw
            // coordinates and the springs keep their last drag targets.
            callback.onPositionChanged(x, y);
        }

        dragging = false;
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        float x = e2.getRawX();
        float y = e2.getRawY();

        if (!dragging) {
            dragging = true;
            callback.onDragStarted();
        }

        // Keep between left and right bounds plus a bit of overflow
        if (x < leftZone.right) {
            // Inside a gutter the distance from the edge is quartered, so the handle lags the
            // finger. With bounds.left 0, x 80 becomes 20; on the right, with bounds.right 1080, x
            // 1040 becomes 1070.
            x = bounds.left + ((x - bounds.left) / 4);
        } else if (x > rightZone.left) {
            x = bounds.right - ((bounds.right - x) / 4);
        }

        // Clamp to top and bottom gutters
        if (y < topZone.bottom) {
            y = topZone.bottom;
        } else if (y > bottomZone.top) {
            y = bottomZone.top;
        }

        // The target is the finger's fraction of the full bounds, which pushLeftPosition then maps
        // onto the narrower track; bounds with zero width or height give non-finite targets.
        float normalizedX = (x - bounds.left) / bounds.width();
        xSpring.setEndValue(normalizedX);

        float normalizedY = (y - bounds.top) / bounds.height();
        ySpring.setEndValue(normalizedY);

        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Flings are consumed and ignored; where the handle ends up is decided only by
        // onTouchRelease.
        return true;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        boolean result = false;
        // Release is handled here rather than in a detector callback, and the up event is then
        // still passed to the detector so it can finish its gesture. Because result is then true,
        // the check below skips a second dispatch.
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            result = onTouchRelease(motionEvent);
            callback.getGestureDetector().onTouchEvent(motionEvent);
        }

        if (!result && !(callback.getGestureDetector().onTouchEvent(motionEvent))) {
            return false;
        }

        return true;
    }

    /**
     * Receives the computed positions and drag events; getGestureDetector supplies the detector
     * that onTouch forwards events to.
     */
    public interface HandleListener {
        void onPositionChanged(float x, float y);

        void onLeftChanged(float left);

        void onTopChanged(float top);

        void onDragStarted();

        void onReleased();

        GestureDetector getGestureDetector();
    }
}
