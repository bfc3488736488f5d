/*
 * Caches circular contact photos at three sizes, one enum constant per size. Each constant reads
 * its pixel size from a dimension resource and owns a loading cache keyed by photo URI string,
 * whose loader draws the photo as a circle or falls back to a placeholder. fromSize maps a pixel
 * size to its constant, and getPhoto returns the cached drawable or null.
 */
package it.syvelio.android.veer.util;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.Log;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import it.syvelio.android.veer.R;
import it.syvelio.android.veer.VeerApplication;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public enum PhotoCache {

    /**
     * The constants are built when the enum is first used and read the application context then,
     * so it must already be set.
     */
    THUMB(VeerApplication.getAppContext(), R.dimen.veer_thumb_side),
    ACTION_ITEM(VeerApplication.getAppContext(), R.dimen.veer_action_diameter),
    ROTARY_ITEM(VeerApplication.getAppContext(), R.dimen.veer_item_diameter);

    /**
     * Matches exact float sizes; ROTARY_ITEM is checked first, and any size matching neither it
     * nor ACTION_ITEM gives THUMB.
     */
    public static PhotoCache fromSize(float size) {
        if (size == ROTARY_ITEM.size) {
            return ROTARY_ITEM;
        }
        else if (size == ACTION_ITEM.size) {
            return ACTION_ITEM;
        }
        return THUMB;
    }

    private final LoadingCache<String, BitmapDrawable> bitmapCache;
    private final float size;

    PhotoCache(final Context context, int sizeRes) {
        // getDimension returns pixels as a float; it is cast to int when drawing, so 48.7 px draws
        // at 48 px.
        size = context.getResources().getDimension(sizeRes);
        // Loads the photo at the given uri, falling back to the placeholder
        final CacheLoader<String, BitmapDrawable> drawableCacheLoader = new CacheLoader<String, BitmapDrawable>() {
            @Override
            public BitmapDrawable load(final String photoUri) {
                BitmapDrawable d = BitmapCircles.createCircleDrawable(
                        context.getContentResolver(),
                        context.getResources(),
                        Uri.parse(photoUri),
                        (int) size,
                        null,
                        0
                );
                // When the URI yields no drawable, the placeholder resource is drawn as a circle
                // of the same size instead.
                if (d == null) {
                    d = BitmapCircles.createCircleDrawable(
                            context.getResources(),
                            (BitmapDrawable) android.support.v4.content.ContextCompat.getDrawable(context, R.drawable.contact_placeholder),
                            (int) size,
                            null,
                            0
                    );
                }
                return d;
            }
        };

        // Holds up to 1000 drawables per size and drops any not accessed for 5 minutes.
        bitmapCache = CacheBuilder.newBuilder()
                .maximumSize(1000L)
                .expireAfterAccess(5L, TimeUnit.MINUTES)
                .build(drawableCacheLoader);
    }

    public BitmapDrawable getPhoto(final String url) {
        // A null url returns null without touching the cache; a failed load is logged and also
        // returns null.
        if (url != null) {
            try {
                return bitmapCache.get(url);
            } catch (ExecutionException exc) {
                Log.e("RoundedContactsPhotosCache", exc.getMessage());
            }
        }

        return null;
    }

}
