/*
 * Gives a typed handle on a description TextView inside a RelativeLayout row, resolved once when
 * the binding is built. No variables are bound: setVariable and onFieldChange return false for any
 * input, and executeBindings only clears the dirty flag set by invalidateAll.
 */
package it.syvelio.android.veer.binding;

import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.syvelio.android.veer.R;

public class DescriptionItemBinding extends ViewDataBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
	private static final SparseIntArray sViewsWithIds = new SparseIntArray();
	static {
		// The text view takes slot 1. Slot 0 is the root, so mapBindings is asked for 2 slots.
		sViewsWithIds.put(R.id.description, 1);
	}

	public final TextView description;

	private final RelativeLayout rootLayout;

    // runtime
    private long mDirtyFlags = -1L;

    public DescriptionItemBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);

        final Object[] bindings = mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds);

        this.description = (TextView) bindings[1];

        this.rootLayout = (RelativeLayout) bindings[0];
        // The root was found through its binding tag, and the tag is cleared after use.
        this.rootLayout.setTag(null);

        setRootTag(root);
        invalidateAll();
    }

    @Override public void invalidateAll() {
        synchronized (this) {
            // 0x1 is the single dirty bit; it stays set until executeBindings zeroes it.
            mDirtyFlags = 0x1L;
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

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Clearing the flag is all this pass does, since no view depends on a variable.
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
    }
    @Override
    public boolean setVariable(int variableId, Object variable) {
        return false;
    }
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
