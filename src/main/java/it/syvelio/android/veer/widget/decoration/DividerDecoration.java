/*
 * Draws a drawable as a horizontal divider below each visible RecyclerView item except the last.
 * Each divider spans the list's width inside its left and right padding. Its height is given in dp
 * and converted to pixels once, at construction.
 */
package it.syvelio.android.veer.widget.decoration;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;

public class DividerDecoration extends RecyclerView.ItemDecoration {

    /** The divider. */
    private Drawable divider;

    /** The divider height. */
    private int dividerHeight;

    /**
     * Instantiates a new divider decoration.
     *
     * @param context        the context
     * @param dividerRes     the divider
     * @param dividerHeightDp the dp divider height
     */
    public DividerDecoration(final Context context,
                             final int dividerRes,
                             final float dividerHeightDp) {

        this.divider = ContextCompat.getDrawable(context, dividerRes);
        // applyDimension scales dp by the display density, and the cast truncates; 1 dp at density
        // 1.5 gives 1.5, stored as 1.
        this.dividerHeight =
              (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                              dividerHeightDp,
                                              context.getResources().getDisplayMetrics());
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        RecyclerView.Adapter adapter = parent.getAdapter();
        if(adapter == null) return;

        // Subtracting one excludes the last position, so no divider follows the final item; with
        // zero items size is -1 and the loop does not run.
        int size = adapter.getItemCount() - 1;

        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        for (int i = 0; i < size; i++) {

            RecyclerView.ViewHolder viewHolder = parent.findViewHolderForAdapterPosition(i);

            if (viewHolder != null) {

                View currentView = viewHolder.itemView;

                RecyclerView.LayoutParams params =
                      (RecyclerView.LayoutParams) currentView.getLayoutParams();

                // The divider starts just past the item's bottom margin; this class reserves no
                // item offset for it, so it is drawn over whatever lies below that point.
                int top = currentView.getBottom() + params.bottomMargin;
                int bottom = top + this.dividerHeight;

                this.divider.setBounds(left, top, right, bottom);
                this.divider.draw(c);
            }
        }
    }
}
