/*
 * Builds the surroundings the purchase flows need in one object. The constructor starts a
 * BackendServer, publishes its root URL through a system property, and sends AsyncTask work to a
 * paused executor. It also registers an unpaid BillingServiceStandIn as the answer to the billing
 * bind intent. settle and waitUntil run the queued work to its end. stop must be called afterwards
 * to clear the property and shut the server down.
 */
package it.syvelio.android.veer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.IBinder;
import android.os.Looper;

import com.android.vending.billing.BillingServiceStandIn;

import it.syvelio.backend.veer.server.BackendServer;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The outside world of the purchase jobs: the store's billing service (the stand-in, unpaid, bound as the
 * device holds it), the purchase backend the app is pointed at, and the app's background work run to its end.
 */
final class TestBilling {

    final Application app = RuntimeEnvironment.getApplication();
    final BillingServiceStandIn store = new BillingServiceStandIn(app);
    final BackendServer backend;
    /**
     * Holds AsyncTasks until settle runs them, so their order relative to main-looper messages
     * stays under the test's control.
     */
    private final PausedExecutorService asyncTasks = new PausedExecutorService();

    TestBilling() throws IOException {
        backend = new BackendServer().start();
        // The property holds the running server's root URL. stop clears it, so a later test does
        // not see the address of a server that is gone.
        System.setProperty("veer.backend.rootUrl", backend.getRootUrl());
        ShadowPausedAsyncTask.overrideExecutor(asyncTasks);
        bindStore(store);
    }

    /** The service the device answers the billing bind intent with. */
    void bindStore(IBinder service) {
        // May be called again with another binder; only binds made after that get the new service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                BillingServiceStandIn.bindIntent(), BillingServiceStandIn.COMPONENT, service);
    }

    void stop() {
        System.clearProperty("veer.backend.rootUrl");
        backend.stop();
    }

    /** Runs main-looper messages and AsyncTasks until nothing is left. */
    void settle() {
        // Each of at most 100 rounds idles the main looper and then runs the queued tasks. The
        // loop ends only when a round ran no task and left no message, because tasks can post
        // messages and messages can start tasks.
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (asyncTasks.runAll() == 0 && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
        }
        fail("background work does not settle");
    }

    /** Also waits for plain threads (the billing client's inventory query, services' workers). */
    void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Between rounds it sleeps 10 ms, so threads outside the looper and the executor get time
        // to run. It gives up and fails after 20 seconds.
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            settle();
            if (condition.getAsBoolean()) {
                return;
            }
        }
        fail("condition not reached");
    }
}
