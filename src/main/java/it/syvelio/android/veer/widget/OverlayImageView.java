/*
 * An image view that can darken itself with a black oval drawn over the image. Its opacity is set
 * as a float from 0 to 1 and can be animated through OVERLAY_ALPHA. onMeasure sizes the oval to
 * the measured view, and onDraw paints it after the image, skipping it while alpha is zero.
 */
package it.syvelio.android.veer.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.Property;

public class OverlayImageView extends AppCompatImageView {
    private Paint overlayPaint;
    private RectF overlayBounds = new RectF();
    private Rect bounds = new Rect();

    /**
     * Exposes overlay opacity as an animatable float property, for example for ObjectAnimator.
     */
    public static final Property<OverlayImageView, Float> OVERLAY_ALPHA = new Property<OverlayImageView, Float>(Float.class, "overlayAlpha") {
        @Override
        public void set(OverlayImageView object, Float value) {
            object.setOverlayAlpha(value);
        }

        @Override
        public Float get(OverlayImageView object) {
            return object.getOverlayAlpha();
        }
    };

    public OverlayImageView(Context context) {
        super(context);
        initialize(context, null, 0, 0);
    }

    public OverlayImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs, 0, 0);
    }

    public OverlayImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context, attrs, defStyle, 0);
    }

    /**
     * Falls back to FIT_CENTER when the layout sets no scaleType. The overlay starts fully
     * transparent.
     */
    private void initialize(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.scaleType}, defStyle, defStyleRes);
            if (a.getInt(0, -1) == -1) {
                setScaleType(ScaleType.FIT_CENTER);
            }
            a.recycle();
        }

        this.overlayPaint = new Paint();
        this.overlayPaint.setAntiAlias(true);
        this.overlayPaint.setColor(Color.BLACK);
        this.overlayPaint.setAlpha(0);
    }

    public void setOverlayAlpha(float alpha) {
        // Scales to the 0–255 paint alpha, for example 0.5 becomes Math.round(127.5) = 128. It
        // redraws only when that integer actually changes.
        int a = Math.round(alpha * 255);
        if (a != this.overlayPaint.getAlpha()) {
            this.overlayPaint.setAlpha(a);
            invalidate();
        }
    }

    /**
     * Returns the rounded value, so a set value of 0.5 reads back as 128/255 ≈ 0.502.
     */
    public float getOverlayAlpha() {
        return this.overlayPaint.getAlpha() / 255f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (this.overlayPaint.getAlpha() > 0) {
            canvas.drawOval(this.overlayBounds, this.overlayPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        bounds.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
        this.overlayBounds.set(this.bounds);
        // The negative inset grows the oval by a quarter pixel on each side.
        this.overlayBounds.inset(-0.25f, -0.25f);
    }
}
