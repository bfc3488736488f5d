// Stand-in for the Play billing service (the store's in-app billing v3 service, which can't be had here):
// an in-process IInAppBillingService.Stub. It supports in-app products, knows the app's two products and
// answers unpaid: nothing is owned. getBuyIntent hands out the store's purchase screen as a PendingIntent
// and remembers the pending buy; no purchase ever happens by itself: only the caller's own markOwned or
// completePurchase marks an SKU owned and builds the purchase data.
// Register it for the bind intent as the device holds it: bindIntent() / COMPONENT.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class BillingServiceStandIn extends IInAppBillingService.Stub {

    public static final ComponentName COMPONENT =
            new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
    public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";

    private static final int RESULT_OK = 0;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;

    private final Context context;
    private final Map<String, JSONObject> products = new LinkedHashMap<>();
    private final Map<String, String> owned = new LinkedHashMap<>();
    private String pendingPackage;
    private String pendingSku;
    private String pendingPayload;
    private int orders;

    public BillingServiceStandIn(Context context) {
        this.context = context;
        product("slots_pack_lvl1", "€1.99", "Slots pack (Veer)", "Five more contacts and five more actions");
        product("lifetime_pass_lvl1", "€4.99", "Lifetime pass (Veer)", "Every present and future premium feature");
    }

    /** The intent BillingClient binds, as the device's store answers it. */
    public static Intent bindIntent() {
        return new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
    }

    private void product(String sku, String price, String title, String description) {
        try {
            products.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("price", price)
                    .put("title", title).put("description", description));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only in-app products at API 3 or above are accepted here; subscriptions always report
        // billing unavailable, whereas the store also supports them.
        return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle answer = new Bundle();
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (products.containsKey(sku)) {
                details.add(products.get(sku).toString());
            }
        }
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle answer = new Bundle();
        // An SKU already owned still gets a buy intent here; the store answers ITEM_ALREADY_OWNED
        // (7) instead.
        if (!products.containsKey(sku)) {
            answer.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
            return answer;
        }
        pendingPackage = packageName;
        pendingSku = sku;
        pendingPayload = developerPayload;
        Intent purchaseScreen = new Intent(ACTION_PURCHASE).setPackage("com.android.vending")
                .putExtra("packageName", packageName).putExtra("productId", sku);
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putParcelable("BUY_INTENT",
                PendingIntent.getActivity(context, 0, purchaseScreen, PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> items = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (Map.Entry<String, String> purchase : owned.entrySet()) {
            items.add(purchase.getKey());
            data.add(purchase.getValue());
            // Every signature is empty here, whereas the store returns a signature of each
            // purchase's data.
            signatures.add("");
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    /** Marks sku owned by this app with a purchase carrying developerPayload and token; returns its data. */
    public synchronized String markOwned(String sku, String developerPayload, String token) {
        return markOwned(context.getPackageName(), sku, developerPayload, token);
    }

    private String markOwned(String packageName, String sku, String developerPayload, String token) {
        try {
            String data = new JSONObject().put("orderId", "GPA.0000-" + (++orders)).put("packageName", packageName)
                    .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                    .put("developerPayload", developerPayload).put("purchaseToken", token).toString();
            owned.put(sku, data);
            return data;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The user pays on the purchase screen of the last getBuyIntent: the SKU becomes owned with that call's
     * developer payload and token, and the screen's result Intent (for onActivityResult, RESULT_OK) is returned.
     */
    public synchronized Intent completePurchase(String token) {
        if (pendingSku == null) {
            throw new IllegalStateException("no purchase screen open");
        }
        String data = markOwned(pendingPackage, pendingSku, pendingPayload, token);
        pendingSku = null;
        return new Intent().putExtra("RESPONSE_CODE", RESULT_OK).putExtra("INAPP_PURCHASE_DATA", data)
                .putExtra("INAPP_DATA_SIGNATURE", "");
    }
}
