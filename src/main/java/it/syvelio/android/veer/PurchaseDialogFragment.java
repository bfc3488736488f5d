/*
 * Shows the in-app products in a dialog and runs a purchase from product choice to backend record.
 * Once the view exists, a BillingClient is set up; when it is ready, the inventory for
 * BillingHelper's SKU ids is queried and each product found becomes a row. A buy tap stores the
 * chosen SkuDetails and loads a developer payload. Only after that does the purchase flow start,
 * with the payload as JSON and the request code from the arguments. The host must forward activity
 * results through handleBillingResult. On success the dialog switches to a thanks view and posts a
 * transaction in the background, while purchaseState survives recreation through the
 * saved-instance bundle.
 */
package it.syvelio.android.veer;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.gson.Gson;

import it.syvelio.android.veer.binding.PremiumSlotsPackDialogBinding;
import it.syvelio.android.veer.controller.VeerPreference;
import it.syvelio.android.veer.util.Analytics;
import it.syvelio.android.veer.util.ApiFactory;
import it.syvelio.android.veer.util.ErrorReporting;
import it.syvelio.android.veer.util.billing.BillingClient;
import it.syvelio.android.veer.util.billing.BillingHelper;
import it.syvelio.android.veer.util.billing.BillingInventory;
import it.syvelio.android.veer.util.billing.BillingResult;
import it.syvelio.android.veer.util.billing.Purchase;
import it.syvelio.android.veer.util.billing.SkuDetails;
import it.syvelio.android.veer.widget.adapter.ProductAdapter;
import it.syvelio.backend.veer.api.model.DeveloperPayload;
import it.syvelio.backend.veer.api.model.Transaction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Purchase dialog for in-app billing.
 *
 */

public class PurchaseDialogFragment extends DialogFragment implements View.OnClickListener, BillingClient.OnPurchaseFinishedListener,
        BillingClient.OnInventoryLoadedListener, BillingHelper.PayloadCallback,
        ProductAdapter.OnBuyListener {
    // Key for storing the purchase state in a bundle.
    private static final String STATE_PUR = "s_pur";

    // product and developer payload of the pending purchase
    private PurchaseState purchaseState = new PurchaseState();

    // defer the dialog dismissal if we are not in the correct state
    private boolean dismissOnStart = false;

    // data binding
    private PremiumSlotsPackDialogBinding binding;

    // billing helper
    private BillingClient billingHelper;

    /**
     * Stores the request code under "a_iabrc", which onPayloadLoaded reads back to start the
     * purchase flow, so the fragment has to be created through this factory to have arguments.
     */
    public static PurchaseDialogFragment newInstance(int requestCode) {
        Bundle arguments = new Bundle();

        arguments.putInt("a_iabrc", requestCode);

        final PurchaseDialogFragment fragment = new PurchaseDialogFragment();

        fragment.setArguments(arguments);

        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // All three buttons route to onClick, which tells them apart by view id.
        binding = PremiumSlotsPackDialogBinding.inflate(inflater, container, false);

        binding.disclaimerButton.setOnClickListener(this);
        binding.cancelButton.setOnClickListener(this);
        binding.continueButton.setOnClickListener(this);

        return binding.getRoot();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Setup is asynchronous; the listener below continues the flow when it reports back.
        billingHelper = new BillingClient(VeerApplication.getAppContext(), BillingHelper.getPublicKey());

        billingHelper.startSetup(new BillingClient.OnSetupFinishedListener() {
            @Override
            public void onSetupFinished(BillingResult result) {
                // After a failed setup the field is nulled, so onPayloadLoaded, onPurchaseFinished
                // and handleBillingResult all see billing as unavailable; the error is a snackbar
                // and the dialog is dismissed.
                if (!result.isSuccess()) {
                    billingHelper = null;

                    showError(true, true, result);
                } else {
                    // query the inventory if the helper is still alive
                    if (billingHelper != null) {
                        // onDestroy also nulls the field, so this check covers the fragment being
                        // destroyed before setup reported back.
                        billingHelper.queryInventoryAsync(true,
                                BillingHelper.getSkuIds(), PurchaseDialogFragment.this);
                    }
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        // Completes a dismissal that showError deferred because the fragment was not resumed when
        // the error arrived.
        if (dismissOnStart) {
            dismiss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (billingHelper != null) {
            // Nulling after dispose also makes a late onPurchaseFinished return immediately.
            billingHelper.dispose();
            billingHelper = null;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            // Brings back the product and payload, so a purchase finishing after recreation can
            // still build its transaction.
            purchaseState.restoreFromBundle(savedInstanceState);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        purchaseState.saveToBundle(outState);
    }

    @Override
    public void onClick(View view) {
        // Cancel logs an analytics event before dismissing, while continue, made visible after a
        // successful purchase, only dismisses.
        switch (view.getId()) {
            case R.id.button_disclaimer:
                Intent disclaimerIntent = new Intent(Intent.ACTION_VIEW);

                disclaimerIntent.setData(Uri.parse(getString(R.string.uri_iap_disclaimer)));

                // When no app can open the disclaimer URI, the error is reported and the dialog
                // stays open.
                try {
                    startActivity(disclaimerIntent);
                } catch (ActivityNotFoundException e) {
                    ErrorReporting.PendingErrors.reportAndFlush(getContext(), "TAG_205", e);
                }

                break;
            case R.id.button_cancel:
                Analytics.sendEvent(getContext(), "configuration_ui_action",
                        "button_press", "slots_purchase_cancel");

                dismiss();

                break;
            case R.id.button_continue:
                dismiss();

                break;
        }
    }

    @Override
    public void onInventoryLoaded(BillingResult result, BillingInventory inventory) {

        if (result.isSuccess()) {
            final List<SkuDetails> productList = new ArrayList<>();
            final List<Purchase> ownedList = new ArrayList<>();

            // SKUs are visited in BillingHelper's order, so rows keep that order; SKUs without
            // details in the inventory are skipped, and ownedList stays index-aligned with
            // productList, holding getPurchase's result for each kept SKU.
            for (String sku : BillingHelper.getSkuIds()) {
                SkuDetails skuDetails = inventory.getSkuDetails(sku);

                if (skuDetails != null) {
                    productList.add(skuDetails);
                    ownedList.add(inventory.getPurchase(sku));
                }
            }

            // Whether a lifetime pass is active is computed from the same inventory and handed to
            // the adapter with the lists.
            final ProductAdapter adapter = new ProductAdapter(this, productList, ownedList, BillingHelper.
                    hasActiveLifetimePass(billingHelper, inventory, false));

            // add the views in the correct order
            for (int i = 0, len = adapter.getCount(); i < len; ++i) {
                // Row i is inserted at index i, so product rows come first in adapter order, ahead
                // of any views already in contentLayout.
                binding.contentLayout.addView(adapter.getView(i, null, binding.contentLayout), i);
            }
        } else {
            // show an error and dismiss the dialog
            showError(true, true, result);
        }

        // Runs on both branches, so the overlay is hidden even while the dialog is being dismissed
        // for an error.
        hideProgress();
    }

    @Override
    public void onBuyClicked(SkuDetails details) {
        // The overlay stays up through payload loading and the purchase flow, until
        // onPayloadUnavailable or onPurchaseFinished hides it.
        showProgress();

        // Stored before the payload is requested, because onPayloadLoaded takes the product id
        // from here.
        purchaseState.product = details;

        Analytics.sendEvent(getContext(), "configuration_ui_action",
                "button_press", "buy_" + details.getProductId());

        // Completes asynchronously in either onPayloadLoaded or onPayloadUnavailable.
        BillingHelper.loadPayload(this);
    }

    @Override
    public void onPayloadLoaded(DeveloperPayload payload) {
        // store the payload
        purchaseState.payload = payload;

        // serialize it and pass it as developer payload
        final String payloadSerialized =
                (new Gson()).toJson(payload, DeveloperPayload.class);

        // The flow starts only while the client exists; when startPurchase returns false, a
        // snackbar is shown and the dialog is dismissed.
        if (billingHelper != null && !BillingHelper.startPurchase(getActivity(), billingHelper,
                purchaseState.product.getProductId(), getArguments().getInt("a_iabrc"), this, payloadSerialized)) {
            showError(true, true, null);
        }
    }

    @Override
    public void onPayloadUnavailable() {
        hideProgress();

        // Unlike the setup and inventory errors, this uses a toast and keeps the dialog open.
        showError(false, false, null);
    }

    @Override
    public void onPurchaseFinished(BillingResult result, final Purchase purchase) {
        // the purchase flow was interrupted, e.g. the fragment was destroyed
        if (billingHelper == null) {
            return;
        }

        hideProgress();

        // Both user cancellation and failure show a toast and keep the dialog open; a success
        // result that comes with a null purchase counts as a failure.
        if (result.isUserCancelled()) {
            showError(false, false, result);
        } else if (!result.isSuccess() || purchase == null) {
            showError(false, false, result);
        } else {
            // purchased super thanks success :)
            Analytics.sendEvent(getContext(), "iap", "item_purchased", purchase.getSku());

            // Switches the dialog to its done state, where only the continue button remains and
            // the product rows are replaced by the thanks layout.
            binding.disclaimerButton.setVisibility(View.GONE);
            binding.cancelButton.setVisibility(View.GONE);
            binding.continueButton.setVisibility(View.VISIBLE);
            binding.contentLayout.removeAllViews();

            // show the thanks view
            binding.contentLayout.addView(LayoutInflater.from(getContext())
                    .inflate(R.layout.listitem_superthanks, binding.contentLayout, false));

            VeerPreference.checkPurchases(VeerApplication.getAppContext());

            // send the transaction to the backend
            (new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    // Combines the stored payload and product, set in onBuyClicked and
                    // onPayloadLoaded or restored from the bundle, with the purchase returned by
                    // the flow.
                    final Transaction transaction = BillingHelper.buildTransaction(
                            purchaseState.payload, purchaseState.product, purchase);
                    try {
                        // Any status from 200 to 299 counts as success, e.g. 201 / 100 == 2. Other
                        // statuses end quietly, an IOException is reported, and neither case
                        // retries.
                        if (ApiFactory.saveTransaction(0, transaction).getLastStatusCode() / 100 == 2) {
                            return null;
                        }
                    } catch (IOException e) {
                        ErrorReporting.PendingErrors.reportAndFlush(VeerApplication.getAppContext(), "TAG_205", e);
                    }

                    return null;
                }
            }).execute();
        }
    }

    /**
     * Pass the result of the activity to the {@link BillingClient}.
     *
     * @param requestCode the request code
     * @param resultCode  the result code
     * @param data        the intent data
     */
    public void handleBillingResult(int requestCode, int resultCode, Intent data) {
        // Results that arrive after a failed setup or after onDestroy are dropped.
        if (billingHelper != null) {
            billingHelper.handleActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The snackbar flag picks a snackbar on the activity's R.id.content view over a toast. The
     * dismiss flag closes the dialog now if it is resumed, or otherwise leaves that to onStart. A
     * null result skips the log line.
     */
    private void showError(boolean snackbar, boolean dismiss, BillingResult result) {
        if (result != null) {
            Log.e("TAG_205", result.toString());
        }

        if (snackbar) {
            final Activity activity = getActivity();

            // Without an attached activity, no message is shown in the snackbar case.
            if (activity != null) {
                Snackbar.make(activity.findViewById(R.id.content),
                        R.string.label_inappbilling_error, Snackbar.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.label_inappbilling_error,
                    Toast.LENGTH_LONG).show();
        }

        // dismiss the dialog
        if (dismiss) {
            if (isResumed()) {
                dismiss();
            } else {
                dismissOnStart = true;
            }
        }
    }

    private void showProgress() {
        binding.loadingOverlay.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        binding.loadingOverlay.setVisibility(View.GONE);
    }

    /**
     * Holds the pending purchase's product and payload, written and read as one Gson JSON string
     * under STATE_PUR.
     */
    private static class PurchaseState {
        public DeveloperPayload payload;
        public SkuDetails product;

        public void saveToBundle(Bundle bundle) {
            bundle.putString(STATE_PUR, (new Gson()).toJson(this, PurchaseState.class));
        }

        /**
         * Copies the parsed fields into this instance instead of replacing the fragment's field,
         * and relies on saveToBundle having written STATE_PUR.
         */
        public void restoreFromBundle(Bundle bundle) {
            final PurchaseState purchaseState =
                    (new Gson()).fromJson(bundle.getString(STATE_PUR), PurchaseState.class);

            payload = purchaseState.payload;
            product = purchaseState.product;
        }
    }
}
