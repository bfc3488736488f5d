/*
 * Lists purchasable products with a buy button per row. Rows are bound from SkuDetails, and the
 * button is hidden when the adapter was built with hideBuy or the purchase at the same position in
 * the owned list is active. A button click reports that row's product to the OnBuyListener.
 */
package it.syvelio.android.veer.widget.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import it.syvelio.android.veer.R;
import it.syvelio.android.veer.binding.InAppPurchaseItemBinding;
import it.syvelio.android.veer.util.billing.BillingHelper;
import it.syvelio.android.veer.util.billing.Purchase;
import it.syvelio.android.veer.util.billing.SkuDetails;

import java.util.List;

public class ProductAdapter extends BaseAdapter implements View.OnClickListener {
    List<SkuDetails> products;
    List<Purchase> owned;
    OnBuyListener listener;
    boolean hideBuy;

    public ProductAdapter(OnBuyListener listener, List<SkuDetails> products,
                          List<Purchase> owned, boolean hideBuy) {
        this.listener = listener;
        this.products = products;
        this.owned = owned;
        this.hideBuy = hideBuy;

        // Titles are trimmed in place on the caller's objects: "Pack (suffix)" becomes "Pack", and
        // a title without "(" is kept.
        for (SkuDetails skuDetails : products) {
            int suffixIndex = skuDetails.getTitle().indexOf('(');
            if (suffixIndex != -1) {
                skuDetails.setTitle(skuDetails.getTitle().substring(0, suffixIndex).trim());
            }
        }
    }

    @Override
    public int getCount() {
        return products.size();
    }

    @Override
    public Object getItem(int position) {
        return products.get(position);
    }

    @Override
    public long getItemId(int position) {
        return products.get(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        InAppPurchaseItemBinding binding;
        if (convertView == null) {
            binding = InAppPurchaseItemBinding.inflate(LayoutInflater.from(parent.getContext()),
                    parent, false);
            convertView = binding.getRoot();
            convertView.setTag(binding);
        } else {
            binding = (InAppPurchaseItemBinding) convertView.getTag();
        }

        binding.setProduct(products.get(position));

        if (hideBuy) {
            binding.buyButton.setVisibility(View.GONE);
        } else if (BillingHelper.isPurchaseActive(null, owned.get(position), false)) {
            binding.buyButton.setVisibility(View.GONE);
        } else {
            binding.buyButton.setVisibility(View.VISIBLE);
        }

        // The listener and index tag are set on every bind because recycled rows move between
        // positions.
        binding.buyButton.setOnClickListener(this);
        binding.buyButton.setTag(R.id.tag_child_index, position);

        Integer iconRes = BillingHelper.getIconForSku(products.get(position).getProductId());
        if (iconRes != null) {
            binding.icon.setImageResource(iconRes);
        } else {
            binding.icon.setImageDrawable(null);
        }

        // The last row has no divider.
        binding.divider.setVisibility(position == getCount() - 1 ? View.GONE : View.VISIBLE);

        return convertView;
    }

    @Override
    public void onClick(View v) {
        // Reads the index stored in getView, so it reports the product shown on that row at its
        // last bind.
        if (v.getId() == R.id.button_buy) {
            Integer index = (Integer) v.getTag(R.id.tag_child_index);
            listener.onBuyClicked(products.get(index));
        }
    }

    public interface OnBuyListener {
        void onBuyClicked(SkuDetails details);
    }
}
