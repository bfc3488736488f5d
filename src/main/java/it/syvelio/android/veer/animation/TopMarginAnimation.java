/*
 * On each frame, sets the view's top margin between two values and lays the view out again.
 */
package it.syvelio.android.veer.animation;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Moves a view by animating the top margin of its layout params from one value to another.
 */
public class TopMarginAnimation extends Animation {
    private final View view;
    private final int fromTopMargin;
    private final int toTopMargin;

    public TopMarginAnimation(View view, int fromTopMargin, int toTopMargin) {
        this.view = view;
        this.fromTopMargin = fromTopMargin;
        this.toTopMargin = toTopMargin;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        // Linear blend truncated toward zero: from 0 to 100, time 0.25 gives 25 and time 0.999
        // gives 99. The params must be MarginLayoutParams or the cast throws, and requestLayout is
        // what applies the new margin.
        params.topMargin = fromTopMargin + (int) ((toTopMargin - fromTopMargin) * interpolatedTime);
        view.requestLayout();
    }
}
