/*
 * A plain view whose only job is to carry the veer_handle_background drawable as its background,
 * applied in the same way from every constructor.
 */
package it.syvelio.android.veer.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.AppCompatDrawableManager;
import android.util.AttributeSet;
import android.view.View;

import it.syvelio.android.veer.R;

public class VeerHandleView extends View {

    public VeerHandleView(Context context) {
        super(context);
        applyBackground();
    }

    public VeerHandleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyBackground();
    }

    public VeerHandleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyBackground();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public VeerHandleView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        applyBackground();
    }

    private void applyBackground() {
        // Loads the drawable through AppCompatDrawableManager. setBackground needs API 16
        // (JELLY_BEAN), so older versions use setBackgroundDrawable instead.
        Drawable veerHandle = AppCompatDrawableManager.get().getDrawable(getContext(), R.drawable.veer_handle_background);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setBackground(veerHandle);
        } else {
            setBackgroundDrawable(veerHandle);
        }
    }
}
