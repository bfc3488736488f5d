/*
 * Holds the views of a contact list row (drag handle, thumbnail icon, text and palette icon), all
 * found by id so that callers can set them directly. The binding has no variables and observes
 * nothing: setVariable rejects every id, onFieldChange reports no change, and executeBindings only
 * clears the dirty flags.
 */
package it.syvelio.android.veer.binding;

import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.syvelio.android.veer.R;
import it.syvelio.android.veer.widget.MaterialThumbImageView;

public class ContactBinding extends ViewDataBinding {
    private static final ViewDataBinding.IncludedLayouts includes = null;

    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        // The four child views are all located by id; only the root has a binding tag, which the
        // constructor clears.
        sViewsWithIds.put(R.id.dragHandle, 1);
        sViewsWithIds.put(R.id.icon, 2);
        sViewsWithIds.put(R.id.text, 3);
        sViewsWithIds.put(R.id.paletteIcon, 4);
    }
    // views
    public final ImageView dragHandle;
    public final MaterialThumbImageView icon;
    public final RelativeLayout rootLayout;
    public final ImageView paletteIcon;
    public final TextView text;
    private long mDirtyFlags = -1L;

    public ContactBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        // Zero observer slots, since nothing is watched.
        super(bindingComponent, root, 0);
        // Five views are collected: the root at index 0 and the four mapped ids at 1 to 4.
        final Object[] bindings = mapBindings(bindingComponent, root, 5, includes, sViewsWithIds);
        this.dragHandle = (ImageView) bindings[1];
        this.icon = (MaterialThumbImageView) bindings[2];
        this.rootLayout = (RelativeLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.paletteIcon = (ImageView) bindings[4];
        this.text = (TextView) bindings[3];
        setRootTag(root);
        invalidateAll();
    }
    public void invalidateAll() {
        synchronized(this) {
                // A single bit that keeps hasPendingBindings true until executeBindings runs.
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }
    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Returns false for any id, because this layout declares no variable to receive.
        return false;
    }
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Nothing is bound, so clearing the flags is all the pass does.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
    }

    public static ContactBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    public static ContactBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, android.databinding.DataBindingComponent bindingComponent) {
        // Inflates listitem_veerconfig_contact through DataBindingUtil with the supplied
        // component.
        return (ContactBinding)android.databinding.DataBindingUtil.inflate(inflater, R.layout.listitem_veerconfig_contact, root, attachToRoot, bindingComponent);
    }
}
