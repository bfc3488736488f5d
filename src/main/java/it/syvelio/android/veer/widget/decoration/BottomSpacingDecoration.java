/*
 * Adds a fixed bottom gap below every RecyclerView item except the last, so the spacing appears
 * only between items.
 */
package it.syvelio.android.veer.widget.decoration;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class BottomSpacingDecoration extends RecyclerView.ItemDecoration {

    private final int spacing;

    public BottomSpacingDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        // The last adapter position gets no offset and outRect is left as passed in; with 5 items,
        // positions 0 to 3 get the spacing and position 4 gets none.
        if(parent.getChildAdapterPosition(view) == parent.getAdapter().getItemCount() - 1) {
            return;
        }

        outRect.bottom = this.spacing;
    }
}
