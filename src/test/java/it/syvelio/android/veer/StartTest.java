/*
 * Checks the start-up install checks and the launcher's routing under Robolectric. The first test
 * only reads what TestVeerApplication kept when VeerApplication.onCreate refused this build. The
 * next two call StartupChecks directly, changing the installer name and the debuggable flag
 * between calls and watching the result follow. The last starts RoutingActivity twice, once before
 * and once after the first-run preference is cleared.
 */
package it.syvelio.android.veer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import it.syvelio.android.veer.controller.VeerPreference;
import it.syvelio.android.veer.util.StartupChecks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The install checks at start and the launcher's routing. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * The tests change this application's package manager and ApplicationInfo in place, and
     * StartupChecks is asked about the same object.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void startRefusesThisUnsignedBuild() {
        // VeerApplication.onCreate ran as on a device: the first check (the maker's signature) refused.
        assertNotNull(TestVeerApplication.refusal);
        assertEquals("a", TestVeerApplication.refusal.getMessage());
        System.out.println("VeerApplication refused this build: " + TestVeerApplication.refusal);
        // The refusal at start leaves a failure that StartupChecks still reports afterwards.
        assertTrue(StartupChecks.hasFailure(app));
    }

    @Test
    public void installMustComeFromThePlayStore() {
        // With no installer name set, the install is not valid. Another installer is refused as
        // well, and it passes only once the store's package name is the installer.
        assertFalse(StartupChecks.isInstallValid(app));
        PackageManager pm = app.getPackageManager();
        pm.setInstallerPackageName(app.getPackageName(), "com.example.sideloader");
        assertFalse(StartupChecks.isInstallValid(app));
        pm.setInstallerPackageName(app.getPackageName(), "com.android.vending");
        assertTrue(StartupChecks.isInstallValid(app));
    }

    @Test
    public void debuggableBuildIsRefused() {
        // The flag is set on the live ApplicationInfo and cleared again. Turning this one bit on
        // and off is enough to turn the environment result from false to true.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertFalse(StartupChecks.isEnvironmentValid(app));
        app.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        assertTrue(StartupChecks.isEnvironmentValid(app));
    }

    @Test
    public void launcherOpensWalkthroughOnFirstRunThenConfiguration() {
        // Nothing has cleared the first-run flag yet, so the launcher's first started activity is
        // the walkthrough.
        Intent first = shadowOf(Robolectric.setupActivity(RoutingActivity.class)).getNextStartedActivity();
        assertEquals(WalkthroughActivity.class.getName(), first.getComponent().getClassName());

        // Once first run is marked over, a fresh RoutingActivity starts the configuration screen
        // instead. It also finishes itself, so it is not left on the back stack.
        VeerPreference.setFirstRun(app, false);
        RoutingActivity later = Robolectric.setupActivity(RoutingActivity.class);
        assertEquals(ConfigurationActivity.class.getName(),
                shadowOf(later).getNextStartedActivity().getComponent().getClassName());
        assertTrue(later.isFinishing());
    }
}
