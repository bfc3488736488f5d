/*
 * Parses the purchase JSON once, in the constructor, into plain fields with getters. The opt
 * getters fill missing keys with an empty string or zero, so only invalid JSON throws.
 */
package it.syvelio.android.veer.util.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One in-app purchase, parsed from the INAPP_PURCHASE_DATA JSON the billing service returns.
 */
public class Purchase {
    String orderId;
    String packageName;
    String sku;
    long purchaseTime;
    int purchaseState;
    String developerPayload;
    String token;

    public Purchase(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        this.orderId = o.optString("orderId");
        this.packageName = o.optString("packageName");
        // The JSON productId becomes sku, the key BillingInventory stores the purchase under.
        this.sku = o.optString("productId");
        this.purchaseTime = o.optLong("purchaseTime");
        this.purchaseState = o.optInt("purchaseState");
        this.developerPayload = o.optString("developerPayload");
        // Prefers a token key, falls back to purchaseToken, and yields an empty string when
        // neither is present.
        this.token = o.optString("token", o.optString("purchaseToken"));
    }

    public String getOrderId() { return orderId; }
    public String getPackageName() { return packageName; }
    public String getSku() { return sku; }
    public long getPurchaseTime() { return purchaseTime; }
    public int getPurchaseState() { return purchaseState; }
    public String getDeveloperPayload() { return developerPayload; }
    public String getToken() { return token; }
}
