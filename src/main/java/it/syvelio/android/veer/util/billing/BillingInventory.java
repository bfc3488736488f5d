/*
 * Holds one query's result: SKU details and owned purchases, each in an insertion-ordered map
 * keyed by SKU. BillingClient fills it through the package-private adders, and callers read it
 * through the public getters. A second entry for the same SKU replaces the first but keeps the
 * first one's position.
 */
package it.syvelio.android.veer.util.billing;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The owned purchases and the product details loaded by BillingClient.queryInventory, by SKU.
 */
public class BillingInventory {
    Map<String, SkuDetails> skuMap = new LinkedHashMap<>();
    Map<String, Purchase> purchaseMap = new LinkedHashMap<>();

    BillingInventory() {
    }

    /** Null when no details were loaded for the SKU. */
    public SkuDetails getSkuDetails(String sku) {
        return skuMap.get(sku);
    }

    /** Null when the SKU is not owned. */
    public Purchase getPurchase(String sku) {
        return purchaseMap.get(sku);
    }

    /** Every SKU with details or a purchase, owned ones first. */
    public List<String> getSkus() {
        // Example: owned [x] and details for [y, x] give [x, y]; the set drops the repeated SKU.
        Set<String> skus = new LinkedHashSet<>(purchaseMap.keySet());
        skus.addAll(skuMap.keySet());
        return new ArrayList<>(skus);
    }

    public List<String> getOwnedSkus() {
        return new ArrayList<>(purchaseMap.keySet());
    }

    void addSkuDetails(SkuDetails d) {
        skuMap.put(d.getProductId(), d);
    }

    void addPurchase(Purchase p) {
        purchaseMap.put(p.getSku(), p);
    }
}
