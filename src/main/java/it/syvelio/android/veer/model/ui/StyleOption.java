/*
 * Holds a labelled set of four resolved colours for one selectable style, observable for data
 * binding. The resource constructor turns string and colour resource ids into final values once,
 * through the given context; the other constructor takes values that are already resolved.
 */
package it.syvelio.android.veer.model.ui;

import android.content.Context;
import android.databinding.BaseObservable;
import android.support.v4.content.ContextCompat;

public class StyleOption extends BaseObservable {

    private String label;

    private int color1;

    private int color2;

    private int color3;

    private int color4;

    /**
     * ContextCompat.getColor resolves each colour resource to an ARGB int now, so later reads need
     * no context.
     */
    public StyleOption(Context context, int nameRes, int color1Res, int color2Res, int color3Res, int color4Res) {
        label = context.getString(nameRes);
        color1 = ContextCompat.getColor(context, color1Res);
        color2 = ContextCompat.getColor(context, color2Res);
        color3 = ContextCompat.getColor(context, color3Res);
        color4 = ContextCompat.getColor(context, color4Res);
    }

    public StyleOption(String label, int color1, int color2, int color3, int color4) {
        this.label = label;
        this.color1 = color1;
        this.color2 = color2;
        this.color3 = color3;
        this.color4 = color4;
    }

    public String getLabel() {
        return label;
    }

    public int getColor1() {
        return color1;
    }

    public int getColor2() {
        return color2;
    }

    public int getColor3() {
        return color3;
    }

    public int getColor4() {
        return color4;
    }
}
