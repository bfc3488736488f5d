/*
 * Holds typed references to the views of the premium slots pack dialog: a toolbar, a content area,
 * a loading overlay, and disclaimer, cancel and continue buttons. Each view is resolved once in
 * the constructor and exposed as a final field for the caller to show, hide or wire up. No layout
 * variables exist. setVariable and onFieldChange return false for any input, and executeBindings
 * only clears the dirty flag that invalidateAll sets. The dialog layout is inflated through
 * DataBindingUtil by the two inflate methods.
 */
package it.syvelio.android.veer.binding;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.Toolbar;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import it.syvelio.android.veer.R;

public class PremiumSlotsPackDialogBinding extends ViewDataBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
	/**
	 * Assigns the six ids to slots 1 to 6. Slot 0 holds the root, so mapBindings is asked for 7
	 * slots.
	 */
	private static final SparseIntArray sViewsWithIds = new SparseIntArray();
	static {
		sViewsWithIds.put(R.id.toolbar, 1);
		sViewsWithIds.put(R.id.content, 2);
		sViewsWithIds.put(R.id.loadingOverlay, 3);
		sViewsWithIds.put(R.id.button_disclaimer, 4);
		sViewsWithIds.put(R.id.button_cancel, 5);
		sViewsWithIds.put(R.id.button_continue, 6);
	}

	public final Button cancelButton;

    public final LinearLayout contentLayout;
    public final Button continueButton;
    public final Button disclaimerButton;
    public final FrameLayout loadingOverlay;
    public final Toolbar toolbar;

	private final LinearLayout rootLayout;

    // runtime
    private long mDirtyFlags = -1L;

    public PremiumSlotsPackDialogBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        // Zero observable local fields, since nothing in this layout is bound to data.
        super(bindingComponent, root, 0);

        final Object[] bindings = mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds);

        this.cancelButton = (Button) bindings[5];
        this.continueButton = (Button) bindings[6];
        this.disclaimerButton = (Button) bindings[4];
        this.contentLayout = (LinearLayout) bindings[2];
        this.loadingOverlay = (FrameLayout) bindings[3];
        this.toolbar = (Toolbar) bindings[1];

        this.rootLayout = (LinearLayout) bindings[0];
        // The root is located through its binding tag, which is then cleared.
        this.rootLayout.setTag(null);

        setRootTag(root);
        invalidateAll();
    }

    @Override public void invalidateAll() {
        synchronized (this) {
            // 0x1 is the only dirty bit here, standing for a full rebind.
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
        // With no layout variables, any variable id is declined.
        return false;
    }
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Taking and zeroing the flags is the entire pass; no view is driven by an expression.
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
    }

    public static PremiumSlotsPackDialogBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        // Delegates with the default component from DataBindingUtil.
        return inflate(inflater, root, attachToRoot, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    public static PremiumSlotsPackDialogBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, android.databinding.DataBindingComponent bindingComponent) {
        return (PremiumSlotsPackDialogBinding)android.databinding.DataBindingUtil.inflate(inflater, R.layout.fragment_dialog_premium_slotspack, root, attachToRoot, bindingComponent);
    }
}
