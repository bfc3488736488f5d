/*
 * Draws a background behind items being swiped sideways, based on each item view's translationX.
 * The uncovered area is filled with a color that blends from grey to the accent color as the swipe
 * grows, and a delete icon is drawn at the exposed edge. A swipe to the right puts the icon at the
 * start keyline; a swipe to the left puts it at the end keyline. Rows at rest draw nothing. Colors
 * and sizes are resolved once in the constructor, and the two icon bound rects are reused and
 * changed on every draw.
 */
package it.syvelio.android.veer.widget.decoration;

import android.animation.ArgbEvaluator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import it.syvelio.android.veer.R;

/**
 * ArgbEvaluator, used for the color blend, needs API 11, the level named here.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SwipeDeleteDecoration extends RecyclerView.ItemDecoration {

    final Paint         paint;
    final ArgbEvaluator colorEvaluator;
    /**
     * startIconBounds gets its horizontal extent once, in the constructor; each draw changes only
     * its top and bottom.
     */
    final Rect          startIconBounds;
    final Rect          endIconBounds;

    final int       greyColor;
    final int       accentColor;
    final Drawable  deleteIcon;
    final int keylineMargin;
    final int contentStart;

    public SwipeDeleteDecoration(Context context) {

        this.paint = new Paint();
        this.colorEvaluator = new ArgbEvaluator();
        this.startIconBounds = new Rect();
        this.endIconBounds = new Rect();

        this.greyColor = ContextCompat.getColor(context, R.color.grey_500);
        this.accentColor = ContextCompat.getColor(context, R.color.veer_brand_accent);

        this.deleteIcon = ContextCompat.getDrawable(context, R.drawable.ic_delete_white_24);

        // Both keyline dimensions come back in pixels and are truncated to int.
        this.keylineMargin =
              (int) context.getResources().getDimension(R.dimen.keyline_margin);
        this.contentStart =
              (int) context.getResources().getDimension(R.dimen.keyline_content_start);

        // The left edge sits keylineMargin from the canvas's left edge and the right edge is that
        // plus the icon's intrinsic width; the zero top and bottom are replaced in
        // drawStartDeleteIcon.
        this.startIconBounds.set(this.keylineMargin, 0,
                                 this.deleteIcon.getIntrinsicWidth() + keylineMargin, 0);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        RecyclerView.Adapter adapter = parent.getAdapter();
        if (adapter == null) { return; }

        // Subtracting one means the last adapter position never gets a swipe background, and with
        // an empty adapter the loop does not run.
        int size = adapter.getItemCount() - 1;
        for (int i = 0; i < size; i++) {

            RecyclerView.ViewHolder viewHolder = parent.findViewHolderForAdapterPosition(i);

            if (viewHolder != null) {

                View currentView = viewHolder.itemView;

                float dX = currentView.getTranslationX();

                if (dX > 0) {

                    // The blend fraction is dX / contentStart, capped at 1; with contentStart 72
                    // and dX 36 the color is halfway from grey to accent, and any dX of 72 or more
                    // gives the full accent.
                    this.paint.setColor(
                          (int) this.colorEvaluator.evaluate(Math.min(dX / this.contentStart, 1.0f),
                                                             this.greyColor,
                                                             this.accentColor));

                    // The rectangle runs from the view's left edge to its translated position,
                    // which is the area the item has left uncovered.
                    c.drawRect(currentView.getLeft(), currentView.getTop(),
                               currentView.getLeft() + dX, currentView.getBottom(),
                               this.paint);

                    this.drawStartDeleteIcon(c, currentView);
                } else if (dX < 0) {

                    // This uses the same blend as the right swipe, fed with the swipe's magnitude.
                    this.paint.setColor(
                          (int) this.colorEvaluator.evaluate(Math.min(-dX / this.contentStart, 1.0f),
                                                             this.greyColor, this.accentColor));

                    // dX is negative here, so getRight() + dX is the left edge of the strip
                    // uncovered at the right side.
                    c.drawRect(currentView.getRight() + dX, currentView.getTop(),
                               currentView.getRight(), currentView.getBottom(),
                               this.paint);

                    this.drawEndDeleteIcon(c, currentView);
                }
            }
        }
    }

    private void drawStartDeleteIcon(Canvas c, View view) {

        // Centers the icon vertically in the row; with a row height of 72 and an icon height of
        // 24, top is the view's top plus 24.
        int top =
              view.getTop() + (view.getHeight() - this.deleteIcon.getIntrinsicHeight()) / 2;

        this.startIconBounds.set(this.startIconBounds.left, top, this.startIconBounds
                                       .right,
                                 top + this.deleteIcon.getIntrinsicHeight());
        this.deleteIcon.setBounds(this.startIconBounds);
        this.deleteIcon.draw(c);
    }

    private void drawEndDeleteIcon(Canvas c, View view) {

        int top =
              view.getTop() + (view.getHeight() - this.deleteIcon.getIntrinsicHeight()) / 2;

        // Places the icon's right edge keylineMargin inside the view's right edge; with right
        // 1080, margin 48 and width 24, left is 1008.
        int left = view.getRight() - this.keylineMargin - this.deleteIcon.getIntrinsicWidth();

        this.endIconBounds.set(left,
                               top,
                               left + this.deleteIcon.getIntrinsicWidth(),
                               top + this.deleteIcon.getIntrinsicHeight());

        this.deleteIcon.setBounds(this.endIconBounds);
        this.deleteIcon.draw(c);
    }
}
