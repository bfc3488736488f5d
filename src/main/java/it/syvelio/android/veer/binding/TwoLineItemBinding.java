/*
 * Exposes an icon and two text lines of a RelativeLayout list row as typed fields, resolved once
 * by the constructor. No variables are bound: setVariable and onFieldChange return false for any
 * input, and executeBindings only clears the dirty flag, so the caller fills the views directly.
 */
package it.syvelio.android.veer.binding;

import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.syvelio.android.veer.R;

public class TwoLineItemBinding extends ViewDataBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
	/**
	 * The icon and the two texts take slots 1 to 3. With the root in slot 0, mapBindings needs 4
	 * slots.
	 */
	private static final SparseIntArray sViewsWithIds = new SparseIntArray();
	static {
		sViewsWithIds.put(R.id.icon, 1);
		sViewsWithIds.put(R.id.text1,2);
		sViewsWithIds.put(R.id.text2,3);
	}

	public final ImageView icon;
    public final TextView text1;
    public final TextView text2;
	private final RelativeLayout rootLayout;

    // runtime
    private long mDirtyFlags = -1L;

    public TwoLineItemBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);

        final Object[] bindings = mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds);

        this.icon = (ImageView) bindings[1];

        this.rootLayout = (RelativeLayout) bindings[0];
        // Only the root carried a binding tag to clear; the other three views were found by id.
        this.rootLayout.setTag(null);
        this.text1 = (TextView) bindings[2];
        this.text2 = (TextView) bindings[3];

        setRootTag(root);
        invalidateAll();
    }

    @Override public void invalidateAll() {
        // Sets the single dirty bit and schedules a pass that will just reset it.
        synchronized (this) {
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
    public boolean setVariable(int variableId, Object variable) {
        return false;
    }
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Clearing the flags makes hasPendingBindings report false; no view is updated.
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
    }
}
