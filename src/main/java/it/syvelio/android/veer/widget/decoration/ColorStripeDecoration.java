/*
 * Paints a colored vertical stripe along the start edge of each visible row of a settings list,
 * underneath the row content. Colors come from the adapter, which must be a
 * SettingsActivity.ColoredPreferenceAdapter; with any other adapter nothing is drawn. The stripe's
 * side is fixed at construction from the layout direction: left for left-to-right, right for
 * right-to-left.
 */
package it.syvelio.android.veer.widget.decoration;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import it.syvelio.android.veer.R;
import it.syvelio.android.veer.SettingsActivity;

public class ColorStripeDecoration extends RecyclerView.ItemDecoration {

    /** The paint. */
    final Paint paint;

    /**
     * Resolved once in the constructor, so this instance does not follow later layout-direction
     * changes.
     */
    final boolean isRtl;

    final float stripeWidth;

    public ColorStripeDecoration(Context context) {

        this.paint = new Paint();

        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();

        // getLayoutDirection exists only from API 17, so on older versions the check is skipped
        // and the stripe is always drawn on the left.
        boolean rtlSupport = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
        this.isRtl = rtlSupport && configuration.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        this.stripeWidth = resources.getDimension(R.dimen.veer_preference_colordecoration_width);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);

        RecyclerView.Adapter adapter = parent.getAdapter();

        // instanceof is also false for a null adapter, so that case returns here too.
        if (!(adapter instanceof SettingsActivity.ColoredPreferenceAdapter)) {
            return;
        }

        int size = adapter.getItemCount();
        for (int i = 0; i < size; i++) {

            // Returns null for positions that are not laid out, so only on-screen rows are painted
            // even though the loop covers every adapter position.
            RecyclerView.ViewHolder viewHolder = parent.findViewHolderForAdapterPosition(i);

            if (viewHolder != null) {
                View currentView = viewHolder.itemView;

                Integer color = ((SettingsActivity.ColoredPreferenceAdapter) adapter).colorAt(i);

                // A null color means the row gets no stripe.
                if (color != null) {
                    this.paint.setColor(color);

                    // In RTL the stripe covers the last stripeWidth pixels on the right; with
                    // right 1080 and a width of 8, it spans 1072 to 1080.
                    if (this.isRtl) {
                        c.drawRect(
                              currentView.getRight() - this.stripeWidth,
                              currentView.getTop(),
                              currentView.getRight(),
                              currentView.getBottom(),
                              this.paint);
                    } else {
                        c.drawRect(
                              currentView.getLeft(),
                              currentView.getTop(),
                              currentView.getLeft() + this.stripeWidth,
                              currentView.getBottom(),
                              this.paint);
                    }
                }
            }
        }
    }
}
