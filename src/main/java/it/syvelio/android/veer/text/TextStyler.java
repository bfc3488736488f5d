/*
 * Text helpers that read the theme's primary text color, color delimiter-marked runs of text, and
 * replace a text emoticon with a single code point. Both colorDelimited overloads share one path:
 * a CharSequence is copied into a SpannableStringBuilder unless it already is one. If it is one,
 * that same builder is edited in place and returned.
 */
package it.syvelio.android.veer.text;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.util.Pair;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import java.util.ArrayList;

public class TextStyler {
    public static int getPrimaryTextColor(Context c) {
        // The color falls back to black when the theme does not resolve the attribute. recycle
        // returns the TypedArray to its pool, so it must come after the read.
        TypedArray ta = c.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        int color = ta.getColor(0, Color.BLACK);
        ta.recycle();
        return color;
    }

    public static SpannableStringBuilder colorDelimited(CharSequence in, char delimiter, int color) {
        if (in instanceof SpannableStringBuilder) {
            return colorDelimited((SpannableStringBuilder) in, delimiter, color);
        } else {
            return colorDelimited(new SpannableStringBuilder(in), delimiter, color);
        }
    }

    /**
     * Removes each pair of delimiters and colors the text they enclosed. A delimiter without a
     * closing one is removed as well.
     */
    public static SpannableStringBuilder colorDelimited(SpannableStringBuilder in, char delimiter,
            int color) {
        ArrayList<Pair> spans = new ArrayList<>();
        int start = -1;
        int end;
        // Trace for "a*bc*d" with '*': start is 1 and end is 4. Deleting the opener gives "abc*d"
        // and stores span (1, 3). Deleting the closer at 3 gives "abcd", and start = 2 makes the
        // next search begin at 3, the character after the removed pair.
        while ((start = TextUtils.indexOf(in, delimiter, start + 1)) != -1) {
            end = TextUtils.indexOf(in, delimiter, start + 1);
            in.delete(start, start + 1);
            if (end == -1) {
                break;
            }
            spans.add(new Pair(start, end - 1));

            in.delete(end - 1, end);
            start = end - 2;
        }

        if (spans.size() > 0) {
            // Spans are set only after all deletions. Each later deletion lies to the right of the
            // stored ranges, so those indices stay valid.
            for (Pair span : spans) {
                in.setSpan(new ForegroundColorSpan(color), (Integer) span.first, (Integer) span.second, 0);
            }
        }
        return in;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static String replaceWinkEmoticon(String mesg) {
        // The code point lies outside the Basic Multilingual Plane, so toChars returns a surrogate
        // pair, and each ";)" becomes those two chars.
        return mesg.replaceAll("\\;\\)", new String(Character.toChars(0x1F609)));
    }
}
