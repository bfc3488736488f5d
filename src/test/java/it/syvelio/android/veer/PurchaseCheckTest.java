/*
 * Checks how VeerPreference.checkPurchases turns store ownership and backend records into the
 * contact and action limits and the unlock flag, both in memory and in the default shared
 * preferences. TestBilling supplies the application, a fake store, a fake backend and a settle
 * method that waits for the asynchronous work. setUp resets the preferences and initialises
 * VeerPreference before each test, and tearDown stops the billing. A purchase raises the limits
 * only once the backend holds a transaction carrying the uuid from its payload; until then the
 * free limits of 5 stay, or the stored ones while the store cannot be reached.
 */
package it.syvelio.android.veer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.support.v7.preference.PreferenceManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import it.syvelio.android.veer.controller.VeerPreference;
import it.syvelio.android.veer.util.ApiFactory;
import it.syvelio.backend.veer.api.model.Transaction;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** VeerPreference.checkPurchases turns what the store and the backend say into the limits. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseCheckTest {

    private TestBilling billing;
    private SharedPreferences stored;

    @Before
    public void setUp() throws Exception {
        billing = new TestBilling();
        TestPreferences.reset();
        VeerPreference.initialize(billing.app, false);
        // Initialising starts a check of its own; settle lets it finish before the preferences are
        // read, so each test starts from the free limits.
        billing.settle();
        stored = PreferenceManager.getDefaultSharedPreferences(billing.app);
    }

    @After
    public void tearDown() {
        billing.stop();
    }

    /** A developer payload issued by the backend, as the purchase dialog sends it to the store. */
    private String issuedPayload() throws Exception {
        // The uuid comes from the fake backend, so a transaction saved later with the same uuid
        // matches this payload.
        return "{\"uuid\":\"" + ApiFactory.getDeveloperPayload(1).getUuid() + "\"}";
    }

    /** A purchase made through the app earlier: the store owns it, the backend holds its transaction. */
    private void ownedAndKnownToTheBackend(String sku, String token) throws Exception {
        String payload = issuedPayload();
        billing.store.markOwned(sku, payload, token);
        Transaction known = new Transaction().setSku(sku).setToken(token);
        // The uuid is read back out of the payload so that the backend's record and the store's
        // purchase share it, which is what makes the purchase verified.
        known.setUuid(JsonParser.parseString(payload).getAsJsonObject().get("uuid").getAsString());
        ApiFactory.saveTransaction(1, known);
    }

    private void assertLimits(int contacts, int actions, boolean unlocked) {
        assertEquals(contacts, VeerPreference.getContactsMaxNumber());
        assertEquals(actions, VeerPreference.getActionsMaxNumber());
        assertEquals(unlocked, VeerPreference.isUnlockedActions());
        // The stored copies are checked too; their fallbacks of 5 and false equal the free values,
        // so a missing key passes only while the limits are free.
        assertEquals(contacts, stored.getInt("contactsmaxnumber", 5));
        assertEquals(unlocked, stored.getBoolean("unlockedactions", false));
    }

    @Test
    public void ownedPassVerifiedByTheBackendRaisesTheLimitsAndUnlocks() throws Exception {
        assertLimits(5, 5, false);
        ownedAndKnownToTheBackend("lifetime_pass_lvl1", "token-L");
        final List<String> heard = new ArrayList<>();
        // The listener records every configuration change, so the check below proves there was
        // exactly one, carrying the new values.
        VeerPreference.addConfigurationListener(new VeerPreference.ConfigurationListener() {
            @Override
            public void onConfigurationChanged(int contacts, int actions, boolean unlocked) {
                heard.add(contacts + "/" + actions + "/" + unlocked);
            }

            @Override
            public void onPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            }
        });

        VeerPreference.checkPurchases(billing.app);
        billing.settle();

        assertLimits(10, 10, true);
        assertFalse(VeerPreference.isFreeUser());
        assertEquals("[10/10/true]", heard.toString());
    }

    @Test
    public void unreachableStoreKeepsTheLimitsAndTheNextStartRechecksUnpaid() {
        // limits raised by an earlier check and stored
        stored.edit().putInt("contactsmaxnumber", 10).putInt("actionsmaxnumber", 10)
                .putBoolean("unlockedactions", true).commit();
        billing.settle();
        assertLimits(10, 10, true);

        billing.bindStore(new Binder()); // a service that is no billing service
        VeerPreference.checkPurchases(billing.app);
        billing.settle();
        // A check that cannot reach a billing service keeps the stored limits rather than dropping
        // to the free ones.
        assertLimits(10, 10, true);

        billing.bindStore(billing.store); // reachable again, nothing owned
        // A fresh initialise against a reachable store that owns nothing drops the limits back to
        // the free ones.
        VeerPreference.initialize(billing.app, false);
        billing.settle();
        assertLimits(5, 5, false);
        assertTrue(VeerPreference.isFreeUser());
    }

    @Test
    public void purchaseUnknownToTheBackendIsUploadedAndOnlyThenTrusted() throws Exception {
        String payload = issuedPayload();
        String orderData = billing.store.markOwned("slots_pack_lvl1", payload, "token-S");

        VeerPreference.checkPurchases(billing.app);
        billing.settle();

        assertLimits(5, 5, false);
        assertTrue(VeerPreference.isFreeUser());
        // The purchase is not trusted yet, and the backend still holds nothing.
        assertTrue(billing.backend.getTransactions().isEmpty());
        Intent upload = shadowOf(billing.app).getNextStartedService();
        // Other started services come first, so the loop skips intents until one names a
        // component; it relies on such an intent being queued.
        while (upload.getComponent() == null) { // the billing binds
            upload = shadowOf(billing.app).getNextStartedService();
        }
        assertEquals(WorkerService.class.getName(), upload.getComponent().getClassName());
        // The e_tra extra carries the transaction as UTF-8 JSON bytes: sku, price, token, the
        // store's order id and the payload's uuid.
        JsonObject transaction = JsonParser.parseString(
                new String(upload.getByteArrayExtra("e_tra"), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject order = JsonParser.parseString(orderData).getAsJsonObject();
        assertEquals("slots_pack_lvl1", transaction.get("sku").getAsString());
        assertEquals("€1.99", transaction.get("skuPrice").getAsString());
        assertEquals("token-S", transaction.get("token").getAsString());
        assertEquals(order.get("orderId").getAsString(), transaction.get("orderId").getAsString());
        assertEquals(JsonParser.parseString(payload).getAsJsonObject().get("uuid"), transaction.get("uuid"));

        // Android delivers the upload to the worker, which saves it and checks again: now verified
        Robolectric.buildService(WorkerService.class, upload).create().startCommand(0, 1);
        // The worker's save and the recheck run asynchronously, so the test waits until the
        // contact limit reaches 10.
        billing.waitUntil(() -> VeerPreference.getContactsMaxNumber() == 10);
        assertEquals(1, billing.backend.getTransactions().size());
        assertLimits(10, 10, true);
    }

    @Test
    public void storeAnnouncingPurchasesMakesTheScreenInFrontCheckAgain() throws Exception {
        ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class).setup();
        billing.settle();
        ownedAndKnownToTheBackend("slots_pack_lvl1", "token-B");

        // The store's purchases-updated broadcast, with a settings screen in front, triggers a new
        // check without any call to checkPurchases.
        billing.app.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        billing.settle();
        assertLimits(10, 10, true);
        // The screen is taken down here because this test opened it itself.
        screen.pause().stop().destroy();
    }
}
