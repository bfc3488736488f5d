/*
 * Helpers for in-app billing: a fixed list of two SKUs and their icons, an asynchronous fetch of a
 * developer payload from the backend, parsing of the payload a purchase carries, backend
 * verification of purchases, and checks on whether purchases are active. Verification runs
 * parsePayload, then normalizePayload, then the backend check. If the backend answers 404,
 * buildTransaction rebuilds the purchase from fresh SKU details and WorkerService uploads it.
 * isPurchaseActive, isSkuActive and hasActiveLifetimePass only reach the backend when verify is
 * true, and then wait for its answer through syncPurchase.
 */
package it.syvelio.android.veer.util.billing;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.google.api.client.http.HttpResponseException;
import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import it.syvelio.android.veer.R;
import it.syvelio.android.veer.VeerApplication;
import it.syvelio.android.veer.WorkerService;
import it.syvelio.android.veer.util.Analytics;
import it.syvelio.android.veer.util.ApiFactory;
import it.syvelio.android.veer.util.ErrorReporting;
import it.syvelio.backend.veer.api.model.DeveloperPayload;
import it.syvelio.backend.veer.api.model.Transaction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingHelper {
    public static List<String> getSkuIds() {
        List<String> ids = new ArrayList<>();
        ids.add("slots_pack_lvl1");
        ids.add("lifetime_pass_lvl1");
        return ids;
    }

    /**
     * Returns a drawable id only for the two SKUs listed in getSkuIds and null for anything else,
     * so callers must check for null before unboxing to int.
     */
    public static Integer getIconForSku(String skuId) {
        if ("slots_pack_lvl1".equals(skuId)) {
            return R.drawable.ic_iap_slotspack_lvl1;
        } else if ("lifetime_pass_lvl1".equals(skuId)) {
            return R.drawable.ic_iap_lifetimepass_lvl1;
        } else {
            return null;
        }
    }

    public interface PayloadCallback {
        void onPayloadLoaded(DeveloperPayload payload);
        void onPayloadUnavailable();
    }

    /**
     * Fetches the payload off the main thread. A failed fetch is reported and turned into null, so
     * each call ends in exactly one of the two callback methods, delivered on the main thread by
     * onPostExecute.
     */
    public static void loadPayload(final PayloadCallback callback) {
        new AsyncTask<Void, Void, DeveloperPayload>() {
            @Override
            protected DeveloperPayload doInBackground(Void... params) {
                try {
                    DeveloperPayload p = ApiFactory.getDeveloperPayload(1);
                    return p;
                } catch (Exception e) {
                    ErrorReporting.PendingErrors.reportAndFlush(VeerApplication.getAppContext(), "TAG_903", e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(DeveloperPayload payload) {
                if (payload != null) {
                    callback.onPayloadLoaded(payload);
                } else {
                    callback.onPayloadUnavailable();
                }
            }
        }.execute();
    }

    /**
     * Never returns null. A null or empty payload string, malformed JSON that is queued as an
     * error, or JSON that parses to null all fall back to a fresh empty DeveloperPayload.
     */
    public static DeveloperPayload parsePayload(Purchase p) {
        DeveloperPayload payload = null;
        String value = p.getDeveloperPayload();
        if (!Strings.isNullOrEmpty(value)) {
            try {
                payload = new Gson().fromJson(value, DeveloperPayload.class);
            } catch (JsonSyntaxException jsex) {
                ErrorReporting.PendingErrors.queue("TAG_903", jsex);
            }
        }
        if (payload == null) { payload = new DeveloperPayload(); }
        return payload;
    }

    /**
     * Replaces a null uuid with an empty string, so verification and buildTransaction never send a
     * null uuid.
     */
    public static void normalizePayload(DeveloperPayload payload) {
        if (payload.getUuid() == null) {
            payload.setUuid("");
        }
    }

    /**
     * True only when the backend answers with a 2xx status; a null purchase or any exception gives
     * false. A 404 with a client present also uploads the purchase as a new transaction, but still
     * returns false.
     */
    public static boolean syncPurchase(BillingClient client, Purchase p) {
        boolean success = false;
        if (p != null) {
            try {
                DeveloperPayload payload = BillingHelper.parsePayload(p);
                BillingHelper.normalizePayload(payload);
                // Integer division keeps only the status class. For example, 200 / 100 = 2 gives
                // success, while 304 / 100 = 3 does not.
                int status = ApiFactory.verifyDeveloperPayload(0, payload, p.getToken()).getLastStatusCode() / 100;
                success = (status == 2);
            } catch (Exception ex) {
                // Purchase unknown to the backend: upload it as a new transaction
                if (ex instanceof HttpResponseException && ((HttpResponseException) ex).getStatusCode() == 404 && client != null) {
                    try {
                        // Queries the inventory again for just this SKU to get its SkuDetails. The
                        // payload is passed as null so that buildTransaction parses it from the
                        // purchase.
                        BillingInventory inventory = client.queryInventory(true, Collections.singletonList(p.getSku()));
                        Transaction t = BillingHelper.buildTransaction(null, inventory.getSkuDetails(p.getSku()), p);
                        WorkerService.uploadTransaction(VeerApplication.getAppContext(), t);
                    } catch (IabException e) {
                        ErrorReporting.PendingErrors.reportAndFlush(VeerApplication.getAppContext(), "TAG_903", e);
                    }
                } else {
                    ErrorReporting.PendingErrors.reportAndFlush(VeerApplication.getAppContext(), "TAG_903", ex);
                }
            }
        }
        return success;
    }

    /**
     * A null payload is parsed from the purchase. skuDetails and purchase must not be null, since
     * every field is read from them without checks.
     */
    public static Transaction buildTransaction(DeveloperPayload payload, SkuDetails skuDetails, Purchase purchase) {
        if (payload == null) { payload = parsePayload(purchase); }
        normalizePayload(payload);
        Transaction trx = new Transaction();
        trx.setUuid(payload.getUuid());
        trx.setSku(skuDetails.getProductId());
        trx.setSkuType(skuDetails.getType());
        trx.setSkuPrice(skuDetails.getPrice());
        trx.setSkuTitle(skuDetails.getTitle());
        trx.setSkuDescription(skuDetails.getDescription());
        trx.setOrderId(purchase.getOrderId());
        trx.setPackageName(purchase.getPackageName());
        trx.setPurchaseTime(purchase.getPurchaseTime());
        trx.setPurchaseState(purchase.getPurchaseState());
        trx.setToken(purchase.getToken());
        return trx;
    }

    /**
     * Custom dimension 5 is set to "1" or "0" on every call, before the decision. A
     * NameNotFoundException leaves fdomInfo null, which means the package is absent, so the flow
     * launches and the method returns true.
     */
    public static boolean startPurchase(Activity activity, BillingClient client, String sku, int requestCode, BillingClient.OnPurchaseFinishedListener listener, String payload) {
        // The purchase flow is refused while the cc.cz.madkite.freedom package is installed
        PackageInfo fdomInfo = null;
        try { fdomInfo = activity.getPackageManager().getPackageInfo("cc.cz.madkite.freedom", 0); } catch (PackageManager.NameNotFoundException nnfex) { /* Ignore */ }
        if (fdomInfo != null) {
            Analytics.setCustomDimension5(activity, "1");
            return false;
        } else {
            Analytics.setCustomDimension5(activity, "0");
            client.launchPurchaseFlow(activity, sku, requestCode, listener, payload);
            return true;
        }
    }

    public static String getPublicKey() {
        return "YOUR_BASE64_ENCODED_PUBLIC_KEY";
    }

    /**
     * Requires purchase state 0. With verify false, that state alone counts as active; with verify
     * true, the backend must also confirm it.
     */
    public static boolean isPurchaseActive(BillingClient client, Purchase purchase, boolean verify) {
        if (purchase != null && purchase.getPurchaseState() == 0) {
            if (!verify || syncPurchase(client, purchase)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A SKU that has no purchase in the inventory gives a null purchase, which isPurchaseActive
     * treats as inactive.
     */
    public static boolean isSkuActive(BillingClient client, BillingInventory inventory, String sku, boolean verify) {
        return isPurchaseActive(client, inventory.getPurchase(sku), verify);
    }

    /**
     * Any owned SKU whose id starts with the prefix counts, for example lifetime_pass_lvl1. A null
     * owned list gives false.
     */
    public static boolean hasActiveLifetimePass(BillingClient client, BillingInventory inventory, boolean verify) {
        List<String> skuIds = inventory.getOwnedSkus();
        if (skuIds != null) {
            for (String sku : skuIds) {
                if (sku.startsWith("lifetime_pass_") && isPurchaseActive(client, inventory.getPurchase(sku), verify)) {
                    return true;
                }
            }
        }
        return false;
    }
}
