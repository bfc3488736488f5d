/*
 * Holds typed references to the views of the widget contact configuration dialog: a toolbar, two
 * spinners and cancel and OK buttons. The constructor resolves each view once from the inflated
 * tree through mapBindings, so callers use final fields instead of repeated lookups. No layout
 * variables exist. setVariable and onFieldChange return false for any input, and executeBindings
 * only clears the dirty flag that invalidateAll sets. Instances are created by the inflate
 * methods, which go through DataBindingUtil.
 */
package it.syvelio.android.veer.binding;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.Toolbar;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;

import it.syvelio.android.veer.R;

public class AppWidgetContactConfigureDialogBinding extends ViewDataBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
	/**
	 * Maps each view id to its slot in the array that mapBindings returns. Slot 0 is the root, so
	 * the five ids take slots 1 to 5 and the array needs 6 entries.
	 */
	private static final SparseIntArray sViewsWithIds = new SparseIntArray();
	static {
		sViewsWithIds.put(R.id.toolbar, 1);
		sViewsWithIds.put(R.id.spinnerContact,2);
		sViewsWithIds.put(R.id.spinnerStyle,3);
		sViewsWithIds.put(R.id.button_cancel,4);
		sViewsWithIds.put(R.id.button_ok,5);
	}

	public final Button cancelButton;

    public final Spinner contactSpinner;
    public final Button okButton;
    public final Toolbar toolbar;
    public final Spinner styleSpinner;

	private final LinearLayout rootLayout;

    // runtime
    private long mDirtyFlags = -1L;

    public AppWidgetContactConfigureDialogBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);

        // The count 6 must cover the highest slot index plus one; a smaller count would leave some
        // cast below reading past the array.
        final Object[] bindings = mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds);

        this.cancelButton = (Button) bindings[4];
        this.contactSpinner = (Spinner) bindings[2];
        this.okButton = (Button) bindings[5];
        this.styleSpinner = (Spinner) bindings[3];
        this.toolbar = (Toolbar) bindings[1];

        this.rootLayout = (LinearLayout) bindings[0];
        // The root is placed in slot 0 through its binding tag; the tag is cleared once the view
        // has been resolved.
        this.rootLayout.setTag(null);

        setRootTag(root);
        // Sets the dirty flag and schedules a pass, so hasPendingBindings reports true until
        // executeBindings runs.
        invalidateAll();
    }

    @Override public void invalidateAll() {
        synchronized (this) {
            // Bit 0x1 is the only dirty bit this binding uses. It replaces the initial -1, which
            // also counted as pending.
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
        // Taking and zeroing the flags under the lock is the whole pass; there are no bound
        // expressions to push into views.
        long dirtyFlags = 0;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
    }

    public static AppWidgetContactConfigureDialogBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        // Uses the default binding component registered with DataBindingUtil.
        return inflate(inflater, root, attachToRoot, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    public static AppWidgetContactConfigureDialogBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, android.databinding.DataBindingComponent bindingComponent) {
        return (AppWidgetContactConfigureDialogBinding)android.databinding.DataBindingUtil.inflate(inflater, R.layout.fragment_dialog_appwidget_contact_configure, root, attachToRoot, bindingComponent);
    }
}
