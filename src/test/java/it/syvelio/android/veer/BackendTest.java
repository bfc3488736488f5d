/*
 * Runs the app's backend calls and WorkerService jobs against a BackendServer started per test.
 * The server's root URL reaches the app through the veer.backend.rootUrl system property. Worker
 * jobs are started as services, then run synchronously by runStartedWorker, so each test can
 * assert right after. Preferences are reset first; afterwards the property is cleared and the
 * server stopped.
 */
package it.syvelio.android.veer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.google.api.client.http.HttpResponseException;

import it.syvelio.android.veer.controller.VeerPreference;
import it.syvelio.android.veer.model.contact.Contact;
import it.syvelio.android.veer.util.ApiFactory;
import it.syvelio.backend.veer.api.model.DeveloperPayload;
import it.syvelio.backend.veer.api.model.Transaction;
import it.syvelio.backend.veer.server.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The background worker and the backend client calls, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BackendTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        TestPreferences.reset();
        // A fresh server per test, so its recorded transactions start empty.
        server = new BackendServer().start();
        System.setProperty("veer.backend.rootUrl", server.getRootUrl());
    }

    @After
    public void tearDown() {
        System.clearProperty("veer.backend.rootUrl");
        server.stop();
    }

    @Test
    public void payloadIsVerifiedOnlyOnceItsTransactionIsSaved() throws Exception {
        DeveloperPayload payload = ApiFactory.getDeveloperPayload(1);
        assertNotNull(payload.getUuid());
        // Each request returns a new uuid, so two payloads never share one.
        assertNotEquals(payload.getUuid(), ApiFactory.getDeveloperPayload(1).getUuid());

        try {
            // Verifying a payload before its transaction is saved fails with HTTP 404.
            ApiFactory.verifyDeveloperPayload(1, payload, "token-1");
            fail("an unknown payload must not verify");
        } catch (HttpResponseException notFound) {
            assertEquals(404, notFound.getStatusCode());
        }

        // Saving a transaction with the payload's uuid and a token is what lets that pair verify.
        ApiFactory.saveTransaction(1, new Transaction().setSku("slots_pack_lvl1")
                .setUuid(payload.getUuid()).setToken("token-1"));
        assertEquals("slots_pack_lvl1", server.getTransactions().get(0).get("sku").getAsString());

        // The same payload and token now verify, answered with 204.
        assertEquals(204, ApiFactory.verifyDeveloperPayload(1, payload, "token-1").getLastStatusCode());
        try {
            // The payload with a different token is still rejected with 404.
            ApiFactory.verifyDeveloperPayload(1, payload, "another-token");
            fail("a payload verifies only with its own purchase token");
        } catch (HttpResponseException notFound) {
            assertEquals(404, notFound.getStatusCode());
        }
    }

    @Test
    public void favouritePickAddsTheFourMostContacted() {
        TestContacts.install();
        // With counts 1, 40, 0, 90 and 7, the four highest in descending order give most, often,
        // some, rarely; the zero-count contact is left out.
        TestContacts.add("rarely", "Rarely Called", 1);
        TestContacts.add("often", "Often Called", 40);
        TestContacts.add("never", "Never Called", 0);
        TestContacts.add("most", "Most Called", 90);
        TestContacts.add("some", "Sometimes Called", 7);

        // Only starts the service; nothing is picked until runStartedWorker hands over the intent.
        WorkerService.startFavoritePick(app);
        runStartedWorker();

        List<String> keys = new ArrayList<>();
        for (Contact contact : VeerPreference.getContacts()) {
            keys.add(contact.lookupKey);
        }
        assertEquals(List.of("most", "often", "some", "rarely"), keys);
    }

    @Test
    public void workerUploadsTheTransaction() {
        // The transaction reaches the server only through the worker, checked through the fields
        // the server recorded.
        WorkerService.uploadTransaction(app, new Transaction().setSku("lifetime_pass_lvl1")
                .setOrderId("order-7").setUuid("uuid-7").setToken("token-7"));
        runStartedWorker();

        assertEquals(1, server.getTransactions().size());
        assertEquals("order-7", server.getTransactions().get(0).get("orderId").getAsString());
        assertEquals("token-7", server.getTransactions().get(0).get("token").getAsString());
    }

    /** Hands the intent the app started to the worker, as Android does on its worker thread. */
    private void runStartedWorker() {
        // Takes the next intent started on the application and fails unless it targets
        // WorkerService.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(WorkerService.class.getName(), intent.getComponent().getClassName());
        // onHandleIntent runs on the test thread, so the job is finished when this returns.
        Robolectric.buildService(WorkerService.class, intent).create().get().onHandleIntent(intent);
    }
}
