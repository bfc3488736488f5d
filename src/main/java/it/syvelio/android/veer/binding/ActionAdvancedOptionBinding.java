/*
 * Binds a Contact to an advanced-option list row: its display name goes to the description text,
 * and its photo key, name, use-photo choice and color go to the thumbnail through ViewBindings.
 * setItem stores the contact, registers it in observer slot 0 and marks it dirty. executeBindings
 * later reads the dirty flags and sets only the views those flags touch. The contact's style is
 * watched in slot 1, so a change on the style raises a flag of its own through onFieldChange. Both
 * spinners are exposed to callers and never bound here.
 */
package it.syvelio.android.veer.binding;

import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import it.syvelio.android.veer.R;
import it.syvelio.android.veer.model.contact.Contact;
import it.syvelio.android.veer.model.ui.SphereStyle;
import it.syvelio.android.veer.widget.MaterialThumbImageView;

public class ActionAdvancedOptionBinding extends ViewDataBinding {
    /**
     * The row has no included layouts, so mapBindings receives null here.
     */
    private static final ViewDataBinding.IncludedLayouts includes = null;

    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        // The two spinner ids map to binding indexes 3 and 4, so mapBindings finds these views by
        // id rather than by a binding tag.
        sViewsWithIds.put(R.id.runWithSpinner, 3);
        sViewsWithIds.put(R.id.runOnSpinner, 4);
    }
    // views
    public final TextView descriptionText;
    public final MaterialThumbImageView thumbnail;
    private final RelativeLayout rootLayout;
    public final Spinner runOnSpinner;
    public final Spinner runWithSpinner;
    // variables
    private Contact mItem;
    /**
     * Starts with every bit set; the constructor's invalidateAll then narrows it to 0x10. Bit 0x1
     * marks the contact, 0x2 the style object, 0x4 and 0x8 style properties 15 and 4, and 0x10 a
     * full rebind.
     */
    private long mDirtyFlags = -1L;

    public ActionAdvancedOptionBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        // The 2 is the count of observer slots: 0 for the contact and 1 for its style.
        super(bindingComponent, root, 2);
        // Five views are collected: the root at index 0, the thumbnail at 1, the description at 2
        // and the spinners at 3 and 4.
        final Object[] bindings = mapBindings(bindingComponent, root, 5, includes, sViewsWithIds);
        this.descriptionText = (TextView) bindings[2];
        // Views found by binding tag have that tag cleared once they are mapped; the spinners,
        // found by id, are skipped.
        this.descriptionText.setTag(null);
        this.thumbnail = (MaterialThumbImageView) bindings[1];
        this.thumbnail.setTag(null);
        this.rootLayout = (RelativeLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.runOnSpinner = (Spinner) bindings[4];
        this.runWithSpinner = (Spinner) bindings[3];
        setRootTag(root);
        invalidateAll();
    }
    public void invalidateAll() {
        synchronized(this) {
                // 0x10 is part of the masks 0x11, 0x17 and 0x1b, so it makes executeBindings
                // rewrite every view.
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
    public void setItem(Contact Item) {
        // Moves observer slot 0 to the new contact, so its change notices reach onChangeItem.
        updateRegistration(0, Item);
        this.mItem = Item;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        // 5 is the same variable id that setVariable routes to setItem.
        notifyPropertyChanged(5);
        super.requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        switch(variableId) {
            case 5 :
                setItem((Contact) variable);
                return true;
        }
        return false;
    }
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                // Slot 0 is the contact and slot 1 its style, matching the two updateRegistration
                // calls.
                return onChangeItem((Contact) object, fieldId);
            case 1 :
                return onChangeItemStyle((SphereStyle) object, fieldId);
        }
        return false;
    }
    private boolean onChangeItem(Contact Item, int fieldId) {
        // Only field id 0 counts here; a notice naming a single contact property returns false and
        // binds nothing.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeItemStyle(SphereStyle ItemStyle, int fieldId) {
        // Each field id maps to one bit, so a change to property 4 alone rebinds only the color,
        // and property 15 alone only the use-photo flag.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        else if (fieldId == 15) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        else if (fieldId == 4) {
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
            // Copying and clearing the flags under the lock means a change arriving during the
            // pass sets fresh flags that are kept for the next pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String itemContactPhotoKey = null;
        java.lang.String itemContactName = null;
        Contact itemContact = mItem;
        java.lang.Boolean itemStyleUsePhoto = null;
        boolean itemNotNull = false;
        java.lang.Integer itemStyleColor = null;

        if ((dirtyFlags & 0x1fL) != 0) {
                if (itemContact != null) {
                    itemNotNull = true;
                }
                // 0x40 / 0x20 and 0x100 / 0x80 mark whether the style has to be read
                if ((dirtyFlags & 0x17L) != 0) {
                    if (itemNotNull) {
                            dirtyFlags |= 0x40L;
                    }
                    else {
                            dirtyFlags |= 0x20L;
                    }
                }
                if ((dirtyFlags & 0x1bL) != 0) {
                    if (itemNotNull) {
                            dirtyFlags |= 0x100L;
                    }
                    else {
                            dirtyFlags |= 0x80L;
                    }
                }
                // Name and photo key depend only on the contact bit or a full rebind, so style
                // changes skip them.
                if ((dirtyFlags & 0x11L) != 0) {
                    if (itemContact != null) {
                            // read item.contact.photoKey
                            itemContactPhotoKey = itemContact.photoKey;
                            // read item.contact.name
                            itemContactName = itemContact.displayName;
                    }
                }
        }
        // Example: style property 4 fires, giving flags 0x8. Since 0x8 & 0x17 is 0, use-photo is
        // left alone; 0x8 & 0x1b is not 0, so with a contact present 0x100 is set and only the
        // color is read and bound.
        if ((dirtyFlags & 0x140L) != 0) {
                SphereStyle itemStyle = null;
                if (itemContact != null) {
                    // read item.contact.style
                    itemStyle = itemContact.style;
                }
                // Re-pointing slot 1 at the style the contact holds now keeps style notices tied
                // to the current style after the contact or its style object is replaced.
                updateRegistration(1, itemStyle);

                if ((dirtyFlags & 0x40L) != 0 && itemStyle != null) {
                    // read item.contact.style.usePhoto
                    itemStyleUsePhoto = itemStyle.getUsePhoto();
                }
                if ((dirtyFlags & 0x100L) != 0 && itemStyle != null) {
                    // read item.contact.style.color
                    itemStyleColor = itemStyle.getColor();
                }
        }
        boolean usePhoto = false;
        if ((dirtyFlags & 0x17L) != 0) {
            // With no contact the thumbnail defaults to using the photo; otherwise the flag comes
            // from the contact's style.
            usePhoto = ViewDataBinding.safeUnbox(Boolean.valueOf(itemNotNull ? itemStyleUsePhoto.booleanValue() : true));
        }
        java.lang.Integer color = null;
        if ((dirtyFlags & 0x1bL) != 0) {
            // In the same way, the color falls back to 0 when there is no contact.
            color = Integer.valueOf(itemNotNull ? itemStyleColor.intValue() : 0);
        }
        if ((dirtyFlags & 0x11L) != 0) {
            android.databinding.adapters.TextViewBindingAdapter.setText(this.descriptionText, itemContactName);
            ViewBindings.bindPhotoKey(this.thumbnail, itemContactPhotoKey);
            // The name also serves as the seed for the thumbnail's empty view.
            ViewBindings.bindEmptyViewSeed(this.thumbnail, itemContactName);
        }
        if ((dirtyFlags & 0x17L) != 0) {
            ViewBindings.bindUsePhoto(this.thumbnail, usePhoto);
        }
        if ((dirtyFlags & 0x1bL) != 0) {
            ViewBindings.bindColor(this.thumbnail, color);
        }
    }

    public static ActionAdvancedOptionBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    public static ActionAdvancedOptionBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, android.databinding.DataBindingComponent bindingComponent) {
        // Inflates listitem_veerconfig_actionadvancedoption through DataBindingUtil with the
        // supplied component and casts the result to this binding.
        return (ActionAdvancedOptionBinding)android.databinding.DataBindingUtil.inflate(inflater, R.layout.listitem_veerconfig_actionadvancedoption, root, attachToRoot, bindingComponent);
    }
}
