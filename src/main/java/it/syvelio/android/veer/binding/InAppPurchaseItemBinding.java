/*
 * Binds a SkuDetails product to a list row that shows its title, price and description, and
 * exposes an icon, a buy button and a divider for the caller to wire up. setProduct stores the
 * product, sets bit 0x1 and requests a rebind; executeBindings then copies the three strings into
 * the text views. The product is not registered as an observable, so changes made inside it are
 * not seen until setProduct is called again. Rows are created through the inflate methods.
 */
package it.syvelio.android.veer.binding;

import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.syvelio.android.veer.R;
import it.syvelio.android.veer.util.billing.SkuDetails;

public class InAppPurchaseItemBinding extends ViewDataBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
	/**
	 * Only the icon, buy button and divider are found by id, in slots 4 to 6. Slots 1 to 3 are the
	 * title, price and description views, located by their binding tags, and slot 0 is the root.
	 */
	private static final SparseIntArray sViewsWithIds = new SparseIntArray();
	static {
		sViewsWithIds.put(R.id.icon, 4);
		sViewsWithIds.put(R.id.button_buy, 5);
		sViewsWithIds.put(R.id.divider, 6);
	}


	public final Button buyButton;
    public final View divider;
    public final ImageView icon;

	private final LinearLayout rootLayout;
	public final TextView nameText;
	public final TextView priceText;
	public final TextView descriptionText;

	private SkuDetails product;

    // runtime
    private long mDirtyFlags = -1L;

    public InAppPurchaseItemBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        // Zero observable local fields: the product is held as a plain reference rather than
        // watched.
        super(bindingComponent, root, 0);

        final Object[] bindings = mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds);

        this.buyButton = (Button) bindings[5];
        this.divider = (View) bindings[6];
        this.icon = (ImageView) bindings[4];

        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        // The three text views are cleared of their binding tags once resolved, like the root.
        this.nameText = (TextView) bindings[1];
        this.nameText.setTag(null);
        this.priceText = (TextView) bindings[2];
        this.priceText.setTag(null);
        this.descriptionText = (TextView) bindings[3];
        this.descriptionText.setTag(null);

        setRootTag(root);
        invalidateAll();
    }

    @Override public void invalidateAll() {
        synchronized (this) {
            // 0x2 is the invalidate-all bit, kept apart from the 0x1 bit that setProduct sets.
            mDirtyFlags = 0x2L;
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
    public void setProduct(SkuDetails product) {
        this.product = product;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(12);
        super.requestRebind();
    }
    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Id 12 is the only variable accepted. Any other id returns false, and a non-SkuDetails
        // value fails the cast.
        switch(variableId) {
            case 12 :
                setProduct((SkuDetails) variable);
                return true;
        }
        return false;
    }
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
		synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        final SkuDetails product = this.product;
        String productTitle = null;
        String productPrice = null;
        String productDescription = null;
        // 0x3 covers both setProduct (0x1) and invalidate-all (0x2).
        if ((dirtyFlags & 0x3L) != 0) {

            // With a null product all three strings stay null and are written to the views as
            // null.
            if (product != null) {
                // read product.description
                productDescription = product.getDescription();
                // read product.title
                productTitle = product.getTitle();
                // read product.price
                productPrice = product.getPrice();
            }
        }
        if ((dirtyFlags & 0x3L) != 0) {

            android.databinding.adapters.TextViewBindingAdapter.setText(this.nameText, productTitle);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.priceText, productPrice);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.descriptionText, productDescription);
        }
    }

    public static InAppPurchaseItemBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    public static InAppPurchaseItemBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, android.databinding.DataBindingComponent bindingComponent) {
        return (InAppPurchaseItemBinding)android.databinding.DataBindingUtil.inflate(inflater, R.layout.listitem_inappurchase, root, attachToRoot, bindingComponent);
    }
}
