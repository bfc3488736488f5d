/*
 * Keeps a SwatchView in step with two observable inputs: a StyleOption that supplies four
 * candidate colours, and a SphereStyle that supplies the selected colour. The setters and
 * onFieldChange only set bits in mDirtyFlags and request a rebind. executeBindings then reads
 * those bits once and recomputes two things: the swatch fill from getColor2, and the activated
 * state. The view is activated when the style is non-null and any of getColor1 to getColor4 equals
 * the style's colour. Access to mDirtyFlags is synchronized because changes can arrive from any
 * thread before the UI pass consumes them.
 */
package it.syvelio.android.veer.binding;

import android.databinding.ViewDataBinding;
import android.os.Build;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.syvelio.android.veer.R;
import it.syvelio.android.veer.model.ui.SphereStyle;
import it.syvelio.android.veer.model.ui.StyleOption;
import it.syvelio.android.veer.widget.SwatchView;

public class ColorSwatchItemBinding extends ViewDataBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
	/**
	 * No view is looked up by id. The single view, the root SwatchView, is located through its
	 * binding tag.
	 */
	private static final SparseIntArray sViewsWithIds = null;

	/**
	 * Observed as local field 0, so its property changes arrive in onFieldChange with localFieldId
	 * 0.
	 */
	private StyleOption swatchColor;
    /**
     * Observed as local field 1.
     */
    private SphereStyle style;
    public final SwatchView swatchView;

	// runtime
    private long mDirtyFlags = -1L;

    public ColorSwatchItemBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        // The 2 is the number of observable local fields, matching the registration slots 0 and 1
        // used by the two setters.
        super(bindingComponent, root, 2);

        final Object[] bindings = mapBindings(bindingComponent, root, 1, sIncludes, sViewsWithIds);

        this.swatchView = (SwatchView) bindings[0];
        this.swatchView.setTag(null);

        setRootTag(root);
        invalidateAll();
    }

    @Override public void invalidateAll() {
        synchronized (this) {
            // 0x80 is the invalidate-all bit. It lies inside both the 0x89 and 0xff masks, so a
            // full pass both recolours the swatch and re-evaluates activation.
            mDirtyFlags = 0x80L;
        }
        requestRebind();
    }
    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }
    public void setSwatchColor(StyleOption swatchColor) {
        // Moves the change listener from the previous option to this one, so later field changes
        // on it reach onChangeSwatchColor.
        updateRegistration(0, swatchColor);
        this.swatchColor = swatchColor;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(14);
        super.requestRebind();
    }
    public void setStyle(SphereStyle style) {
        updateRegistration(1, style);
        this.style = style;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(13);
        super.requestRebind();
    }
    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Ids 13 and 14 route to the typed setters, and any other id returns false. A value of the
        // wrong type fails the cast with a ClassCastException.
        switch(variableId) {
            case 13 :
                setStyle((SphereStyle) variable);
                return true;
            case 14 :
                setSwatchColor((StyleOption) variable);
                return true;
        }
        return false;
    }
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeSwatchColor((StyleOption) object, fieldId);
            case 1 :
                return onChangeStyle((SphereStyle) object, fieldId);
        }
        return false;
    }
    /**
     * Maps field ids to dirty bits: 0 (whole object) to 0x1, 10 to 0x4, 2 to 0x8, 6 to 0x10 and 7
     * to 0x20. Any other id returns false and so triggers no rebind.
     */
    private boolean onChangeSwatchColor(StyleOption SwatchColor, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                mDirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == 10) {
            synchronized(this) {
                mDirtyFlags |= 0x4L;
            }
            return true;
        }
        else if (fieldId == 2) {
            synchronized(this) {
                mDirtyFlags |= 0x8L;
            }
            return true;
        }
        else if (fieldId == 6) {
            synchronized(this) {
                mDirtyFlags |= 0x10L;
            }
            return true;
        }
        else if (fieldId == 7) {
            synchronized(this) {
                mDirtyFlags |= 0x20L;
            }
            return true;
        }
        return false;
    }
    /**
     * Field id 0 sets 0x2 and field id 4 sets 0x40. Other ids are ignored.
     */
    private boolean onChangeStyle(SphereStyle Style, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                mDirtyFlags |= 0x2L;
            }
            return true;
        }
        else if (fieldId == 4) {
            synchronized(this) {
                mDirtyFlags |= 0x40L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
		synchronized (this) {
            // Bits above 0x80 are never stored in mDirtyFlags. The local copy uses them to record
            // which branch of the colour comparison was taken, so later steps call only the
            // getters they still need.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        final StyleOption swatchColor = this.swatchColor;
        final SphereStyle style = this.style;
        int swatchColorColor = 0;
        boolean styleNotNull = false;
        int styleColor = 0;
        boolean veerColorMatches = false;
        boolean veerOrColorMatches = false;
        boolean detailColorMatches = false;
        boolean incompatibleColorMatches = false;
        boolean anyColorMatches = false;
        boolean swatchActivated = false;

        // 0x89 is a new option (0x1), field id 2 (0x8) or invalidate-all (0x80). Only these read
        // getColor2 for the fill.
        if ((dirtyFlags & 0x89L) != 0 && swatchColor != null) {
            // read swatchColor.color
            swatchColorColor = swatchColor.getColor2();
        }
        // Any stored bit re-runs the activation check. 0x8000 records a non-null style and 0x4000
        // a null one.
        if ((dirtyFlags & 0xffL) != 0) {
            // read style != null
            styleNotNull = style != null;
            if (styleNotNull) {
                dirtyFlags |= 0x8000L;
            }
            else {
                dirtyFlags |= 0x4000L;
            }
        }

        if ((dirtyFlags & 0x8000L) != 0) {
            // read swatchColor.veerColor
            int swatchColorVeerColor = swatchColor != null ? swatchColor.getColor1() : 0;
            // read ViewDataBinding.safeUnbox(style.color)
            styleColor = ViewDataBinding.safeUnbox(style != null ? style.getColor() : null);

            veerColorMatches = swatchColorVeerColor == styleColor;
            if (veerColorMatches) {
                dirtyFlags |= 0x200L;
            }
            else {
                dirtyFlags |= 0x100L;
            }
        }

        // 0x100 means getColor1 missed, so getColor2 is tried next.
        if ((dirtyFlags & 0x100L) != 0) {
            if (swatchColor != null) {
                // read swatchColor.color
                swatchColorColor = swatchColor.getColor2();
            }
            veerOrColorMatches = swatchColorColor == styleColor;
        }
        if ((dirtyFlags & 0x8000L) != 0) {
            // A getColor1 hit forces the combined result to true, which skips the getColor2 and
            // later comparisons.
            if (veerColorMatches) {
                veerOrColorMatches = true;
            }
            if (veerOrColorMatches) {
                dirtyFlags |= 0x2000L;
            }
            else {
                dirtyFlags |= 0x1000L;
            }
        }

        // getColor3 is compared only when both earlier colours missed (0x1000).
        if ((dirtyFlags & 0x1000L) != 0) {
            // read swatchColor.detailColor
            detailColorMatches = (swatchColor != null ? swatchColor.getColor3() : 0) == styleColor;
        }
        if ((dirtyFlags & 0x8000L) != 0) {
            if (veerOrColorMatches) {
                detailColorMatches = true;
            }
            if (detailColorMatches) {
                dirtyFlags |= 0x800L;
            }
            else {
                dirtyFlags |= 0x400L;
            }
        }

        // getColor4 is the last candidate, read only when the first three all missed (0x400).
        if ((dirtyFlags & 0x400L) != 0) {
            // read swatchColor.incompatibleColor
            incompatibleColorMatches = (swatchColor != null ? swatchColor.getColor4() : 0) == styleColor;
        }
        if ((dirtyFlags & 0x8000L) != 0) {
            // Example: getColor1 = 5, getColor2 = 7 and a style colour of 7. Bit 0x100 is set, the
            // getColor2 check matches, then 0x2000 and 0x800 follow, and activation is true
            // without reading getColor3 or getColor4. With a null style, no 0x8000 branch runs, so
            // activation stays false.
            anyColorMatches = detailColorMatches || incompatibleColorMatches;
        }

        if ((dirtyFlags & 0xffL) != 0) {
            // the swatch is activated when one of its colors equals the style's color
            swatchActivated = styleNotNull && anyColorMatches;
        }
        if ((dirtyFlags & 0xffL) != 0) {
            // View.setActivated is available from API level 11, so older builds skip this call.
            if(getBuildSdkInt() >= Build.VERSION_CODES.HONEYCOMB) {

                    swatchView.setActivated(swatchActivated);
            }
        }
        // The fill is refreshed only on the 0x89 triggers; a style change alone leaves the colour
        // as it was.
        if ((dirtyFlags & 0x89L) != 0) {

                this.swatchView.setColor(swatchColorColor);
        }
    }

    public static ColorSwatchItemBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    public static ColorSwatchItemBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, android.databinding.DataBindingComponent bindingComponent) {
        return (ColorSwatchItemBinding)android.databinding.DataBindingUtil.inflate(inflater, R.layout.griditem_colorswatch, root, attachToRoot, bindingComponent);
    }
}
