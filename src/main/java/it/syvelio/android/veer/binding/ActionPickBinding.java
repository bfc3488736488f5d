/*
 * A ShareAction passed through setItem or setVariable is watched in observer slot 0. onChangeItem
 * turns each watched property into its own dirty bit. executeBindings then calls only the getters
 * and sets only the views that those bits call for. No other variable id is accepted.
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
import it.syvelio.android.veer.model.action.ShareAction;

/**
 * Binds a ShareAction to a pick row, filling the title, subtitle and status icon.
 * premiumIcon is exposed but never set here.
 */
public class ActionPickBinding extends ViewDataBinding {
    private static final ViewDataBinding.IncludedLayouts includes = null;

    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        // Only premiumIcon is found by id; the other four views carry binding tags that
        // mapBindings reads and the constructor then clears.
        sViewsWithIds.put(R.id.premiumIcon, 4);
    }
    // views
    public final TextView subtitleText;
    public final ImageView statusIcon;
    public final TextView titleText;
    public final RelativeLayout rootLayout;
    public final ImageView premiumIcon;
    // variables
    private ShareAction mItem;
    /**
     * Bits: 0x1 is the action as a whole, 0x2 property 8, 0x4 property 9, 0x8 property 3, and 0x10
     * a full rebind.
     */
    private long mDirtyFlags = -1L;

    public ActionPickBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        // One observer slot, used for the action.
        super(bindingComponent, root, 1);
        final Object[] bindings = mapBindings(bindingComponent, root, 5, includes, sViewsWithIds);
        this.subtitleText = (TextView) bindings[3];
        this.subtitleText.setTag(null);
        this.statusIcon = (ImageView) bindings[1];
        this.statusIcon.setTag(null);
        this.titleText = (TextView) bindings[2];
        this.titleText.setTag(null);
        this.rootLayout = (RelativeLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.premiumIcon = (ImageView) bindings[4];
        setRootTag(root);
        invalidateAll();
    }
    public void invalidateAll() {
        synchronized(this) {
                // 0x10 is in all three view masks, so a full invalidation rewrites the subtitle,
                // the title and the icon.
                mDirtyFlags = 0x10L;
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
    public void setItem(ShareAction Item) {
        // Slot 0 now listens to the new action, and onFieldChange case 0 receives its notices.
        updateRegistration(0, Item);
        this.mItem = Item;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        // Variable id 1 is the same id that setVariable routes to setItem.
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        switch(variableId) {
            case 1 :
                setItem((ShareAction) variable);
                return true;
        }
        return false;
    }
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeItem((ShareAction) object, fieldId);
        }
        return false;
    }
    private boolean onChangeItem(ShareAction Item, int fieldId) {
        // Field id 0 sets the whole-item bit, which is in every mask, so every view is refreshed.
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
            dirtyFlags = mDirtyFlags;
            // Clearing the flags under the lock keeps notices that arrive during the pass for the
            // next one.
            mDirtyFlags = 0;
        }
        int itemCaptionRes = 0;
        int itemActionLabel = 0;
        int itemIconRes = 0;
        ShareAction Item = mItem;

        if ((dirtyFlags & 0x1fL) != 0) {
                // 0x19 is item 0x1, property 3 (0x8) and all 0x10. A change of property 3 alone
                // rewrites only the subtitle. In the same way, 0x15 covers the title
                // and 0x13 covers the icon.
                if ((dirtyFlags & 0x19L) != 0) {
                        if (Item != null) {
                            // read item.captionRes
                            itemCaptionRes = Item.getCaptionRes();
                        }
                }
                if ((dirtyFlags & 0x15L) != 0) {
                        if (Item != null) {
                            // read item.actionLabel
                            itemActionLabel = Item.getActionLabel();
                        }
                }
                // Example: property 8 changes, giving flags 0x2. Both 0x2 & 0x19 and 0x2 & 0x15
                // are 0, while 0x2 & 0x13 is not, so only iconRes is read and only the status icon
                // is rebound.
                if ((dirtyFlags & 0x13L) != 0) {
                        if (Item != null) {
                            // read item.iconRes
                            itemIconRes = Item.getIconRes();
                        }
                }
        }
        if ((dirtyFlags & 0x19L) != 0) {
            // itemCaptionRes is an int, so setText takes it as a string resource id, not as
            // literal text.
            this.subtitleText.setText(itemCaptionRes);
        }
        if ((dirtyFlags & 0x13L) != 0) {
            ViewBindings.bindIcon(this.statusIcon, itemIconRes);
        }
        if ((dirtyFlags & 0x15L) != 0) {
            // Like the caption, the label is an int, so setText resolves it as a string resource.
            this.titleText.setText(itemActionLabel);
        }
    }

    public static ActionPickBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    public static ActionPickBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, android.databinding.DataBindingComponent bindingComponent) {
        // Inflates listitem_veerconfig_action_pick through DataBindingUtil with the supplied
        // component.
        return (ActionPickBinding)android.databinding.DataBindingUtil.inflate(inflater, R.layout.listitem_veerconfig_action_pick, root, attachToRoot, bindingComponent);
    }
}
