/*
 * Binds a contact and a colour palette to a details screen: two radio buttons choosing between
 * photo and colour, a list dimmed to match that choice, a palette label and four swatches. Three
 * observable slots feed it: the contact (slot 0), the contact's style (slot 1, re-pointed during
 * each bind because the style is read from the contact) and the palette (slot 2). Change callbacks
 * only set bits in mDirtyFlags. executeBindings then reads those bits, adds branch bits for the
 * style and photo-key null checks, and updates just the views whose inputs changed. Every bit
 * write and the read-and-clear take the object lock.
 */
package it.syvelio.android.veer.binding;

import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.syvelio.android.veer.R;
import it.syvelio.android.veer.model.contact.Contact;
import it.syvelio.android.veer.model.ui.SphereStyle;
import it.syvelio.android.veer.model.ui.StyleOption;

public class ContactDetailsBinding extends android.databinding.ViewDataBinding  {

    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Views found by id, with their slots in the 15-entry bindings array; slots 0 to 8 are found
     * by tag instead.
     */
    private static final android.util.SparseIntArray sViewsWithIds = new android.util.SparseIntArray();
    static {
        sViewsWithIds.put(R.id.content, 9);
        // This entry uses the platform title id, not an app id.
        sViewsWithIds.put(android.R.id.title, 10);
        sViewsWithIds.put(R.id.detailsTitle, 11);
        sViewsWithIds.put(R.id.detailsContainer, 12);
        sViewsWithIds.put(R.id.popupContainer, 13);
        sViewsWithIds.put(R.id.colorPopup, 14);
    }
    // views
    public final android.support.v7.widget.RecyclerView list;
    public final android.widget.TextView paletteLabelText;
    public final android.widget.LinearLayout colorPopup;
    public final it.syvelio.android.veer.widget.SwatchView swatchOne;
    public final it.syvelio.android.veer.widget.SwatchView swatchTwo;
    public final it.syvelio.android.veer.widget.SwatchView swatchThree;
    public final it.syvelio.android.veer.widget.SwatchView swatchFour;
    public final android.widget.LinearLayout contentLayout;
    public final android.widget.LinearLayout detailsContainer;
    public final android.widget.TextView detailsTitle;
    private final android.widget.FrameLayout rootLayout;
    public final android.widget.FrameLayout popupContainer;
    public final android.widget.TextView titleView;
    public final android.widget.RadioButton useColorRadio;
    public final android.widget.RadioButton usePhotoRadio;
    // variables
    private Contact item;
    private StyleOption palette;

    public ContactDetailsBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        // Three observable slots: item, item.style and palette.
        super(bindingComponent, root, 3);
        final Object[] bindings = mapBindings(bindingComponent, root, 15, sIncludes, sViewsWithIds);
        this.list = (android.support.v7.widget.RecyclerView) bindings[3];
        this.list.setTag(null);
        this.paletteLabelText = (android.widget.TextView) bindings[4];
        this.paletteLabelText.setTag(null);
        this.colorPopup = (android.widget.LinearLayout) bindings[14];
        this.swatchOne = (it.syvelio.android.veer.widget.SwatchView) bindings[5];
        this.swatchOne.setTag(null);
        this.swatchTwo = (it.syvelio.android.veer.widget.SwatchView) bindings[6];
        this.swatchTwo.setTag(null);
        this.swatchThree = (it.syvelio.android.veer.widget.SwatchView) bindings[7];
        this.swatchThree.setTag(null);
        this.swatchFour = (it.syvelio.android.veer.widget.SwatchView) bindings[8];
        this.swatchFour.setTag(null);
        this.contentLayout = (android.widget.LinearLayout) bindings[9];
        this.detailsContainer = (android.widget.LinearLayout) bindings[12];
        this.detailsTitle = (android.widget.TextView) bindings[11];
        // Slot 0 is the root FrameLayout, kept private.
        this.rootLayout = (android.widget.FrameLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.popupContainer = (android.widget.FrameLayout) bindings[13];
        this.titleView = (android.widget.TextView) bindings[10];
        this.useColorRadio = (android.widget.RadioButton) bindings[2];
        this.useColorRadio.setTag(null);
        this.usePhotoRadio = (android.widget.RadioButton) bindings[1];
        this.usePhotoRadio.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override public void invalidateAll() {
        synchronized(this) {
            // 0x200 is part of every mask executeBindings tests (0x20b, 0x201 and the five palette
            // masks), so it forces every view to be rebuilt.
            mDirtyFlags = 0x200L;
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
        // Moves the slot-0 listener to the new contact; the style listener moves later, in
        // executeBindings, when item.style is read.
        updateRegistration(0, Item);
        this.item = Item;
        synchronized(this) {
            // 0x1 falls in 0x20b and 0x201, so radios, list alpha and the photo radio's enabled
            // state are redone; the palette views are not touched.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(5);
        super.requestRebind();
    }

    public void setPalette(StyleOption Palette) {
        // Slot 2 follows the palette, so its label and colour changes come back through
        // onChangePalette.
        updateRegistration(2, Palette);
        this.palette = Palette;
        synchronized(this) {
            // 0x4 is in all five palette masks, so a new palette rebinds the label and every
            // swatch.
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(14);
        super.requestRebind();
    }
    public StyleOption getPalette() {
        return palette;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Id 5 is the contact and id 14 the palette; any other id returns false.
        switch(variableId) {
            case 5 :
                setItem((Contact) variable);
                return true;
            case 14 :
                setPalette((StyleOption) variable);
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
            case 2 :
                return onChangePalette((StyleOption) object, fieldId);
        }
        return false;
    }
    /**
     * Only a whole-object change on the contact (field id 0) counts; it has the same effect as
     * setItem.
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
     * Field id 15 sets the usePhoto bit 0x8, and a whole-style change sets 0x2; both fall in
     * 0x20b, so either one redoes the radios and the list alpha.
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
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }
    /**
     * Each palette property id sets the bit of the one view it feeds: 11 the label, 10 swatch one,
     * 2 swatch two, 6 swatch three, 7 swatch four; e.g. id 6 sets 0x80, which only the 0x284 mask
     * matches, so only swatchThree is redrawn.
     */
    private boolean onChangePalette(StyleOption Palette, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        else if (fieldId == 11) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        else if (fieldId == 10) {
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        else if (fieldId == 2) {
            synchronized(this) {
                    mDirtyFlags |= 0x40L;
            }
            return true;
        }
        else if (fieldId == 6) {
            synchronized(this) {
                    mDirtyFlags |= 0x80L;
            }
            return true;
        }
        else if (fieldId == 7) {
            synchronized(this) {
                    mDirtyFlags |= 0x100L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Take and clear the bits under the lock; bits above 0x200 are added only to this
            // local copy, as branch markers, and are never stored back.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        Contact item = this.item;
        StyleOption palette = this.palette;
        // 0x20b covers item, style, usePhoto and the full refresh; any of these means the radios
        // and the list alpha must be recomputed.
        long styleDirtyFlags = dirtyFlags & 0x20bL;
        java.lang.String ItemPhotoKey = null;
        SphereStyle ItemStyle = null;
        boolean ItemPhotoKeyJavaLangObjectNotNull = false;
        boolean ItemPhotoKeyJavaLangObjectNull = false;
        boolean ItemStyleJavaLangObjectNull = false;
        boolean ItemStyleJavaLangObjectNotNull = false;
        java.lang.Boolean ItemStyleUsePhoto = null;
        boolean listDimmed = false;
        float listAlpha = 0.0f;
        boolean useColorRadioValue = false;
        java.lang.Boolean usePhotoRadioValue = null;
        boolean useColorRadioChecked = false;
        boolean usePhotoRadioChecked = false;
        java.lang.String PaletteLabel = null;
        int PaletteColor1 = 0;
        int PaletteColor2 = 0;
        int PaletteColor3 = 0;
        int PaletteColor4 = 0;

        if (styleDirtyFlags != 0) {
            if (item != null) {
                // read item.style
                ItemStyle = item.style;
            }
            // Re-point slot 1 at the style the contact holds now, so a replaced style object is
            // the one observed.
            updateRegistration(1, ItemStyle);
            // read item.style == null
            ItemStyleJavaLangObjectNull = (ItemStyle) == (null);
            // read item.style != null
            ItemStyleJavaLangObjectNotNull = (ItemStyle) != (null);


            // Record which side of each style null check was taken: 0x20000 or 0x10000 for style
            // == null true or false, and 0x800 plus 0x80000 or 0x400 plus 0x40000 for style !=
            // null true or false.
            if (styleDirtyFlags != 0) {
                if (ItemStyleJavaLangObjectNull) {
                        dirtyFlags |= 0x20000L;
                }
                else {
                        dirtyFlags |= 0x10000L;
                }
            }
            if ((dirtyFlags & 0x20bL) != 0) {
                if (ItemStyleJavaLangObjectNotNull) {
                        dirtyFlags |= 0x800L;
                        dirtyFlags |= 0x80000L;
                }
                else {
                        dirtyFlags |= 0x400L;
                        dirtyFlags |= 0x40000L;
                }
            }
            // 0x201 means the contact itself changed or a full refresh; only then is photoKey read
            // here, and this value also drives the photo radio's enabled state.
            if ((dirtyFlags & 0x201L) != 0) {

                    if (item != null) {
                        // read item.photoKey
                        ItemPhotoKey = item.photoKey;
                    }
                    // read item.photoKey != null
                    ItemPhotoKeyJavaLangObjectNotNull = (ItemPhotoKey) != (null);

                    // With a style present, note whether a photo key exists: 0x8000 if it does,
                    // 0x4000 if not.
                    if ((dirtyFlags & 0x80000L) != 0) {
                        if (ItemPhotoKeyJavaLangObjectNotNull) {
                                dirtyFlags |= 0x8000L;
                        }
                        else {
                                dirtyFlags |= 0x4000L;
                        }
                    }
            }
        }
        // Each palette getter runs only when its mask shows the palette, that property, or a full
        // refresh changed; a null palette leaves the label null and the colours 0.
        if ((dirtyFlags & 0x244L) != 0) {

                if (palette != null) {
                    // read palette.color2
                    PaletteColor2 = palette.getColor2();
                }
        }
        if ((dirtyFlags & 0x284L) != 0) {

                if (palette != null) {
                    // read palette.color3
                    PaletteColor3 = palette.getColor3();
                }
        }
        if ((dirtyFlags & 0x304L) != 0) {

                if (palette != null) {
                    // read palette.color4
                    PaletteColor4 = palette.getColor4();
                }
        }
        if ((dirtyFlags & 0x214L) != 0) {

                if (palette != null) {
                    // read palette.label
                    PaletteLabel = palette.getLabel();
                }
        }

        if ((dirtyFlags & 0x224L) != 0) {

                if (palette != null) {
                    // read palette.color1
                    PaletteColor1 = palette.getColor1();
                }
        }
        // 0x90800 is set only on the style-present branches, so usePhoto and the photo key are
        // read here only when a style exists.
        if ((dirtyFlags & 0x90800L) != 0) {
            if ((dirtyFlags & 0x10000L) != 0) {
                if (item != null) {
                    ItemStyle = item.style;
                }
                updateRegistration(1, ItemStyle);
                if (ItemStyle != null) {
                    // read item.style.usePhoto
                    ItemStyleUsePhoto = ItemStyle.getUsePhoto();
                }
                // safeUnbox turns a null usePhoto into false, so such a style leaves the list
                // undimmed.
                listDimmed = safeUnbox(ItemStyleUsePhoto);
            }
            if ((dirtyFlags & 0x80800L) != 0) {
                // photoKey is read again because the earlier read ran only for 0x201, and a
                // style-only change skips it.
                if (item != null) {
                    ItemPhotoKey = item.photoKey;
                }
                long photoKeyNullFlags = dirtyFlags & 0x800L;
                // With a style present, 0x2000 marks a missing photo key and 0x1000 a present one;
                // the block below repeats the test as 0x8000 or 0x4000.
                if (photoKeyNullFlags != 0) {
                    // read item.photoKey == null
                    ItemPhotoKeyJavaLangObjectNull = (ItemPhotoKey) == (null);
                    if (photoKeyNullFlags != 0) {
                        if (ItemPhotoKeyJavaLangObjectNull) {
                                dirtyFlags |= 0x2000L;
                        }
                        else {
                                dirtyFlags |= 0x1000L;
                        }
                    }
                }
                long photoKeyNotNullFlags = dirtyFlags & 0x80000L;
                if (photoKeyNotNullFlags != 0) {
                    // read item.photoKey != null
                    ItemPhotoKeyJavaLangObjectNotNull = (ItemPhotoKey) != (null);
                    if (photoKeyNotNullFlags != 0) {
                        if (ItemPhotoKeyJavaLangObjectNotNull) {
                                dirtyFlags |= 0x8000L;
                        }
                        else {
                                dirtyFlags |= 0x4000L;
                        }
                    }
                }
            }
        }
        long alphaFlags = dirtyFlags & 0x20bL;
        if (alphaFlags != 0) {
            // read item.style == null ? true : item.style.usePhoto
            if (ItemStyleJavaLangObjectNull) {
                // A missing style counts as dimmed.
                listDimmed = true;
            }
            if (alphaFlags != 0) {
                if (listDimmed) {
                        dirtyFlags |= 0x200000L;
                }
                else {
                        dirtyFlags |= 0x100000L;
                }
            }
            // Example: a style with usePhoto true gives alpha 0.38, usePhoto false or null gives
            // 1.0, and no style gives 0.38.
            listAlpha = listDimmed ? 0.38f : 1.0f;
        }
        // 0x9000 means a style and a photo key both exist; then usePhoto decides, e.g. usePhoto
        // true makes useColorRadioValue false.
        if ((dirtyFlags & 0x9000L) != 0) {
            if (item != null) {
                ItemStyle = item.style;
            }
            updateRegistration(1, ItemStyle);
            if (ItemStyle != null) {
                ItemStyleUsePhoto = ItemStyle.getUsePhoto();
            }
            if ((dirtyFlags & 0x1000L) != 0) {
                // read !item.style.usePhoto
                useColorRadioValue = !safeUnbox(ItemStyleUsePhoto);
            }
        }
        // useColorRadioValue is true without a photo key and !usePhoto with one. Outside the
        // style-non-null path it is forced to false.
        if ((dirtyFlags & 0x800L) != 0) {
            // read item.photoKey == null ? true : !item.style.usePhoto
            if (ItemPhotoKeyJavaLangObjectNull) {
                useColorRadioValue = true;
            }
        }
        else {
            useColorRadioValue = false;
        }
        // With a photo key, usePhotoRadio follows usePhoto. Without one it is false.
        if ((dirtyFlags & 0x80000L) != 0) {
            // read item.photoKey != null ? item.style.usePhoto : false
            usePhotoRadioValue = java.lang.Boolean.valueOf(ItemPhotoKeyJavaLangObjectNotNull ? safeUnbox(ItemStyleUsePhoto) : false);
        }
        long checkedFlags = dirtyFlags & 0x20bL;
        // Null style: useColorRadio unchecked, usePhotoRadio checked. Style but no photo key: useColorRadio
        // checked, usePhotoRadio unchecked. Both present: useColorRadio = !usePhoto, usePhotoRadio = usePhoto.
        if (checkedFlags != 0) {
            // read item.style != null ? ... : false
            useColorRadioChecked = ItemStyleJavaLangObjectNotNull ? useColorRadioValue : false;
            // read item.style != null ? ... : true
            usePhotoRadioChecked = safeUnbox(java.lang.Boolean.valueOf(ItemStyleJavaLangObjectNotNull ? usePhotoRadioValue.booleanValue() : true));
        }
        // Worked case: a style present, photoKey null and usePhoto false give alpha 1.0,
        // useColorRadio checked and usePhotoRadio unchecked; when the contact changed, the photo
        // radio is also disabled below.
        if (checkedFlags != 0) {
            // View.setAlpha exists only from API 11, so older devices keep the list's alpha
            // unchanged.
            if (getBuildSdkInt() >= Build.VERSION_CODES.HONEYCOMB) {
                this.list.setAlpha(listAlpha);
            }
            android.databinding.adapters.CompoundButtonBindingAdapter.setChecked(this.useColorRadio, useColorRadioChecked);
            android.databinding.adapters.CompoundButtonBindingAdapter.setChecked(this.usePhotoRadio, usePhotoRadioChecked);
        }
        if ((dirtyFlags & 0x214L) != 0) {

            // A null palette passes a null label.
            android.databinding.adapters.TextViewBindingAdapter.setText(this.paletteLabelText, PaletteLabel);
        }
        if ((dirtyFlags & 0x224L) != 0) {

            this.swatchOne.setColor(PaletteColor1);
        }
        if ((dirtyFlags & 0x244L) != 0) {

            this.swatchTwo.setColor(PaletteColor2);
        }
        if ((dirtyFlags & 0x284L) != 0) {

            this.swatchThree.setColor(PaletteColor3);
        }
        if ((dirtyFlags & 0x304L) != 0) {

            this.swatchFour.setColor(PaletteColor4);
        }
        if ((dirtyFlags & 0x201L) != 0) {

            // The photo radio can be chosen only when the contact has a photo key; this is
            // refreshed only when the contact changes or on a full refresh, not on a style change.
            this.usePhotoRadio.setEnabled(ItemPhotoKeyJavaLangObjectNotNull);
        }
    }
    // dirty flag
    private long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): item
        flag 1 (0x2L): item.style
        flag 2 (0x4L): palette
        flag 3 (0x8L): item.style.usePhoto
        flag 4 (0x10L): palette.label
        flag 5 (0x20L): palette.color1
        flag 6 (0x40L): palette.color2
        flag 7 (0x80L): palette.color3
        flag 8 (0x100L): palette.color4
        flag 9 (0x200L): null
        flag 10 (0x400L): item.style != null is false
        flag 11 (0x800L): item.style != null is true
        flag 12 (0x1000L): item.photoKey == null is false
        flag 13 (0x2000L): item.photoKey == null is true
        flag 14 (0x4000L): item.photoKey != null is false
        flag 15 (0x8000L): item.photoKey != null is true
        flag 16 (0x10000L): item.style == null is false
        flag 17 (0x20000L): item.style == null is true
        flag 18 (0x40000L): item.style != null is false
        flag 19 (0x80000L): item.style != null is true
        flag 20 (0x100000L): list is not dimmed
        flag 21 (0x200000L): list is dimmed
    flag mapping end*/
    public static ContactDetailsBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        // Uses the app-wide default binding component.
        return inflate(inflater, root, attachToRoot, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    public static ContactDetailsBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, android.databinding.DataBindingComponent bindingComponent) {
        // The cast relies on DataBindingUtil creating this class for the fragment_contactdetails
        // layout.
        return (ContactDetailsBinding)android.databinding.DataBindingUtil.inflate(inflater, it.syvelio.android.veer.R.layout.fragment_contactdetails, root, attachToRoot, bindingComponent);
    }
}
