/*
 * Keeps an icon, a title and a subtitle in step with one observable ShareAction. setItem registers
 * the item for change callbacks and marks it dirty, and onFieldChange turns each reported property
 * into its own dirty bit. requestRebind then leads to executeBindings, which reads and pushes only
 * what the bits ask for. Each change to mDirtyFlags, and the read-and-clear in executeBindings,
 * happens under the object lock because callbacks and binding can come from different threads.
 */
package it.syvelio.android.veer.binding;

import android.view.View;

/**
 * Binds one ShareAction to the icon, title and subtitle. The toolbar and fragment are only
 * looked up by id and never bound.
 */
public class ActionBinding extends android.databinding.ViewDataBinding  {

    /**
     * No included layouts, so mapBindings has none to resolve.
     */
    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Views found by resource id rather than by binding tag, each mapped to its slot in the array
     * mapBindings returns.
     */
    private static final android.util.SparseIntArray sViewsWithIds = new android.util.SparseIntArray();
    static {
        sViewsWithIds.put(it.syvelio.android.veer.R.id.toolbar, 4);
        sViewsWithIds.put(it.syvelio.android.veer.R.id.fragment, 5);
    }
    // views
    public final android.widget.TextView subtitleText;
    public final android.support.design.widget.CoordinatorLayout root;
    public final android.widget.FrameLayout fragment;
    public final android.widget.ImageView icon;
    public final android.widget.TextView titleText;
    public final android.support.v7.widget.Toolbar toolbar;
    // variables
    private it.syvelio.android.veer.model.action.ShareAction item;

    public ActionBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        // The 1 is the number of observable slots; slot 0 holds the item registered in setItem.
        super(bindingComponent, root, 1);
        // Six slots: 0 is the root, 1 to 3 are the bound icon and texts, and 4 and 5 come from
        // sViewsWithIds.
        final Object[] bindings = mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds);
        this.subtitleText = (android.widget.TextView) bindings[3];
        // Bound views are located through their tags, which are dropped once each view is
        // captured; the toolbar and fragment, found by id, are left as they are.
        this.subtitleText.setTag(null);
        this.root = (android.support.design.widget.CoordinatorLayout) bindings[0];
        this.root.setTag(null);
        this.fragment = (android.widget.FrameLayout) bindings[5];
        this.icon = (android.widget.ImageView) bindings[1];
        this.icon.setTag(null);
        this.titleText = (android.widget.TextView) bindings[2];
        this.titleText.setTag(null);
        this.toolbar = (android.support.v7.widget.Toolbar) bindings[4];
        // Lets the root view lead back to this binding.
        setRootTag(root);
        // Forces the first full bind.
        invalidateAll();
    }

    @Override public void invalidateAll() {
        synchronized(this) {
            // 0x10 is part of every mask executeBindings tests (0x1f, 0x19, 0x15, 0x13), so the
            // next pass refreshes all three views.
            mDirtyFlags = 0x10L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // True while any bit is pending, until executeBindings takes and clears them.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    public void setItem(it.syvelio.android.veer.model.action.ShareAction Item) {
        // Moves the change listener in slot 0 to the new item, so its later property changes reach
        // onFieldChange.
        updateRegistration(0, Item);
        this.item = Item;
        synchronized(this) {
            // Bit 0x1 is in all three view masks, so a new item rebinds icon, title and subtitle.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Only id 1, the item, is known here; any other id returns false so the caller can tell it
        // was not taken.
        switch(variableId) {
            case 1 :
                setItem((it.syvelio.android.veer.model.action.ShareAction) variable);
                return true;
        }
        return false;
    }
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeItem((it.syvelio.android.veer.model.action.ShareAction) object, fieldId);
        }
        return false;
    }
    /**
     * Turns a property-change id from the item into its dirty bit: 8 sets the iconRes bit, 9 the
     * actionLabel bit, 3 the captionRes bit; any other id marks nothing and returns false.
     */
    private boolean onChangeItem(it.syvelio.android.veer.model.action.ShareAction Item, int fieldId) {
        // field id 0 means that all properties changed
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == 8) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        else if (fieldId == 9) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        else if (fieldId == 3) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Copy then clear under the lock, so a change that arrives while binding sets fresh
            // bits for the next pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // These stay 0 when the item is null, since every read below is skipped.
        int ItemCaptionRes = 0;
        int ItemActionLabel = 0;
        int ItemIconRes = 0;
        it.syvelio.android.veer.model.action.ShareAction item = this.item;

        if ((dirtyFlags & 0x1fL) != 0) {


            // 0x19 is the captionRes bit, the item bit or the full-refresh bit; e.g. a captionRes
            // change alone (0x8) matches only this mask, so only the subtitle is read and set.
            if (((dirtyFlags & 0x19L) != 0)) {

                    if (item != null) {
                        // read item.captionRes
                        ItemCaptionRes = item.getCaptionRes();
                    }
            }
            if (((dirtyFlags & 0x15L) != 0)) {

                    if (item != null) {
                        // read item.actionLabel
                        ItemActionLabel = item.getActionLabel();
                    }
            }
            if (((dirtyFlags & 0x13L) != 0)) {

                    if (item != null) {
                        // read item.iconRes
                        ItemIconRes = item.getIconRes();
                    }
            }
        }
        if ((dirtyFlags & 0x19L) != 0) {

            this.subtitleText.setText(ItemCaptionRes);
        }
        if ((dirtyFlags & 0x13L) != 0) {

            // The icon goes through ViewBindings.bindIcon, which sets the image resource.
            it.syvelio.android.veer.binding.ViewBindings.bindIcon(this.icon, ItemIconRes);
        }
        if ((dirtyFlags & 0x15L) != 0) {

            this.titleText.setText(ItemActionLabel);
        }
    }
    // dirty flag
    private long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): item
        flag 1 (0x2L): item.iconRes
        flag 2 (0x4L): item.actionLabel
        flag 3 (0x8L): item.captionRes
        flag 4 (0x10L): null
    flag mapping end*/
}
