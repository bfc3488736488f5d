package it.syvelio.android.veer.util;

import android.content.ContentResolver;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

public class ImageUtils {

    public static Drawable loadDrawable(ContentResolver contentResolver, Uri uri) {
        Drawable d = null;
        // A null uri yields null.
        if (uri != null) {
            String scheme = uri.getScheme();
            // content and file URIs are opened through the ContentResolver; any other scheme, or
            // none, is treated as a file path string.
            if ("content".equals(scheme) || "file".equals(scheme)) {
                InputStream inputStream = null;
                try {
                    inputStream = contentResolver.openInputStream(uri);
                    d = Drawable.createFromStream(inputStream, null);
                } catch (Exception e) {
                    // Any failure to open or decode is logged and yields null.
                    Log.d("TAG_902", "Unable to open content: " + uri, e);
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            Log.e("TAG_902", "Unable to close content: " + uri, e);
                        }
                    }
                }
            }
            else {
                d = Drawable.createFromPath(uri.toString());
            }
        }
        return d;
    }

    /** Return the bitmap if found, otherwise null. **/
    public static Bitmap loadBitmap(ContentResolver cr, Uri uri) {
        // Expects a BitmapDrawable; any other drawable type fails this cast.
        BitmapDrawable drawable = (BitmapDrawable) loadDrawable(cr, uri);
        return drawable == null ? null : drawable.getBitmap();
    }

    /**!
     * Uses precomputed sample size rather than just scaling the decoded image
     * @param resourcesInstance - Resources instance.
     * @param target - ImageView target.
     * @param resourceId - id of the resource.
     */
    public static void setSampledResource(Resources resourcesInstance, ImageView target, int resourceId) {
        // Get the image dimensions without decoding the all image in memory
        BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 uses 2 bytes per pixel and drops alpha, half the memory of ARGB_8888.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inJustDecodeBounds = true;
        // Bounds-only pass: fills outWidth and outHeight without allocating pixels. The same
        // options are then reused for the real decode.
        BitmapFactory.decodeResource(resourcesInstance, resourceId, options);
        // Calculate inSampleSize
        options.inSampleSize = ImageUtils.calculateInSampleSize(options, target.getWidth(), target.getHeight());
        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        // Before layout the view size is 0, which drives the sample size to the smallest power of
        // 2 above half the image side, giving a very coarse bitmap.
        target.setImageBitmap(BitmapFactory.decodeResource(resourcesInstance, resourceId, options));
    }

    /**
     * Computes a power of 2 sampling ratio for the requested size.
     * @param options - Options of the bitmap to compress.
     * @param reqWidth - Width of final image.
     * @param reqHeight - Height of final image.
     * @return final sampling ratio.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        // Example: a 2000x1500 image for a 400x300 view has halves 1000x750. The ratio goes 1 -> 2
        // (1000 > 400, 750 > 300) -> 4 (500 > 400, 375 > 300) and stops at 4, giving 500x375,
        // still at least the requested size.
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

}
