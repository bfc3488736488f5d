/*
 * Wraps the bound in-app billing v3 service for one-time products. startSetup binds the service
 * and checks support; after that, queryInventory reads owned purchases page by page, and
 * optionally their SKU details, into a BillingInventory. launchPurchaseFlow and
 * handleActivityResult carry one purchase across an activity result. The service reference and the
 * setupDone and disposed flags are volatile because the binder callback, the UI thread and the
 * inventory worker thread all read them. checkSetupDone gates every service call, so the order is:
 * startSetup, wait for a successful listener result, query or buy, and dispose last.
 */
package it.syvelio.android.veer.util.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the in-app billing v3 service for in-app products ("inapp"). startSetup must report success
 * before any query or purchase; until then, and after dispose, those calls throw IllegalStateException.
 * Listeners of the asynchronous calls run on the UI thread.
 *
 * Purchase signatures are not checked on the device: no purchase is trusted from the service alone,
 * BillingHelper.syncPurchase has each one verified by the backend (token and developer payload).
 */
public class BillingClient {
    // Response codes of the service (0 = OK, 1 = user cancelled, 3 = billing unavailable) and own ones.
    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    /**
     * Own codes are negative, apart from the service codes above; BillingResult counts only 0 as
     * success, so every one of them reads as a failure.
     */
    private static final int ERROR_REMOTE_EXCEPTION = -1001;
    private static final int ERROR_BAD_RESPONSE = -1002;
    private static final int ERROR_SEND_INTENT_FAILED = -1004;
    private static final int ERROR_UNKNOWN_PURCHASE_RESPONSE = -1006;

    /**
     * Sent with every service call; setup fails unless the service reports support for this
     * version.
     */
    private static final int API_VERSION = 3;
    /**
     * The only product type this client ever passes to the service.
     */
    private static final String ITEM_TYPE_INAPP = "inapp";

    public interface OnSetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }

    public interface OnInventoryLoadedListener {
        void onInventoryLoaded(BillingResult result, BillingInventory inventory);
    }

    public interface OnPurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    private final Context context;
    /**
     * Carries inventory results from the worker thread started in queryInventoryAsync back to the
     * UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ServiceConnection serviceConnection;
    /**
     * Set by the binder callback and nulled on disconnect; checkSetupDone throws while it is null.
     */
    private volatile IInAppBillingService service;
    /**
     * Set only after isBillingSupported returns OK; dispose resets it so later calls throw.
     */
    private volatile boolean setupDone = false;
    /**
     * Once true it stays true: late connections and pending inventory posts are dropped.
     */
    private volatile boolean disposed = false;
    /**
     * Records whether bindService succeeded, so dispose only unbinds a connection that was
     * actually registered.
     */
    private boolean bound = false;

    // the purchase flow in progress
    private int purchaseRequestCode;
    /**
     * Non-null only while a purchase screen awaits its result.
     */
    private OnPurchaseFinishedListener purchaseListener;

    /**
     * base64PublicKey is the app's licence key (BillingHelper.getPublicKey()); see the class comment for
     * why it is not used to check signatures here.
     */
    public BillingClient(Context context, String base64PublicKey) {
        // Only the application context is kept, so the binding is not tied to the calling
        // activity's lifetime.
        this.context = context.getApplicationContext();
    }

    /**
     * Binds the billing service and reports whether it supports in-app products for this package.
     */
    public void startSetup(final OnSetupFinishedListener listener) {
        // Setup finishes asynchronously in this callback; each branch below reports to the
        // listener once and stops.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // A connection that arrives after dispose is ignored, and the listener is never
                // called for it.
                if (disposed) return;

                service = IInAppBillingService.Stub.asInterface(binder);
                // Generated AIDL stubs return null for a null binder; that case is reported as
                // billing unavailable.
                if (service == null) {
                    listener.onSetupFinished(new BillingResult(RESULT_BILLING_UNAVAILABLE,
                            "Billing service unavailable on device."));
                    return;
                }

                try {
                    // Any non-OK support code is passed to the listener unchanged as the result's
                    // response.
                    int response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
                    if (response != RESULT_OK) {
                        listener.onSetupFinished(new BillingResult(response, "Error checking for billing v3 support."));
                        return;
                    }
                } catch (RemoteException e) {
                    listener.onSetupFinished(new BillingResult(ERROR_REMOTE_EXCEPTION,
                            "RemoteException while setting up in-app billing."));
                    return;
                }

                // Set before the listener runs, so the listener may query or start a purchase at
                // once.
                setupDone = true;
                listener.onSetupFinished(new BillingResult(RESULT_OK, "Setup successful."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // setupDone stays true here; the null service alone makes checkSetupDone throw
                // until onServiceConnected runs again.
                service = null;
            }
        };

        // The explicit package pins the bind to the store app; newer Android releases reject
        // implicit service intents.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // When binding fails, the listener is told at once and no connection callback follows.
        bound = context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        if (!bound) {
            listener.onSetupFinished(new BillingResult(RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /**
     * Unbinds the service. The client cannot be used afterwards.
     */
    public void dispose() {
        // Set first, so a connection callback or an inventory post racing with dispose sees it and
        // does nothing.
        disposed = true;
        setupDone = false;
        // Unbinding a connection that was never registered throws, hence the bound check.
        if (bound && serviceConnection != null) {
            context.unbindService(serviceConnection);
        }
        bound = false;
        serviceConnection = null;
        service = null;
        // With the listener gone, a later handleActivityResult ignores the purchase result.
        purchaseListener = null;
    }

    /**
     * Loads the owned purchases and, with querySkuDetails, the details of the owned SKUs and of moreSkus
     * (may be null). Blocking: call it off the UI thread.
     */
    public BillingInventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
        // The service is read once, so a disconnect during the query shows up as a RemoteException
        // from the dead binder rather than a null.
        IInAppBillingService s = checkSetupDone();
        try {
            BillingInventory inventory = new BillingInventory();
            // Owned purchases load first because querySkuDetails asks for the owned SKUs' details.
            int response = queryPurchases(s, inventory);
            if (response != RESULT_OK) {
                throw new IabException(response, "Error refreshing inventory (querying owned items).");
            }
            if (querySkuDetails) {
                response = querySkuDetails(s, inventory, moreSkus);
                if (response != RESULT_OK) {
                    throw new IabException(response, "Error refreshing inventory (querying prices of items).");
                }
            }
            return inventory;
        } catch (RemoteException e) {
            // Both checked exceptions become IabException with an own code, so callers catch a
            // single type.
            throw new IabException(ERROR_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.", e);
        } catch (JSONException e) {
            throw new IabException(ERROR_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.", e);
        }
    }

    /**
     * Runs queryInventory on a background thread and reports to the listener on the UI thread, unless the
     * client has been disposed by then.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final OnInventoryLoadedListener listener) {
        // Checked on the caller's thread, so a client that is not set up fails fast instead of
        // reporting through the listener.
        checkSetupDone();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Starts as success and is replaced only when the query throws; inventory stays
                // null on every failure.
                BillingResult result = new BillingResult(RESULT_OK, "Inventory refresh successful.");
                BillingInventory inventory = null;
                try {
                    inventory = queryInventory(querySkuDetails, moreSkus);
                } catch (IabException e) {
                    // A non-OK service code or a parse error arrives as the exception's
                    // BillingResult.
                    result = e.getResult();
                } catch (IllegalStateException e) {
                    // disposed meanwhile
                    result = new BillingResult(RESULT_BILLING_UNAVAILABLE, e.getMessage());
                }

                // Effectively final copies for the posted runnable.
                final BillingResult finalResult = result;
                final BillingInventory finalInventory = inventory;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked on the UI thread at delivery, so a dispose between the query and
                        // the post suppresses the callback entirely.
                        if (!disposed) {
                            listener.onInventoryLoaded(finalResult, finalInventory);
                        }
                    }
                });
            }
        }, "BillingClient").start();
    }

    /**
     * Starts the store's purchase screen for sku; its result must be passed to handleActivityResult, which
     * reports to the listener. extraData goes to the service as the developer payload.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnPurchaseFinishedListener listener, String extraData) {
        IInAppBillingService s = checkSetupDone();
        try {
            // extraData travels as the developer payload and comes back in the purchase JSON,
            // where Purchase reads it.
            Bundle buyIntentBundle = s.getBuyIntent(API_VERSION, context.getPackageName(), sku,
                    ITEM_TYPE_INAPP, extraData);
            // A missing RESPONSE_CODE counts as OK; see getResponseCode.
            int response = getResponseCode(buyIntentBundle.get("RESPONSE_CODE"));
            if (response != RESULT_OK) {
                listener.onPurchaseFinished(new BillingResult(response, "Unable to buy item."), null);
                return;
            }

            // The request code and listener are stored before the screen starts, so its result can
            // be matched in handleActivityResult.
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            purchaseRequestCode = requestCode;
            purchaseListener = listener;
            // The empty fill-in intent and zero flags change nothing; the outcome arrives in the
            // activity's onActivityResult.
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            // Cleared so a stray activity result cannot report a second time after this failure.
            purchaseListener = null;
            listener.onPurchaseFinished(new BillingResult(ERROR_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            purchaseListener = null;
            listener.onPurchaseFinished(new BillingResult(ERROR_REMOTE_EXCEPTION,
                    "Remote exception while starting purchase flow."), null);
        }
    }

    /**
     * Takes the result of the purchase screen started by launchPurchaseFlow; other request codes are
     * ignored.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // purchaseRequestCode keeps its value after a flow ends, so the null listener check is
        // what stops a repeated or late result from reporting.
        if (requestCode != purchaseRequestCode || purchaseListener == null) {
            return;
        }
        // Taken and cleared before any callback, so the flow reports once even if the listener
        // starts another purchase.
        OnPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;

        if (data == null) {
            listener.onPurchaseFinished(new BillingResult(ERROR_BAD_RESPONSE, "Null data in purchase result."), null);
            return;
        }

        // Absent extras or an absent code count as OK, so resultCode alone then decides the branch
        // below.
        int response = getResponseCode(data.getExtras() != null ? data.getExtras().get("RESPONSE_CODE") : null);
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");

        // Worked cases: RESULT_OK with code 0 parses the purchase; RESULT_OK with a nonzero code
        // reports that code; RESULT_CANCELED reports 1 whatever the code; any other resultCode
        // reports -1006.
        if (resultCode == Activity.RESULT_OK && response == RESULT_OK) {
            if (purchaseData == null) {
                listener.onPurchaseFinished(new BillingResult(ERROR_BAD_RESPONSE,
                        "Purchase result without purchase data."), null);
                return;
            }
            Purchase purchase;
            try {
                purchase = new Purchase(purchaseData);
            } catch (JSONException e) {
                listener.onPurchaseFinished(new BillingResult(ERROR_BAD_RESPONSE, "Failed to parse purchase data."), null);
                return;
            }
            listener.onPurchaseFinished(new BillingResult(RESULT_OK, "Success"), purchase);
        } else if (resultCode == Activity.RESULT_OK) {
            listener.onPurchaseFinished(new BillingResult(response, "Problem purchasing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onPurchaseFinished(new BillingResult(RESULT_USER_CANCELED, "User canceled."), null);
        } else {
            listener.onPurchaseFinished(new BillingResult(ERROR_UNKNOWN_PURCHASE_RESPONSE,
                    "Unknown purchase response."), null);
        }
    }

    /**
     * Returns the same reference that passed the null check, so callers never see a null swapped
     * in afterwards.
     */
    private IInAppBillingService checkSetupDone() {
        IInAppBillingService s = service;
        if (!setupDone || s == null) {
            throw new IllegalStateException("Billing not set up.");
        }
        return s;
    }

    /** A missing code means OK; the service sends it as an int or a long. */
    private static int getResponseCode(Object code) {
        // Example: a Bundle value of 0 or 0L gives 0, a missing key gives 0, and a String value
        // gives ERROR_BAD_RESPONSE.
        if (code == null) {
            return RESULT_OK;
        } else if (code instanceof Number) {
            return ((Number) code).intValue();
        }
        return ERROR_BAD_RESPONSE;
    }

    /**
     * Pages through owned purchases: each page's continuation token goes into the next request,
     * and the loop ends on a null or empty token. A non-OK page code is returned at once, and
     * queryInventory then throws.
     */
    private int queryPurchases(IInAppBillingService s, BillingInventory inventory) throws RemoteException, JSONException {
        String continuationToken = null;
        do {
            Bundle ownedItems = s.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP,
                    continuationToken);
            int response = getResponseCode(ownedItems.get("RESPONSE_CODE"));
            if (response != RESULT_OK) {
                return response;
            }
            // A page missing any of the three lists counts as malformed and ends the query.
            if (!ownedItems.containsKey("INAPP_PURCHASE_ITEM_LIST")
                    || !ownedItems.containsKey("INAPP_PURCHASE_DATA_LIST")
                    || !ownedItems.containsKey("INAPP_DATA_SIGNATURE_LIST")) {
                return ERROR_BAD_RESPONSE;
            }

            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            for (String purchaseData : purchaseDataList) {
                // A repeated SKU replaces the earlier purchase in the inventory map.
                inventory.addPurchase(new Purchase(purchaseData));
            }

            continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
        } while (!TextUtils.isEmpty(continuationToken));
        return RESULT_OK;
    }

    private int querySkuDetails(IInAppBillingService s, BillingInventory inventory, List<String> moreSkus) throws RemoteException, JSONException {
        // Owned SKUs come first, then moreSkus in order without duplicates; for example, owned [a]
        // plus moreSkus [b, a] requests [a, b].
        ArrayList<String> skuList = new ArrayList<>(inventory.getOwnedSkus());
        if (moreSkus != null) {
            for (String sku : moreSkus) {
                if (!skuList.contains(sku)) {
                    skuList.add(sku);
                }
            }
        }
        // With nothing to request, this is success with no details, and the service is not called.
        if (skuList.isEmpty()) {
            return RESULT_OK;
        }

        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
        Bundle skuDetails = s.getSkuDetails(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, querySkus);

        // Without DETAILS_LIST the response code explains why; an OK code with no list still
        // counts as a bad response.
        if (!skuDetails.containsKey("DETAILS_LIST")) {
            int response = getResponseCode(skuDetails.get("RESPONSE_CODE"));
            return response != RESULT_OK ? response : ERROR_BAD_RESPONSE;
        }

        // The details come unsigned.
        for (String json : skuDetails.getStringArrayList("DETAILS_LIST")) {
            // Each entry is stored under its getProductId, so a later entry with the same id
            // replaces an earlier one.
            inventory.addSkuDetails(new SkuDetails(null, json));
        }
        return RESULT_OK;
    }
}
