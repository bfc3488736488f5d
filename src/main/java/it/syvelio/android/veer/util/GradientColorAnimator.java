/*
 * Animates the third colour of a GradientDrawable by reaching into its private state through
 * reflection. The constructor looks up the state object, the colours field and the dirty flag,
 * whose names vary by API level. getColors and setColor read and write colours through the public
 * API where it exists and through these fields otherwise. animateColor picks a colour for a
 * contact and drives index 2 towards it through colorProperty, which ObjectAnimator calls on every
 * frame.
 */
package it.syvelio.android.veer.util;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.Property;

import it.syvelio.android.veer.VeerApplication;
import it.syvelio.android.veer.model.contact.Contact;

import java.lang.reflect.Field;

public class GradientColorAnimator {

    /**
     * Exposes colour index 2, the third gradient colour, as an Integer property so an
     * ObjectAnimator can get and set it.
     */
    public static final Property<GradientColorAnimator, Integer> colorProperty =
            new Property(Integer.class, "color2") {
        @Override
        public Object get(Object object) {
            return getColorValue((GradientColorAnimator) object);
        }

        @Override
        public void set(Object object, Object value) {
            setColorValue((GradientColorAnimator) object, (Integer) value);
        }

        public void setColorValue(GradientColorAnimator object, Integer color) {
            object.setColor(2, color);
        }

        public Integer getColorValue(GradientColorAnimator object) {
            return object.getColor(2);
        }
    };

    GradientDrawable gradient;

    Field gradientStateField;
    Object gradientState;
    Field colorsField;
    Field dirtyFlagField;

    public GradientColorAnimator(GradientDrawable gradient) {
        this.gradient = gradient;
        // If any lookup fails the error is reported and the later fields stay null; on devices
        // that use the public API paths those fields are not read.
        try {
            gradientStateField = this.gradient.getClass().getDeclaredField("mGradientState");
            gradientStateField.setAccessible(true);
            gradientState = gradientStateField.get(this.gradient);
            // The dirty flag's private name changed at Lollipop and the colours field's at
            // Marshmallow, so both names are picked by SDK level.
            dirtyFlagField = this.gradient.getClass().getDeclaredField(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? "mGradientIsDirty" : "mRectIsDirty");
            dirtyFlagField.setAccessible(true);
            colorsField = gradientState.getClass().getDeclaredField(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? "mGradientColors" : "mColors");
            colorsField.setAccessible(true);
        } catch (Exception e) {
            ErrorReporting.PendingErrors.reportAndFlush(VeerApplication.getAppContext(), "TAG_403", e);
        }
    }

    public int[] getColors() {
        try {
            // From N the drawable's public copy (its state holds ColorStateLists from Q); before,
            // the drawable's own array, so writing into it changes the drawable's state.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? gradient.getColors() : (int[]) colorsField.get(gradientState);
        } catch (IllegalAccessException e) {
            ErrorReporting.PendingErrors.reportAndFlush(VeerApplication.getAppContext(), "TAG_403", e);
        }
        // The fallback holds the three gradient colours, all 0, so index 2 can be read and written.
        return new int[3];
    }

    /**
     * Reads through getColors, so on N and later it reads a copy and on failure it reads 0.
     */
    public Integer getColor(int index) {
        // index must be a valid index into the current colors array.
        return getColors()[index];
    }

    /**
     * Reads, changes one entry and writes the whole array back; setColors on Jelly Bean and later
     * also redraws the drawable.
     */
    public void setColor(int index, int color) {
        int[] colors = getColors();
        colors[index] = color;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            gradient.setColors(colors);
        }
        else {
            try {
                // Before Jelly Bean the array goes back into the state by reflection, and the
                // dirty flag forces the gradient to be rebuilt before invalidateSelf triggers a
                // redraw.
                colorsField.set(gradientState, colors);
                dirtyFlagField.set(gradient, true);
            } catch (IllegalAccessException e) {
                ErrorReporting.PendingErrors.reportAndFlush(VeerApplication.getAppContext(), "TAG_403", e);
            }
            gradient.invalidateSelf();
        }
    }

    public void animateColor(Resources resources, Contact contact, ArgbEvaluator argbEvaluator) {

        // Get the name for the contact
        String name = "";
        if (contact.displayName != null) {
            name = contact.displayName;
        }

        int rawColor;

        // With the photo style the name-based colour is the default, replaced by the photo's
        // vibrant palette colour when the rotary cache holds a photo; otherwise the style's chosen
        // colour is used, where 0 means none was chosen and the name-based colour applies.
        if (contact.style.getUsePhoto()) {
            rawColor = ColorResolver.getColorForName(resources, name);
            final BitmapDrawable contactPhotoDrawable = PhotoCache.ROTARY_ITEM.getPhoto(contact.photoKey);
            if (contactPhotoDrawable != null) {
                rawColor = android.support.v7.graphics.Palette.from(contactPhotoDrawable.getBitmap()).generate().getVibrantColor(rawColor);
            }
        }
        else {
            rawColor = contact.style.getColor();
            if (rawColor == 0) {
                rawColor = ColorResolver.getColorForName(resources, name);
            }
        }

        // Keeps the RGB and fixes alpha at 229 of 255; for example 0xFF336699 becomes 0xE5336699.
        final int alpha = 229;
        final int red = Color.red(rawColor);
        final int green = Color.green(rawColor);
        final int blue = Color.blue(rawColor);
        int nextColor = Color.argb(alpha, red, green, blue);

        // Animate the third gradient color towards the computed one.
        final ObjectAnimator animator = ObjectAnimator
                .ofInt(this, GradientColorAnimator.colorProperty, nextColor)
        .setDuration(1000);
        // With only one target value the animator reads the start from colorProperty;
        // ArgbEvaluator blends each channel instead of the packed int, which would pass through
        // unrelated colours.
        animator.setEvaluator(argbEvaluator);
        animator.start();
    }
    
}
