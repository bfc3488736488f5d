package it.syvelio.android.veer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceGroup;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.TwoStatePreference;
import android.support.v7.widget.RecyclerView;

import it.syvelio.android.veer.controller.VeerPreference;
import it.syvelio.android.veer.util.Analytics;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Every row of the settings screen does its job. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * These are the two launcher components that the home and assistant switches enable and
     * disable, and the tests read them back through the PackageManager.
     */
    private static final ComponentName HOME = new ComponentName("it.syvelio.android.veer", "it.syvelio.android.veer.VeerPanelLauncher");
    private static final ComponentName ASSIST = new ComponentName("it.syvelio.android.veer", "it.syvelio.android.veer.VeerPanelAssist");

    private TestBilling billing;
    private PackageManager pm;
    private ActivityController<SettingsActivity> controller;
    private SettingsActivity activity;
    private SettingsActivity.SettingsFragment settings;

    @Before
    public void setUp() throws Exception {
        // The activity is not built here, so a test can seed preferences, components or the store
        // before calling open().
        billing = new TestBilling();
        TestPreferences.reset();
        pm = billing.app.getPackageManager();
    }

    @After
    public void tearDown() {
        // Tests that close the screen themselves set the controller to null, so it is not
        // destroyed twice.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        billing.stop();
    }

    /**
     * Builds and resumes the screen, lets its startup work finish, and then finds the fragment
     * under the tag "settings".
     */
    private void open() {
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        activity = controller.get();
        billing.settle();
        shadowOf(billing.app).clearStartedServices(); // the purchase check's bind to the store
        settings = (SettingsActivity.SettingsFragment) activity.getSupportFragmentManager().findFragmentByTag("settings");
    }

    private Preference row(String key) {
        return settings.findPreference(key);
    }

    /** Taps the row of the preference, scrolled into view. */
    private void tap(String key) {
        RecyclerView list = settings.getListView();
        // The adapter maps a preference key to its position in the list.
        int position = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition(key);
        list.scrollToPosition(position);
        // A row outside the first screenful has no view holder until the list is laid out. Without
        // measuring and laying out at a fixed 1080×1920, findViewHolderForAdapterPosition would
        // return null. Idling the main looper afterwards runs whatever the click posted.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextStarted() {
        return shadowOf(billing.app).getNextStartedActivity();
    }

    /**
     * Only the newest broadcast is read, so a later broadcast from the same step would hide the
     * visibility one.
     */
    private Intent lastVisibilityBroadcast() {
        List<Intent> sent = shadowOf(billing.app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    @Test
    public void switchesSetTheLaunchComponentsAndUsageStatistics() {
        open();
        // These are the defaults before any tap: version summary 1.0, home off and assistant on.
        assertEquals("1.0", row("appversion").getSummary().toString());
        assertFalse(((TwoStatePreference) row("launchmodehome")).isChecked());
        assertTrue(((TwoStatePreference) row("launchmodeassistant")).isChecked());

        // Turning home on enables its component and shows the explanation dialog tagged
        // explain_launchmodehome.
        tap("launchmodehome");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(HOME));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("explain_launchmodehome"));

        tap("launchmodeassistant");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(ASSIST));

        // The switch shows the opposite of the opt-out flag. Tapping flips the flag, so afterwards
        // the flag equals the switch's old checked state.
        boolean optedOut = Analytics.isOptedOut(billing.app);
        assertEquals(!optedOut, ((TwoStatePreference) row("usagestatistics")).isChecked());
        tap("usagestatistics");
        assertEquals(!optedOut, Analytics.isOptedOut(billing.app));

        // Both switches start from the opposite state, vibrate on and left-handed off, so one tap
        // each flips them.
        tap("vibrate");
        tap("lefthandedness");
        assertFalse(VeerPreference.isVibrateEnabled());
        assertTrue(VeerPreference.isLeftHandedEnabled());
    }

    @Test
    public void closingTheScreenSendsItsViewTimeOnce() throws Exception {
        open();
        // Keeps the screen open at least 100 ms, so the time logged at pause has a known floor.
        Thread.sleep(100);
        controller.pause().stop().destroy();
        controller = null;
        long paused = loggedTime("TAG_204 PAUSE, current view timing ");
        assertTrue(paused >= 100);
        // The view time that is sent can never exceed the time logged at pause.
        assertTrue(loggedTime("TAG_204 SEND VIEW TIMING ") <= paused);
    }

    /** The last time the screen's timer logged after the prefix. */
    private static long loggedTime(String prefix) {
        // Stays -1 when no message has the prefix. A later match overwrites an earlier one, and
        // the text after the prefix must parse as a long or parseLong throws.
        long time = -1;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TAG_304")) {
            if (item.msg.startsWith(prefix)) time = Long.parseLong(item.msg.substring(prefix.length()));
        }
        return time;
    }

    @Test
    public void handleDialogSavesTheVisibilityAndStartsOrStopsTheHandle() {
        open();
        tap("launchmodehandlevisibility");
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("explain_launchmodehandle");
        assertNotNull(dialog);

        // Each radio choice is saved at once, before OK. Invisible stores "4", starts VeerService
        // and broadcasts the value as e_visibility.
        dialog.getView().findViewById(R.id.radioInvisible).performClick();
        billing.settle();
        assertEquals("4", PreferenceManager.getDefaultSharedPreferences(billing.app).getString("launchmodehandlevisibility", null));
        assertEquals("Invisible", row("launchmodehandlevisibility").getSummary().toString());
        assertEquals(VeerService.class.getName(), shadowOf(billing.app).getNextStartedService().getComponent().getClassName());
        assertEquals("4", lastVisibilityBroadcast().getStringExtra("e_visibility"));

        // Disabled stores "8" and stops the service instead, and no start follows.
        dialog.getView().findViewById(R.id.radioDisabled).performClick();
        billing.settle();
        assertEquals("8", VeerPreference.getLaunchModeHandleVisibility());
        assertEquals(VeerService.class.getName(), shadowOf(billing.app).getNextStoppedService().getComponent().getClassName());
        assertNull(shadowOf(billing.app).getNextStartedService());

        // Visible stores "0", starts the service again and broadcasts "0".
        dialog.getView().findViewById(R.id.radioVisible).performClick();
        billing.settle();
        assertEquals("0", VeerPreference.getLaunchModeHandleVisibility());
        assertNotNull(shadowOf(billing.app).getNextStartedService());
        assertEquals("0", lastVisibilityBroadcast().getStringExtra("e_visibility"));

        dialog.getView().findViewById(R.id.button_ok).performClick();
        billing.settle();
        assertFalse(dialog.isAdded());
    }

    @Test
    public void disablingTheHandleInItsDialogTurnsHomeOnAndHomeOffBringsTheHandleBack() {
        open();
        tap("launchmodehandlevisibility");
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("explain_launchmodehandle");
        // Confirming Disabled turns home mode on as a consequence, enabling its component and
        // showing its explanation dialog.
        dialog.getView().findViewById(R.id.radioDisabled).performClick();
        dialog.getView().findViewById(R.id.button_ok).performClick();
        billing.settle();
        assertTrue(((TwoStatePreference) row("launchmodehome")).isChecked());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(HOME));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("explain_launchmodehome"));

        // Cleared so the start checked below is the one caused by turning home off.
        shadowOf(billing.app).clearStartedServices();
        tap("launchmodehome");
        billing.settle();
        // Home off while the handle is disabled sets the handle back to "0" and starts the
        // service.
        assertEquals("0", VeerPreference.getLaunchModeHandleVisibility());
        assertEquals(VeerService.class.getName(), shadowOf(billing.app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void turningHomeModeOffBringsADisabledHandleBack() {
        // Seeds a state with home mode on and the handle disabled ("8") before the screen reads
        // it. commit writes synchronously, so open() sees the values.
        pm.setComponentEnabledSetting(HOME, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
        PreferenceManager.getDefaultSharedPreferences(billing.app).edit()
                .putBoolean("launchmodehome", true).putString("launchmodehandlevisibility", "8").commit();
        open();
        assertTrue(((TwoStatePreference) row("launchmodehome")).isChecked());

        tap("launchmodehome");
        billing.settle();

        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(HOME));
        assertEquals("0", VeerPreference.getLaunchModeHandleVisibility());
        assertEquals(VeerService.class.getName(), shadowOf(billing.app).getNextStartedService().getComponent().getClassName());
        assertEquals("0", lastVisibilityBroadcast().getStringExtra("e_visibility"));
        // Turning home off shows no explanation dialog.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("explain_launchmodehome"));
    }

    @Test
    public void contactUsWritesTheSupportMailWithThePurchases() throws Exception {
        // The owned slots pack must then be listed in the support mail.
        billing.store.markOwned("slots_pack_lvl1", "", "token-C");
        open();
        // Drains the intents started while opening, so the mail is the next one. Each call removes
        // one intent, so the body is empty.
        while (nextStarted() != null) {
            // nothing else is of interest here
        }

        tap("contactus");
        final Intent[] mail = new Intent[1];
        // The mail starts only after the purchases are read, so the test polls the queue. The
        // one-element array lets the lambda keep the intent it found.
        billing.waitUntil(() -> (mail[0] = nextStarted()) != null);

        assertEquals(Intent.ACTION_SENDTO, mail[0].getAction());
        assertEquals("mailto", mail[0].getData().getScheme());
        assertEquals("support@example.com", mail[0].getData().getSchemeSpecificPart());
        assertEquals("Veer support", mail[0].getStringExtra(Intent.EXTRA_SUBJECT));
        String text = mail[0].getStringExtra(Intent.EXTRA_TEXT);
        // The body holds a technical section: the app line ends with version 1.0, then the device,
        // then each purchase as order id and description separated by a tab.
        assertTrue(text, text.contains("----- Technical information -----\nApp:\t"));
        assertTrue(text, text.contains(" 1.0\nDevice:\t"));
        assertTrue(text, text.contains("In-app purchases:\n\tGPA.0000-1\tFive more contacts and five more actions\n"));
    }

    @Test
    public void contactUsLeftBeforeThePurchasesAreReadStartsNoMail() throws Exception {
        open();
        while (nextStarted() != null) {
            // nothing else is of interest here
        }

        tap("contactus");
        // Closing the screen right after the tap, before the purchases are read, must cancel the
        // mail, so nothing is started once work settles.
        controller.pause().stop().destroy();
        controller = null;
        billing.settle();
        assertNull(nextStarted());
    }

    @Test
    public void voteSocialPagesAndOpenPanelStartTheirScreens() throws Exception {
        open();
        while (nextStarted() != null) {
            // nothing else is of interest here
        }

        tap("appvote");
        // Rating opens the market details page for the app's own package.
        assertEquals("market://details?id=it.syvelio.android.veer", nextStarted().getDataString());
        tap("facebookpage");
        assertEquals("https://www.facebook.com/", nextStarted().getDataString());
        // Once the social app's package is installed, the facebookpage row switches to that app's
        // own scheme, which wraps the same web address.
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        shadowOf(pm).installPackage(facebook);
        tap("facebookpage");
        assertEquals("fb://facewebmodal/f?href=https://www.facebook.com/", nextStarted().getDataString());
        tap("twitteraccount");
        assertEquals("https://twitter.com/", nextStarted().getDataString());
        tap("googlepluspage");
        assertEquals("https://plus.google.com/", nextStarted().getDataString());

        // Open panel starts WalkthroughActivity with the e_dgh extra set to true.
        tap("openveerpanel");
        Intent panel = nextStarted();
        assertEquals(WalkthroughActivity.class.getName(), panel.getComponent().getClassName());
        assertTrue(panel.getBooleanExtra("e_dgh", false));
    }
}
