/*
 * Hashes a name onto a fixed 68-entry palette of color resources and resolves the chosen one
 * through the given Resources. No state is stored, and the result is a color value, not a resource
 * id.
 */
package it.syvelio.android.veer.util;

import android.content.res.Resources;

import it.syvelio.android.veer.R;

/**
 * Picks a color of the veer palette from a name, always the same one for the same name.
 */
public class ColorResolver {

    private static final int[] PALETTE = new int[] {
            R.color.veer_palette_00, R.color.veer_palette_01, R.color.veer_palette_02, R.color.veer_palette_03,
            R.color.veer_palette_04, R.color.veer_palette_05, R.color.veer_palette_06, R.color.veer_palette_07,
            R.color.veer_palette_08, R.color.veer_palette_09, R.color.veer_palette_10, R.color.veer_palette_11,
            R.color.veer_palette_12, R.color.veer_palette_13, R.color.veer_palette_14, R.color.veer_palette_15,
            R.color.veer_palette_16, R.color.veer_palette_17, R.color.veer_palette_18, R.color.veer_palette_19,
            R.color.veer_palette_20, R.color.veer_palette_21, R.color.veer_palette_22, R.color.veer_palette_23,
            R.color.veer_palette_24, R.color.veer_palette_25, R.color.veer_palette_26, R.color.veer_palette_27,
            R.color.veer_palette_28, R.color.veer_palette_29, R.color.veer_palette_30, R.color.veer_palette_31,
            R.color.veer_palette_32, R.color.veer_palette_33, R.color.veer_palette_34, R.color.veer_palette_35,
            R.color.veer_palette_36, R.color.veer_palette_37, R.color.veer_palette_38, R.color.veer_palette_39,
            R.color.veer_palette_40, R.color.veer_palette_41, R.color.veer_palette_42, R.color.veer_palette_43,
            R.color.veer_palette_44, R.color.veer_palette_45, R.color.veer_palette_46, R.color.veer_palette_47,
            R.color.veer_palette_48, R.color.veer_palette_49, R.color.veer_palette_50, R.color.veer_palette_51,
            R.color.veer_palette_52, R.color.veer_palette_53, R.color.veer_palette_54, R.color.veer_palette_55,
            R.color.veer_palette_56, R.color.veer_palette_57, R.color.veer_palette_58, R.color.veer_palette_59,
            R.color.veer_palette_60, R.color.veer_palette_61, R.color.veer_palette_62, R.color.veer_palette_63,
            R.color.veer_palette_64, R.color.veer_palette_65, R.color.veer_palette_66, R.color.veer_palette_67
    };

    public static int getColorForName(Resources resources, String name) {
        // The remainder keeps the hash's sign and lies between -67 and 67, so Math.abs brings it
        // into 0 to 67, even for a hash of Integer.MIN_VALUE. For example, "a" hashes to 97, and
        // 97 % 68 is 29, giving veer_palette_29; a hash of -5 gives -5 and then 5. A null name
        // throws NullPointerException. Adding or removing palette entries moves most names to
        // other colors.
        final int index = Math.abs(name.hashCode() % PALETTE.length);
        return resources.getColor(PALETTE[index]);
    }
}
