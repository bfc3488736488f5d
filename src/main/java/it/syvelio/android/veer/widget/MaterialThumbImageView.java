/*
 * A circular thumbnail that shows either a cached photo looked up by key, or a coloured oval with
 * up to two initials taken from a seed string. Initials mode applies whenever usePhoto is false or
 * no photoKey is set, and onDraw adds or removes the oval background to match the mode. The oval's
 * colour is the explicit colour, or, when that is 0, a colour ColorResolver derives from the seed.
 * onSizeChanged scales the text so that two letters fit, and onMeasure records the bounds that
 * onDraw centres them in.
 */
package it.syvelio.android.veer.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;

import it.syvelio.android.veer.R;
import it.syvelio.android.veer.util.ColorResolver;
import it.syvelio.android.veer.util.PhotoCache;

import java.util.StringTokenizer;

import uk.co.chrisjenx.calligraphy.TypefaceUtils;

public class MaterialThumbImageView extends OverlayImageView {
    private ShapeDrawable thumbBackground;
    private PhotoCache photoCache;
    private float padding;
    private float textSize;
    private Paint textPaint;
    private String photoKey;
    private boolean usePhoto = true;
    /**
     * 0 means no explicit colour, so the oval takes a colour derived from emptyViewSeed.
     */
    private int color = 0;
    /**
     * Null means an image resource was set, which tells onDraw to keep the drawable instead of
     * clearing it for initials.
     */
    private String initials = "#";
    private String emptyViewSeed = "#";

    private Rect viewBounds = new Rect();

    public MaterialThumbImageView(Context context) {
        super(context);
        initialize(context, null, 0, 0);
    }

    public MaterialThumbImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs, 0, 0);
    }

    public MaterialThumbImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context, attrs, defStyle, 0);
    }

    /**
     * Base sizes are 4dp of padding and 10sp of text. With no attrs the THUMB cache is used; with
     * attrs, the cache comes from the dimension at styleable index 1, which is -1 when absent.
     */
    private void initialize(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        Resources res = context.getResources();
        this.padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, res.getDisplayMetrics());
        this.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, res.getDisplayMetrics());

        this.thumbBackground = new ShapeDrawable(new OvalShape());
        this.thumbBackground.getPaint().setAntiAlias(true);

        this.textPaint = new Paint();
        this.textPaint.setAntiAlias(true);
        this.textPaint.setColor(Color.WHITE);
        this.textPaint.setTypeface(TypefaceUtils.load(context.getAssets(), "fonts/TitilliumWeb-Regular.ttf"));
        this.textPaint.setTextAlign(Paint.Align.CENTER);

        if (isInEditMode()) {
            setEmptyViewSeed("Lorem Ipsum");
            setUsePhoto(false);
            // Color.TRANSPARENT is 0, so the preview in the layout editor gets the colour derived
            // from "Lorem Ipsum".
            setColor(Color.TRANSPARENT);
        } else if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MaterialThumbImageView, defStyle, defStyleRes);
            if (a.getInt(0, -1) == -1) {
                setScaleType(ScaleType.FIT_CENTER);
            }
            this.photoCache = PhotoCache.fromSize(a.getDimension(1, -1));
            a.recycle();
        } else {
            this.photoCache = PhotoCache.THUMB;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.textPaint.setTextSize(textSize);
        // Measures "MM" at the base size, then scales the size so that width fills the view minus
        // padding on both sides. For example, with w = 100px, padding 8px and "MM" 30px wide at
        // 20px, the size becomes 20 × 84/30 = 56px.
        float textWidth = this.textPaint.measureText("MM", 0, 2);
        this.textPaint.setTextSize(textSize * ((w - 2*padding)/textWidth));
    }

    @Override
    public void setImageResource(int resId) {
        // Clearing initials stops onDraw from wiping out the resource image in initials mode.
        this.initials = null;
        super.setImageResource(resId);
    }

    public void setUsePhoto(boolean usePhoto) {
        this.usePhoto = usePhoto;
        if (usePhoto) { loadPhoto(); }
        invalidate();
    }

    /**
     * The key is stored even when photos are off, so a later setUsePhoto(true) can load it.
     */
    public void setPhotoKey(String key) {
        this.photoKey = key;
        if (this.usePhoto) {
            loadPhoto();
            invalidate();
        }
    }

    public void setEmptyViewSeed(String seed) {
        if (seed == null) {
            this.initials = "#";
            this.emptyViewSeed = "#";
            if (this.color == 0) {
                updateEmptyColor();
            }
        } else {
            this.emptyViewSeed = seed;
            if (this.color == 0) {
                updateEmptyColor();
            }
            // Takes the first character of up to two whitespace-separated words, upper-cased. For
            // example, "Lorem Ipsum" gives "LI".
            StringTokenizer st = new StringTokenizer(seed);
            StringBuilder sb = new StringBuilder();
            while (sb.length() < 2 && st.hasMoreElements()) {
                try {
                    String c = st.nextElement().toString().substring(0, 1);
                    sb.append(c.toUpperCase());
                } catch (Exception ex) {
                    Log.d("TAG_404", ex.getMessage());
                }
            }
            this.initials = sb.toString();
            // If the first initial is not a letter, the view shows "#". For example, "42 Street"
            // gives "4S", which becomes "#".
            if (this.initials.length() == 0 || !Character.isLetter(this.initials.charAt(0))) {
                this.initials = "#";
            }
        }
        // Redraws only when initials are showing; in photo mode the seed is not visible.
        if (!this.usePhoto || this.photoKey == null) {
            invalidate();
        }
    }

    public void setColor(int color) {
        this.color = color;
        if (color == 0) {
            updateEmptyColor();
        } else {
            this.thumbBackground.getPaint().setColor(color);
        }
        if (!this.usePhoto || this.photoKey == null) {
            invalidate();
        }
    }

    private void updateEmptyColor() {
        this.thumbBackground.getPaint().setColor( ColorResolver.getColorForName(getContext().getResources(), emptyViewSeed) );
    }

    /**
     * A null cache or key leaves the current drawable in place.
     */
    private void loadPhoto() {
        if (this.photoCache != null && this.photoKey != null) {
            setImageDrawable(this.photoCache.getPhoto(this.photoKey));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Background and image are swapped here, in onDraw, rather than in the setters. The
        // initials are drawn before super.onDraw, so the image drawable is cleared to keep it from
        // covering them; an image resource, which clears the initials, stays.
        if (!this.usePhoto || this.photoKey == null) {
            if (getBackground() == null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    setBackground(this.thumbBackground);
                } else {
                    setBackgroundDrawable(this.thumbBackground);
                }
            }

            if (getDrawable() != null && this.initials != null) {
                setImageDrawable(null);
            }

            if (this.initials != null && this.initials.length() > 0) {
                int textX = viewBounds.width() / 2;
                // The baseline is moved so the text's vertical middle sits at the centre; ascent
                // is negative. For example, ascent -30 and descent 8 put the baseline 11px below
                // centre.
                int textY = (int) ((viewBounds.height() / 2) - ( (textPaint.descent() + textPaint.ascent()) / 2 ));
                canvas.drawText(initials, textX, textY, this.textPaint);
            }
        } else if (getBackground() != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                setBackground(null);
            } else {
                setBackgroundDrawable(null);
            }
        }

        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewBounds.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
    }
}
