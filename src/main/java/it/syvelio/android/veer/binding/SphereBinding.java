/*
 * Shows a contact as a round thumbnail with its display name as the title, keeping both in step
 * with the contact and its style. Slot 0 observes the contact, and slot 1 observes its style,
 * re-pointed each time executeBindings reads item.style. Style callbacks set bits for usePhoto or
 * color. executeBindings turns those bits, plus a null check on the contact, into branch bits and
 * forwards the values to the thumbnail through ViewBindings.
 */
package it.syvelio.android.veer.binding;

import android.view.View;

import it.syvelio.android.veer.R;
import it.syvelio.android.veer.model.contact.Contact;
import it.syvelio.android.veer.model.ui.SphereStyle;

public class SphereBinding extends android.databinding.ViewDataBinding  {

    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Toolbar and fragment are found by id in slots 3 and 4; root, thumb and title are found by
     * tag in slots 0 to 2.
     */
    private static final android.util.SparseIntArray sViewsWithIds = new android.util.SparseIntArray();
    static {
        sViewsWithIds.put(R.id.toolbar, 3);
        sViewsWithIds.put(R.id.fragment, 4);
    }
    // views
    public final android.widget.FrameLayout fragment;
    private final it.syvelio.android.veer.widget.MaterialThumbImageView thumb;
    public final android.support.v7.widget.Toolbar toolbar;
    public final android.widget.TextView titleText;
    public final android.support.design.widget.CoordinatorLayout root;
    // variables
    private Contact item;

    public SphereBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        // Two observable slots: the contact and its style.
        super(bindingComponent, root, 2);
        final Object[] bindings = mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds);
        this.root = (android.support.design.widget.CoordinatorLayout) bindings[0];
        this.root.setTag(null);
        this.fragment = (android.widget.FrameLayout) bindings[4];
        this.thumb = (it.syvelio.android.veer.widget.MaterialThumbImageView) bindings[1];
        this.thumb.setTag(null);
        this.titleText = (android.widget.TextView) bindings[2];
        this.titleText.setTag(null);
        this.toolbar = (android.support.v7.widget.Toolbar) bindings[3];
        setRootTag(root);
        invalidateAll();
    }

    @Override public void invalidateAll() {
        synchronized(this) {
            // 0x10 is part of every mask used in executeBindings (0x1f, 0x17, 0x1b, 0x11), so
            // every thumbnail and title binding runs again.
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
        // Moves the slot-0 listener to the new contact; the style is followed only once
        // executeBindings reads it.
        updateRegistration(0, Item);
        this.item = Item;
        synchronized(this) {
            // 0x1 is in every mask, so a new contact refreshes photo mode, photo key, seed, title
            // and colour.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(5);
        super.requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Only id 5, the contact, is accepted.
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
                return onChangeItem((Contact) object, fieldId);
            case 1 :
                return onStyleChange((SphereStyle) object, fieldId);
        }
        return false;
    }
    /**
     * Only whole-object changes on the contact are tracked, and they count the same as setItem.
     */
    private boolean onChangeItem(Contact Item, int fieldId) {
        // field id 0 means that all properties changed
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    /**
     * Field id 15 marks usePhoto (0x4) and 4 marks color (0x8); e.g. a colour change alone (0x8)
     * matches 0x1b but not 0x17 or 0x11, so only bindColor runs again.
     */
    private boolean onStyleChange(SphereStyle Style, int fieldId) {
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
            dirtyFlags = mDirtyFlags;
            // Take and clear the pending bits under the lock; the branch bits 0x20 to 0x100 are
            // added only to this local copy.
            mDirtyFlags = 0;
        }
        java.lang.String ItemPhotoKey = null;
        java.lang.Integer styleColor = null;
        boolean ItemUsePhoto = false;
        java.lang.Boolean styleUsePhoto = null;
        java.lang.String ItemDisplayName = null;
        java.lang.Integer ItemColor = null;
        boolean itemNotNull = false;
        Contact item = this.item;

        if ((dirtyFlags & 0x1fL) != 0) {
            // read item != null
            itemNotNull = (item) != (null);


            // 0x17 covers contact, style, usePhoto and full refresh: pick 0x40 for a present
            // contact, 0x20 for a null one.
            if ((dirtyFlags & 0x17L) != 0) {
                if (itemNotNull) {
                        dirtyFlags |= 0x40L;
                }
                else {
                        dirtyFlags |= 0x20L;
                }
            }
            // Same choice for the colour inputs (0x1b): 0x100 for a present contact, 0x80 for a
            // null one.
            if ((dirtyFlags & 0x1bL) != 0) {
                if (itemNotNull) {
                        dirtyFlags |= 0x100L;
                }
                else {
                        dirtyFlags |= 0x80L;
                }
            }
            // Photo key and name are re-read only when the contact itself changed or on a full
            // refresh.
            if (((dirtyFlags & 0x11L) != 0)) {

                    if (item != null) {
                        // read item.photoKey
                        ItemPhotoKey = item.photoKey;
                        // read item.displayName
                        ItemDisplayName = item.displayName;
                    }
            }
        }
        // 0x140 means a present contact whose photo-mode or colour inputs changed; only then is
        // its style read.
        if ((dirtyFlags & 0x140L) != 0) {
            SphereStyle ItemStyle = null;
            if (item != null) {
                // read item.style
                ItemStyle = item.style;
            }
            // Keeps slot 1 on the style the contact holds now.
            updateRegistration(1, ItemStyle);
            if ((dirtyFlags & 0x40L) != 0) {
                    if (ItemStyle != null) {
                        // read item.style.usePhoto
                        styleUsePhoto = ItemStyle.getUsePhoto();
                    }
            }
            if ((dirtyFlags & 0x100L) != 0) {
                    if (ItemStyle != null) {
                        // read item.style.color
                        styleColor = ItemStyle.getColor();
                    }
            }
        }
        // A null contact falls back to photo mode on and colour 0.
        if ((dirtyFlags & 0x17L) != 0) {
            // read item != null ? item.style.usePhoto : true
            ItemUsePhoto = safeUnbox(java.lang.Boolean.valueOf(itemNotNull ? styleUsePhoto.booleanValue() : true));
        }
        if ((dirtyFlags & 0x1bL) != 0) {
            // read item != null ? item.style.color : 0
            ItemColor = java.lang.Integer.valueOf(itemNotNull ? styleColor.intValue() : 0);
        }
        if ((dirtyFlags & 0x17L) != 0) {

            it.syvelio.android.veer.binding.ViewBindings.bindUsePhoto(this.thumb, ItemUsePhoto);
        }
        if ((dirtyFlags & 0x11L) != 0) {

            // ViewBindings skips a null photo key or name, so the thumbnail keeps its previous key
            // and seed, while the title gets the name as given.
            it.syvelio.android.veer.binding.ViewBindings.bindPhotoKey(this.thumb, ItemPhotoKey);
            it.syvelio.android.veer.binding.ViewBindings.bindEmptyViewSeed(this.thumb, ItemDisplayName);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.titleText, ItemDisplayName);
        }
        if ((dirtyFlags & 0x1bL) != 0) {

            // A null contact still sends colour 0, which bindColor passes on because it is not
            // null.
            it.syvelio.android.veer.binding.ViewBindings.bindColor(this.thumb, ItemColor);
        }
    }
    // dirty flag
    private long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): item
        flag 1 (0x2L): item.style
        flag 2 (0x4L): item.style.usePhoto
        flag 3 (0x8L): item.style.color
        flag 4 (0x10L): null
        flag 5 (0x20L): item != null ? item.style.usePhoto : true
        flag 6 (0x40L): item != null ? item.style.usePhoto : true
        flag 7 (0x80L): item != null ? item.style.color : 0
        flag 8 (0x100L): item != null ? item.style.color : 0
    flag mapping end*/
}
