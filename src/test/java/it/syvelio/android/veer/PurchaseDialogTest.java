package it.syvelio.android.veer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.BillingServiceStandIn;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import it.syvelio.android.veer.controller.VeerPreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The purchase dialog, opened over the configuration screen as the app opens it. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseDialogTest {

    /**
     * Shared by the whole test. Its app, store and backend are the ones the activity reaches, and
     * bindStore swaps the store that later dialogs read.
     */
    private TestBilling billing;
    private ActivityController<ConfigurationActivity> controller;
    private ConfigurationActivity activity;
    private PurchaseDialogFragment dialog;

    @Before
    public void setUp() throws Exception {
        billing = new TestBilling();
        // Preferences and contacts are prepared before VeerPreference is initialised and the
        // activity is built, so both read this state rather than leftovers from another test.
        TestPreferences.reset();
        TestContacts.install();
        // Granted before creation so the configuration screen can read the installed contacts as
        // soon as it starts.
        shadowOf(billing.app).grantPermissions(Manifest.permission.READ_CONTACTS);
        VeerPreference.initialize(billing.app, false); // as RoutingActivity does before
        controller = Robolectric.buildActivity(ConfigurationActivity.class).setup();
        activity = controller.get();
        // Lets the work the activity started on creation finish before any test opens the dialog.
        billing.settle();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        billing.stop();
    }

    /**
     * Shows the dialog under the tag the other checks look up, then waits for exactly two rows,
     * one per product. The view check comes first in the condition, so rows() is never called
     * while the view is still null.
     */
    private ViewGroup openDialog() throws InterruptedException {
        dialog = PurchaseDialogFragment.newInstance(66);
        dialog.show(activity.getSupportFragmentManager(), "purchaseDialog");
        billing.waitUntil(() -> dialog.getView() != null && rows().getChildCount() == 2);
        return rows();
    }

    private ViewGroup rows() {
        return dialog.getView().findViewById(R.id.content);
    }

    /**
     * Flattens a view tree into the text of every TextView in depth-first order, each followed by
     * "|". For example, a row holding a title and a price gives "Slots pack|€1.99|". A TextView's
     * text ends the walk for that branch, and views that are neither TextView nor ViewGroup add
     * nothing.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "|";
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }

    private View button(int id) {
        return dialog.getView().findViewById(id);
    }

    /**
     * Empties the app's started-activity queue so the next poll sees only what the following step
     * starts. The loop body is empty because each poll removes one intent.
     */
    private void drainStartedActivities() {
        while (shadowOf(billing.app).getNextStartedActivity() != null) {
            // started before the step under test
        }
    }

    /** Taps Buy on row i and waits for the store's purchase screen. */
    private ShadowActivity.IntentSenderRequest buy(int row) throws InterruptedException {
        drainStartedActivities();
        rows().getChildAt(row).findViewById(R.id.button_buy).performClick();
        // The purchase goes through an intent sender on the activity, so the wait is on the
        // activity's last intent-sender request, not on the started-activity queue.
        billing.waitUntil(() -> shadowOf(activity).getLastIntentSenderRequest() != null);
        return shadowOf(activity).getLastIntentSenderRequest();
    }

    @Test
    public void buyingThePassShowsThanksSavesTheTransactionAndUnlocks() throws Exception {
        ViewGroup rows = openDialog();
        // Row order is fixed, slots pack first and lifetime pass second; on failure the message
        // shows the whole flattened row.
        assertTrue(texts(rows.getChildAt(0)), texts(rows.getChildAt(0)).startsWith("Slots pack|€1.99|"));
        assertTrue(texts(rows.getChildAt(1)), texts(rows.getChildAt(1)).startsWith("Lifetime pass|€4.99|"));

        // Row 1 is the lifetime pass, and the request code must be the 66 handed to newInstance.
        ShadowActivity.IntentSenderRequest purchaseScreen = buy(1);
        assertEquals(66, purchaseScreen.requestCode);
        // buy emptied the queue first, so this is the store's purchase intent, naming the pass as
        // its product.
        Intent shown = shadowOf(billing.app).getNextStartedActivity();
        assertEquals("com.android.vending.billing.PURCHASE", shown.getAction());
        assertEquals("lifetime_pass_lvl1", shown.getStringExtra("productId"));
        // The overlay stays up while the purchase is in the store's hands.
        assertEquals(View.VISIBLE, button(R.id.loadingOverlay).getVisibility());

        // the user pays; the store hands its result back to the configuration screen
        Intent paid = billing.store.completePurchase("token-P");
        // The result is delivered to the activity with the same code 66, and the paid intent
        // carries the purchase data parsed below.
        shadowOf(activity).callOnActivityResult(66, Activity.RESULT_OK, paid);
        // The transaction reaching the backend marks the end of the dialog's handling of the
        // result.
        billing.waitUntil(() -> !billing.backend.getTransactions().isEmpty());

        // After success the rows are replaced by a single thank-you text, and Cancel and the
        // disclaimer are hidden along with the overlay.
        assertEquals("Thank you for your purchase!|", texts(rows()));
        assertEquals(View.GONE, button(R.id.loadingOverlay).getVisibility());
        assertEquals(View.GONE, button(R.id.button_cancel).getVisibility());
        assertEquals(View.GONE, button(R.id.button_disclaimer).getVisibility());
        JsonObject transaction = billing.backend.getTransactions().get(0);
        JsonObject order = JsonParser.parseString(paid.getStringExtra("INAPP_PURCHASE_DATA")).getAsJsonObject();
        // The developer payload is a JSON string nested inside the order JSON, so it is parsed a
        // second time to reach its uuid.
        JsonObject payload = JsonParser.parseString(order.get("developerPayload").getAsString()).getAsJsonObject();
        assertEquals(payload.get("uuid"), transaction.get("uuid"));
        assertEquals("lifetime_pass_lvl1", transaction.get("sku").getAsString());
        assertEquals("€4.99", transaction.get("skuPrice").getAsString());
        assertEquals("token-P", transaction.get("token").getAsString());
        assertEquals(order.get("orderId"), transaction.get("orderId"));
        // The pass raises the contact limit to 10, up from the 5 the cancelled test still sees,
        // and unlocks actions.
        assertEquals(10, VeerPreference.getContactsMaxNumber());
        assertTrue(VeerPreference.isUnlockedActions());

        // Continue is the way out after a purchase, and it removes the fragment from the manager.
        button(R.id.button_continue).performClick();
        billing.settle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("purchaseDialog"));
    }

    @Test
    public void ownedProductsLoseTheirBuyButtonAndAnOwnedPassHidesAll() throws Exception {
        // Ownership is set before the dialog asks the store, so only the slots pack loses its Buy
        // button.
        billing.store.markOwned("slots_pack_lvl1", "", "token-1");
        ViewGroup rows = openDialog();
        assertEquals(View.GONE, rows.getChildAt(0).findViewById(R.id.button_buy).getVisibility());
        assertEquals(View.VISIBLE, rows.getChildAt(1).findViewById(R.id.button_buy).getVisibility());
        dialog.dismiss();

        BillingServiceStandIn passOnly = new BillingServiceStandIn(billing.app); // another account
        passOnly.markOwned("lifetime_pass_lvl1", "", "token-2");
        billing.bindStore(passOnly);
        rows = openDialog();
        assertEquals(View.GONE, rows.getChildAt(0).findViewById(R.id.button_buy).getVisibility());
        assertEquals(View.GONE, rows.getChildAt(1).findViewById(R.id.button_buy).getVisibility());
    }

    @Test
    public void cancelledPurchaseKeepsTheDialogOfferingAndSavesNothing() throws Exception {
        openDialog();
        buy(0);

        // A cancelled result arrives with an empty intent. The dialog shows the failure toast,
        // drops the overlay and keeps both rows buyable.
        shadowOf(activity).callOnActivityResult(66, Activity.RESULT_CANCELED, new Intent());
        billing.settle();

        assertEquals("The purchase could not be completed. Please try again later.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, button(R.id.loadingOverlay).getVisibility());
        assertEquals(2, rows().getChildCount());
        assertEquals(View.VISIBLE, rows().getChildAt(0).findViewById(R.id.button_buy).getVisibility());
        assertTrue(billing.backend.getTransactions().isEmpty());
        // The limit stays at the base of 5 contacts.
        assertEquals(5, VeerPreference.getContactsMaxNumber());
    }

    @Test
    public void withoutAPayloadFromTheBackendNoPurchaseStarts() throws Exception {
        openDialog();
        // Stopping the backend after the rows are loaded means the Buy tap cannot get its payload.
        billing.backend.stop();

        rows().getChildAt(1).findViewById(R.id.button_buy).performClick();
        // The toast only marks that the failed attempt has ended; its text is not checked here.
        billing.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(View.GONE, button(R.id.loadingOverlay).getVisibility());
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
        assertTrue(dialog.isAdded());
    }

    @Test
    public void disclaimerOpensTheTermsAndCancelCloses() throws Exception {
        openDialog();
        drainStartedActivities();

        button(R.id.button_disclaimer).performClick();
        Intent terms = shadowOf(billing.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals("https://play.google.com/about/play-terms/", terms.getDataString());

        button(R.id.button_cancel).performClick();
        billing.settle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("purchaseDialog"));
    }

    @Test
    public void withoutBillingOnTheDeviceTheDialogCloses() throws Exception {
        // A plain Binder is not a billing service, so the dialog closes itself. It is shown by
        // hand because openDialog would wait for rows that never come.
        billing.bindStore(new android.os.Binder()); // the bound service is no billing service
        dialog = PurchaseDialogFragment.newInstance(66);
        dialog.show(activity.getSupportFragmentManager(), "purchaseDialog");
        billing.settle();

        assertNull(activity.getSupportFragmentManager().findFragmentByTag("purchaseDialog"));
        assertFalse(dialog.isAdded());
    }
}
