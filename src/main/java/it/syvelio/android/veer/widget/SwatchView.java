/*
 * A round colour swatch. It draws a filled circle in the set colour, or, when the colour is 0, an
 * outlined circle with a question-mark icon in the middle. When the view is activated, an accent
 * ring is drawn just outside the circle. The radius and icon bounds come from onSizeChanged, which
 * onDraw relies on.
 */
package it.syvelio.android.veer.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import it.syvelio.android.veer.R;

public class SwatchView extends View {
    /**
     * 0 means no colour, which draws the outline-and-icon form.
     */
    private int color = 0x00000000;
    private final Paint fillPaint = new Paint();
    private final Paint activatedPaint = new Paint();
    private final Paint strokePaint = new Paint();
    private final Rect iconBounds = new Rect();
    private int radius = 0;
    private int dpUnit;
    private Drawable icon;

    public SwatchView(Context context) {
        super(context);
        initPaints(context);
    }

    public SwatchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(context);
    }

    public SwatchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SwatchView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initPaints(context);
    }

    private void initPaints(Context context) {
        Resources res = context.getResources();
        // Truncated to whole pixels; for example, density 1.5 gives a dpUnit of 1.
        dpUnit = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, res.getDisplayMetrics());

        fillPaint.setAntiAlias(true);

        activatedPaint.setAntiAlias(true);
        activatedPaint.setStyle(Paint.Style.STROKE);
        activatedPaint.setColor(ContextCompat.getColor(context, R.color.veer_brand_accent));
        activatedPaint.setStrokeWidth(2 * dpUnit);

        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(ContextCompat.getColor(context, R.color.veer_stroke));
        strokePaint.setStrokeWidth(dpUnit);

        icon = ResourcesCompat.getDrawable(res, R.drawable.ic_questionmark, null);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Half of the smaller content dimension. For example, a 48×40 view with 4px padding on
        // every side gives min(40, 32) / 2 = 16.
        radius = (Math.min(w - getPaddingLeft() - getPaddingRight(), h - getPaddingTop() - getPaddingBottom()) / 2);
        // The icon is centred on the full view at its intrinsic size, ignoring padding.
        int left = (getWidth() - icon.getIntrinsicWidth()) / 2;
        int top = (getHeight() - icon.getIntrinsicHeight()) / 2;
        this.iconBounds.set(left, top, left + icon.getIntrinsicWidth(), top + icon.getIntrinsicHeight());
        icon.setBounds(iconBounds);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int cx = canvas.getWidth() / 2;
        int cy = canvas.getHeight() / 2;

        if (color == 0) {
            canvas.drawCircle(cx, cy, radius, strokePaint);
            icon.draw(canvas);
        } else {
            canvas.drawCircle(cx, cy, radius, fillPaint);
        }

        if (isActivated()) {
            // The ring sits 4dp outside the circle and is drawn with a 2dp stroke.
            canvas.drawCircle(cx, cy, radius + 4 * dpUnit, activatedPaint);
        }
    }

    public void setColor(int color) {
        this.color = color;
        // For 0, the fill paint keeps its previous colour, since onDraw then draws the outline
        // instead.
        if (color != 0) {
            fillPaint.setColor(color);
        }
        invalidate();
    }
}
