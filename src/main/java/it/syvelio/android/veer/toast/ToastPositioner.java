package it.syvelio.android.veer.toast;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.ViewCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

/**
 * Utility to show Toasts near a view, instead of the default position.
 */
public class ToastPositioner {

    /**
     * Show a toast notification near a {@link View}. If the view's center lies within the visible
     * display frame, the toast will be shown just below the view; otherwise it will be shown at the
     * bottom center, raised by the view's height.
     * <p>
     * This methods takes into account the layout direction (LTR/RTL), so the side where the toast
     * will be placed depends on the actual visual position of the original view, not on the actual
     * position involving RTL.
     * <p>
     * If no text string is passed, the text will be set to the view's content description.
     *
     * @param view View used as an anchor for the toast
     * @param text Text to display in the toast bubble
     */
    public static void showNearView(View view, CharSequence text) {
        // The content description may itself be null.
        if (text == null) {
            text = view.getContentDescription();
        }

        int[] viewLocation = new int[2];
        Rect visibleRect = new Rect();
        view.getLocationOnScreen(viewLocation);
        view.getWindowVisibleDisplayFrame(visibleRect);

        Context context = view.getContext();
        final int viewWidth = view.getWidth();
        final int viewHeight = view.getHeight();
        final int viewCenterY = viewLocation[1] + viewHeight / 2;
        int viewCenterX = viewLocation[0] + viewWidth / 2;

        // The x offset is measured from Gravity.END. In LTR that edge is the right one, so X
        // becomes the distance from the right edge: width 1080 and centre 200 give 880. In both
        // directions the toast's end edge lands at the view's centre.
        if (ViewCompat.getLayoutDirection(view) == View.LAYOUT_DIRECTION_LTR) {
            viewCenterX = context.getResources().getDisplayMetrics().widthPixels - viewCenterX;
        }

        Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);

        // This compares the screen Y of the view's centre against the frame's height, not against
        // its bottom.
        if (viewCenterY < visibleRect.height()) {
            // Y is the view's bottom converted into frame coordinates. Top 300, height 100 and
            // frame top 48 give 352.
            toast.setGravity(Gravity.END | Gravity.TOP, viewCenterX,
                    viewLocation[1] + viewHeight - visibleRect.top);
        } else {
            toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, viewHeight);
        }
        toast.show();
    }
}
