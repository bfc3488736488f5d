/*
 * Keeps one contact-details row in step with a ShareAction. setItem and observed property changes
 * set bits in mDirtyFlags and ask for a rebind. executeBindings later takes those bits, calls only
 * the getters whose views are dirty and writes those views. Both sides share mDirtyFlags and read
 * or write it only under synchronized(this). The constructor maps the views and ends with
 * invalidateAll, so the first pass fills every view.
 */
package it.syvelio.android.veer.binding;

import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.syvelio.android.veer.R;
import it.syvelio.android.veer.model.action.ShareAction;

/**
 * Binds a ShareAction to a contact-details row: title, subtitle and status icon.
 * problemsContainer is exposed by id and is not filled here.
 */
public class ContactDetailsItemBinding extends ViewDataBinding {
    /**
     * No included layouts, so mapBindings resolves only this layout's own views.
     */
    private static final ViewDataBinding.IncludedLayouts includes = null;

    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        // problemsContainer carries no bound value, so it is looked up by id into slot 4. Slots 0
        // to 3 are the tagged views.
        sViewsWithIds.put(R.id.problemsContainer, 4);
    }
    // views
    public final TextView subtitleText;
    public final ImageView statusIcon;
    public final TextView titleText;
    private final RelativeLayout rootLayout;
    public final LinearLayout problemsContainer;
    // variables
    private ShareAction mItem;
    /**
     * Starts with every bit set, so the binding counts as pending during construction; the
     * constructor's invalidateAll then sets exactly 0x10.
     */
    private long mDirtyFlags = -1L;

    public ContactDetailsItemBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        // One observed object, the item, in slot 0.
        super(bindingComponent, root, 1);
        // Fills five slots; the casts below place the tagged views as root 0, icon 1, title 2 and
        // subtitle 3.
        final Object[] bindings = mapBindings(bindingComponent, root, 5, includes, sViewsWithIds);
        this.subtitleText = (TextView) bindings[3];
        // The tags were needed only to find the views, so each one is cleared once its slot is
        // read.
        this.subtitleText.setTag(null);
        this.statusIcon = (ImageView) bindings[1];
        this.statusIcon.setTag(null);
        this.titleText = (TextView) bindings[2];
        this.titleText.setTag(null);
        this.rootLayout = (RelativeLayout) bindings[0];
        this.rootLayout.setTag(null);
        // Found by id rather than by tag, so there is no tag to clear.
        this.problemsContainer = (LinearLayout) bindings[4];
        // Stores this binding on the root so it can be found again from the view.
        setRootTag(root);
        invalidateAll();
    }
    /**
     * Replaces any pending bits rather than adding to them; nothing is lost because 0x10 already
     * selects every view.
     */
    public void invalidateAll() {
        synchronized(this) {
                // 0x10 is included in each view's mask, so it refreshes all three views.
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
    /**
     * A null item is accepted: observation stops and the next pass writes 0 to all three views.
     */
    public void setItem(ShareAction Item) {
        // Switches change observation to the new item and drops the old one.
        updateRegistration(0, Item);
        this.mItem = Item;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        // Property id 1 is reported as changed to observers of this binding.
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Only id 1 is known, which is "action" in DataBinderMapper's BR_NAMES; any other id
        // returns false. A value that is not a ShareAction throws ClassCastException.
        switch(variableId) {
            case 1 :
                setItem((ShareAction) variable);
                return true;
        }
        return false;
    }
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Slot 0 is the one setItem registers; changes from any other slot are ignored.
        switch (localFieldId) {
            case 0 :
                return onChangeItem((ShareAction) object, fieldId);
        }
        return false;
    }
    /**
     * Returns true only for property ids this row shows, so only those changes count; any other
     * property of the item returns false and marks nothing.
     */
    private boolean onChangeItem(ShareAction Item, int fieldId) {
        // Item property ids to dirty bits: 0 gives 0x1, 8 gives 0x2 (icon), 9 gives 0x4 (title)
        // and 3 gives 0x8 (subtitle).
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
            // Taken and reset atomically, so concurrent changes mark the next pass rather than
            // vanishing.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        int itemCaptionRes = 0;
        int itemActionLabel = 0;
        int itemIconRes = 0;
        ShareAction Item = mItem;

        // For example, a change to property 9 sets only 0x4. The 0x1f test passes and the 0x15
        // test reads actionLabel, while the 0x19 and 0x13 tests fail, so only titleText is written
        // at the end.
        if ((dirtyFlags & 0x1fL) != 0) {
                // Each view reads only when its own bit, the item bit 0x1 or the all bit 0x10 is
                // set. For example, 0x19 is 0x1, 0x8 and 0x10.
                if ((dirtyFlags & 0x19L) != 0) {
                        // A null item leaves the ids at 0, and those zeros are still written to
                        // the views.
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
                if ((dirtyFlags & 0x13L) != 0) {
                        if (Item != null) {
                            // read item.iconRes
                            itemIconRes = Item.getIconRes();
                        }
                }
        }
        if ((dirtyFlags & 0x19L) != 0) {
            // The int overload of setText treats the value as a string resource id.
            this.subtitleText.setText(itemCaptionRes);
        }
        if ((dirtyFlags & 0x13L) != 0) {
            ViewBindings.bindIcon(this.statusIcon, itemIconRes);
        }
        if ((dirtyFlags & 0x15L) != 0) {
            this.titleText.setText(itemActionLabel);
        }
    }

    /**
     * Inflates with the app-wide default component.
     */
    public static ContactDetailsItemBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    public static ContactDetailsItemBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, android.databinding.DataBindingComponent bindingComponent) {
        // The cast is valid only while this layout is bound to ContactDetailsItemBinding.
        return (ContactDetailsItemBinding)android.databinding.DataBindingUtil.inflate(inflater, R.layout.listitem_veerconfig_contactdetails, root, attachToRoot, bindingComponent);
    }
}
