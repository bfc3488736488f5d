/*
 * Produces a square bitmap of the requested diameter with the source image clipped to a circle,
 * optionally ringed by a colored border. The drawable overloads get a bitmap from an existing
 * drawable or by loading a URI through ImageUtils, return null when none is obtained, and pass it
 * on to createCircleBitmap. The image is clipped by painting an opaque disc first and then drawing
 * the image over it with SRC_IN, so image pixels keep only where the disc was painted. Two enum
 * singletons supply the Paint objects that every call reuses.
 */
package it.syvelio.android.veer.util;

import android.content.ContentResolver;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;

/**
 * Provides function to return a BitmapDrawable of an image inside a circle.
 * Needs an input image, a desired diameter and optionally a border size and border color.
 */
public class BitmapCircles {

    public static BitmapDrawable createCircleDrawable(Resources resources, Bitmap originalImage, int diameter, Integer borderColor, int borderWidth) {
        return new BitmapDrawable(resources, createCircleBitmap(originalImage, diameter, borderColor, borderWidth));
    }

    /**
     * A null borderWidth is treated as 0, which means no border is drawn.
     */
    public static BitmapDrawable createCircleDrawable(Resources resources, BitmapDrawable currentDrawable, int diameter, Integer borderColor, Integer borderWidth) {
        Bitmap currentImage = currentDrawable.getBitmap();

        if (currentImage == null) return null;

        return createCircleDrawable(resources, currentImage, diameter, borderColor, borderWidth != null ? borderWidth : 0);
    }

    public static BitmapDrawable createCircleDrawable(ContentResolver contentResolver, Resources resources, Uri uri, int diameter, Integer borderColor, Integer borderWidth) {
        Bitmap currentImage = ImageUtils.loadBitmap(contentResolver, uri);

        if (currentImage == null) return null;

        return createCircleDrawable(resources, currentImage, diameter, borderColor, borderWidth != null ? borderWidth : 0);
    }

    public static Bitmap createCircleBitmap(Bitmap originalImage, int diameter, Integer borderColor, int borderWidth) {
        // A negative border width is clamped to 0 so the image area cannot exceed the diameter.
        if (diameter <= 0) return null;
        if (borderWidth < 0) borderWidth = 0;

        // The border takes space on both sides, e.g. a diameter of 100 and a borderWidth of 5
        // leave imageDiameter 90 and a radius of 45.
        int borderSize = borderWidth * 2;
        int imageDiameter = diameter - borderSize;
        int halfImageDiameter = imageDiameter/2;
        Bitmap result = originalImage;

        // If needed, creates a scaled copy of the source bitmap at the desired diameter
        if ((originalImage.getWidth() != imageDiameter) || (originalImage.getHeight() != imageDiameter))
            result = Bitmap.createScaledBitmap(originalImage, imageDiameter, imageDiameter, true);

        // ARGB_8888 keeps an alpha channel, so the corners outside the circle stay transparent.
        Bitmap circledBitmap = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
        Canvas newCanvas = new Canvas(circledBitmap);

        // Set transparent background
        newCanvas.drawARGB(0, 0, 0, 0);

        // Draw black circle, used as a mask for the image
        newCanvas.drawCircle(diameter/2, diameter/2, halfImageDiameter, MaskPaint.INSTANCE.getPaint());

        // Draw image bitmap
        Rect dest = new Rect(borderWidth, borderWidth, diameter - borderWidth, diameter - borderWidth);
        // This must come after the mask circle, because SRC_IN keeps image pixels only where the
        // disc already has alpha; dest spans 5 to 95 in the example, matching the 90-pixel disc.
        newCanvas.drawBitmap(result, null, dest, BitmapPaint.INSTANCE.getPaint());

        // Create paint for painting border
        if ((borderColor != null) && (borderWidth > 0)) {
            Paint borderPaint = new Paint();
            borderPaint.setAntiAlias(true);
            borderPaint.setDither(true);
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setStrokeWidth(borderWidth + 0.5f);
            borderPaint.setColor(borderColor);
            // The stroke is centred on halfImageDiameter plus half the border, so in the example
            // it is centred on radius 47 and is 5.5 wide, slightly overlapping the image edge.
            newCanvas.drawCircle(diameter / 2, diameter / 2, halfImageDiameter + borderWidth / 2, borderPaint);
        }

        return circledBitmap;
    }

    /**
     * Mask Paint, used for mask drawing
     */
    private enum MaskPaint {
        /**
         * The opaque black colour sets full alpha inside the disc, so SRC_IN keeps image pixels
         * there at full opacity.
         */
        INSTANCE();
        private Paint paint;

        MaskPaint() {
            paint = new Paint();
            paint.setColor(Color.argb(255, 0, 0, 0));
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            paint.setDither(true);
        }

        public Paint getPaint() {
            return paint;
        }
    }

    /**
     * Bitmap Paint, used for bitmap drawing
     */
    private enum BitmapPaint {
        INSTANCE();
        private Paint paint;

        BitmapPaint() {
            paint = new Paint();
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            paint.setDither(true);
        }

        public Paint getPaint() {
            return paint;
        }
    }

}
