/*
 * Binds an observable ShareAction to a list row that shows an icon, a title and a subtitle taken
 * from the action's resource ids. A drag handle and an info icon are exposed for the caller.
 * setItem re-registers the change listener and sets bit 0x1. Field changes on the item set one bit
 * per property through onChangeItem. executeBindings then re-reads and re-applies only the values
 * whose bits are set.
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

public class VeerConfigActionItemBinding extends ViewDataBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
	/**
	 * Only the drag handle and info icon are found by id, in slots 4 and 5. The icon, title and
	 * subtitle in slots 1 to 3 are located by their binding tags, which are cleared below.
	 */
	private static final SparseIntArray sViewsWithIds = new SparseIntArray();
	static {
		sViewsWithIds.put(R.id.dragHandle, 4);
		sViewsWithIds.put(R.id.infoIcon, 5);
	}

	public final TextView subtitleText;
    public final ImageView dragHandle;
    public final ImageView iconView;
    public final ImageView infoIcon;
    public final TextView titleText;
	public final RelativeLayout rootLayout;
	private ShareAction item;


	// runtime
    private long mDirtyFlags = -1L;

    public VeerConfigActionItemBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        // One observable local field, the item, registered in slot 0 by setItem.
        super(bindingComponent, root, 1);

        final Object[] bindings = mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds);

        this.subtitleText = (TextView) bindings[3];
        this.subtitleText.setTag(null);
        this.dragHandle = (ImageView) bindings[4];
        this.iconView = (ImageView) bindings[1];
        this.iconView.setTag(null);
        this.infoIcon = (ImageView) bindings[5];
        this.titleText = (TextView) bindings[2];
        this.titleText.setTag(null);

        this.rootLayout = (RelativeLayout) bindings[0];
        this.rootLayout.setTag(null);

        setRootTag(root);
        invalidateAll();
    }

    @Override public void invalidateAll() {
        synchronized (this) {
            // 0x10 is the invalidate-all bit and lies inside each of the three masks used in
            // executeBindings.
            mDirtyFlags = 0x10L;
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
    public void setItem(ShareAction item) {
        // Moves the change listener to the new item, so its later property changes reach
        // onChangeItem.
        updateRegistration(0, item);
        this.item = item;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }
    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Id 1 is the only variable accepted. Any other id returns false, and a value of the wrong
        // type fails the cast.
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
    /**
     * Field id 0 (whole object) sets 0x1, 8 sets 0x2, 9 sets 0x4 and 3 sets 0x8. Other ids return
     * false and cause no rebind.
     */
    private boolean onChangeItem(ShareAction Item, int fieldId) {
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
		synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        final ShareAction item = this.item;
        int descriptionId = 0;
        int veerLabelId = 0;
        int veerIconId = 0;
        // 0x1f is any stored bit. Each getter below is gated by its own mask, so an unrelated
        // field change skips it.
        if ((dirtyFlags & 0x1fL) != 0) {

                // 0x19 is a new item (0x1), field id 3 (0x8) or invalidate-all (0x10); only these
                // re-read the caption resource.
                if ((dirtyFlags & 0x19L) != 0 && item != null) {
                    // read item.descriptionId
                    descriptionId = item.getCaptionRes();
                }

                // 0x15 adds field id 9 (0x4) to the item and invalidate-all bits. Example: a
                // change to field id 9 sets only 0x4, so only the title is re-read and reset.
                if ((dirtyFlags & 0x15L) != 0 && item != null) {
                    // read item.veerLabelId
                    veerLabelId = item.getActionLabel();
                }

                // 0x13 adds field id 8 (0x2). With a null item, each resource id stays 0 and is
                // passed on as 0.
                if ((dirtyFlags & 0x13L) != 0 && item != null) {
                    // read item.veerIconId
                    veerIconId = item.getIconRes();
                }
        }
        if ((dirtyFlags & 0x19L) != 0) {

                this.subtitleText.setText(descriptionId);
        }
        if ((dirtyFlags & 0x13L) != 0) {

                ViewBindings.bindIcon(iconView, veerIconId);
        }
        if ((dirtyFlags & 0x15L) != 0) {

                this.titleText.setText(veerLabelId);
        }
    }

    public static VeerConfigActionItemBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    public static VeerConfigActionItemBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, android.databinding.DataBindingComponent bindingComponent) {
        return (VeerConfigActionItemBinding)android.databinding.DataBindingUtil.inflate(inflater, R.layout.listitem_veerconfig_action, root, attachToRoot, bindingComponent);
    }
}
