/*
 * Adapters that forward bound values to an image view or a MaterialThumbImageView; the three that
 * take objects skip null, so the view keeps whatever it last had.
 */
package it.syvelio.android.veer.binding;

import android.widget.ImageView;

import it.syvelio.android.veer.widget.MaterialThumbImageView;

/**
 * Static binding adapters.
 */
public class ViewBindings {

    public static void bindIcon(ImageView view, int resId) {
        view.setImageResource(resId);
    }

    public static void bindUsePhoto(MaterialThumbImageView v, boolean usePhoto) {
        v.setUsePhoto(usePhoto);
    }

    public static void bindPhotoKey(MaterialThumbImageView v, String photoKey) {
        if (photoKey!=null) v.setPhotoKey(photoKey);
    }

    public static void bindColor(MaterialThumbImageView v, Integer color) {
        // The colour is unboxed only after the null check.
        if (color!=null) v.setColor(color);
    }

    public static void bindEmptyViewSeed(MaterialThumbImageView v, String seed) {
        if (seed!=null) v.setEmptyViewSeed(seed);
    }
}
