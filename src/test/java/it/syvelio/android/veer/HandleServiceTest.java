/*
 * Robolectric tests for VeerService's floating handle. Each test starts the service, finds the
 * handle among the windows held by the shadow WindowManager, feeds it synthetic drags and checks
 * the window layout params, the saved snap side and height fraction, and any activity launched.
 * setUp stores an always-visible handle ("0") on the right side at a quarter of the screen height.
 * It also drains the service starts those saves caused, so each test sees only its own starts.
 * idle advances the main looper so posted work and animations finish between steps.
 */
package it.syvelio.android.veer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import it.syvelio.android.veer.controller.VeerPreference;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The overlay handle service. The display is 320x470 px (mdpi): the handle is 48 px, its
 * side gutters 24 px wide, and the edge windows span the bounds (0, 0)-(320, 470).
 */
@RunWith(RobolectricTestRunner.class)
public class HandleServiceTest {

    /** Robolectric then sizes and places windows as asked (the 0x0 edge windows in their corners). */
    private static final String REQUESTED_SIZE = "robolectric.windowManager.useRequestedSize";

    private final Application app = RuntimeEnvironment.getApplication();
    private final DisplayMetrics metrics = app.getResources().getDisplayMetrics();
    private ServiceController<VeerService> controller;

    @Before
    public void setUp() {
        // Set before any window is added; tearDown clears it so other test classes get the default
        // sizing.
        System.setProperty(REQUESTED_SIZE, "true");
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        ShadowSettings.setCanDrawOverlays(true);
        VeerPreference.initialize(app, true);
        VeerPreference.setLaunchModeHandleVisibility("0");
        VeerPreference.setHandleSnapSide(1, metrics);
        VeerPreference.setHandleFractionY(0.25F, metrics);
        VeerPreference.saveConfiguration(null);
        idle(0);
        while (shadowOf(app).getNextStartedService() != null) {
            // drop the starts the preference listener made
        }
    }

    @After
    public void tearDown() {
        System.clearProperty(REQUESTED_SIZE);
    }

    @Test
    public void dragReleasedInSideGutterSnapsThereAndSavesSideAndHeight() {
        VeerService service = startService();
        View handle = handleWindow();
        assertEquals(292, params(handle).x); // right edge: 4 - 24 + 312
        assertEquals(70, params(handle).y); // 0 - 48 + 470 * 0.25

        // The drag goes down at the right edge and is released at (10, 235): inside the left
        // gutter (x under 24) at half of the 470 px height.
        drag(handle, 300, 100, 150, 200, 10, 235);
        idle(3000);

        assertEquals(-1, VeerPreference.getHandleSnapSide(metrics));
        assertEquals(0.5F, VeerPreference.getHandleFractionY(metrics), 1e-6);
        assertEquals(-1, TestPreferences.stored().getInt("handlesnapside_portrait", 0));
        assertEquals(0.5F, TestPreferences.stored().getFloat("handlefractiony_portrait", 0F), 1e-6);
        assertEquals(-20, params(handle).x); // left edge: 4 - 24 + 0
        assertEquals(187, params(handle).y); // 0 - 48 + 470 * 0.5
        // A release that snaps the handle opens no panel.
        assertNull(shadowOf(service).getNextStartedActivity());
    }

    @Test
    public void releaseAwayFromTheEdgesOpensThePanelAnchoredOnTheHandleSide() {
        startService();
        View handle = handleWindow();

        // Released at (160, 300), away from both gutters, so the panel opens. Its start point is
        // the release point and its exit point is the right edge at the same height.
        drag(handle, 300, 100, 200, 200, 160, 300);
        idle(1000);
        Intent panel = shadowOf(app).getNextStartedActivity();
        assertEquals(VeerPanelActivity.class.getName(), panel.getComponent().getClassName());
        assertEquals(160, panel.getIntExtra("e_sx", -1));
        assertEquals(300, panel.getIntExtra("e_sy", -1));
        assertEquals(320, panel.getIntExtra("e_ex", -1)); // the right edge
        assertEquals(300, panel.getIntExtra("e_ey", -1));
        assertEquals(1, VeerPreference.getHandleSnapSide(metrics)); // nothing saved
        assertEquals(0.25F, VeerPreference.getHandleFractionY(metrics), 1e-6);

        // Snapped to the left, the panel's exit point is the left edge; a release high up is
        // clamped below the top gutter.
        drag(handle, 100, 300, 60, 300, 5, 300);
        idle(3000);
        // The release at y 3, inside the top gutter, comes back as a start Y of 24, the gutter's
        // width.
        drag(handle, 5, 300, 100, 200, 150, 3);
        idle(1000);
        panel = shadowOf(app).getNextStartedActivity();
        assertEquals(0, panel.getIntExtra("e_ex", -1));
        assertEquals(24, panel.getIntExtra("e_sy", -1));
    }

    @Test
    public void releaseInTheSameGutterSavesTheHeightOnlyAfterAVerticalMove() {
        startService();
        View handle = handleWindow();
        drag(handle, 310, 118, 300, 118, 310, 130); // 12 px: within half a handle
        idle(2000);
        assertEquals(0.25F, TestPreferences.stored().getFloat("handlefractiony_portrait", 0.25F), 1e-6);
        assertEquals(70, params(handle).y); // snapped back

        // Released at y 329 in the right gutter: 329 / 470 = 0.7, the fraction that is then saved.
        drag(handle, 310, 118, 300, 300, 310, 329.0F);
        idle(2000);
        assertEquals(0.7F, TestPreferences.stored().getFloat("handlefractiony_portrait", 0F), 1e-6);
        assertEquals(1, VeerPreference.getHandleSnapSide(metrics));
        assertEquals(281, params(handle).y); // 0 - 48 + 470 * 0.7
    }

    @Test
    public void alwaysVisibleHandleHidesWhileThePanelIsOpen() {
        startService();
        // The logo's alpha is how these tests read whether the handle is visible.
        View logo = handleWindow().findViewById(R.id.handleLogo);
        assertEquals(1F, logo.getAlpha(), 0F);

        // While the panel is shown, the always-visible handle fades to 0; when the panel is hidden
        // again, it returns to 1.
        VeerService.sendVeerPanelVisibility(app, true);
        idle(1000);
        assertEquals(0F, logo.getAlpha(), 0F);

        VeerService.sendVeerPanelVisibility(app, false);
        idle(1000);
        assertEquals(1F, logo.getAlpha(), 0F);

        // Settings switches to "4" (visible only while dragged): the running handle hides.
        VeerPreference.setLaunchModeHandleVisibility("4");
        VeerPreference.saveConfiguration(null);
        idle(1000);
        assertEquals(0F, logo.getAlpha(), 0F);
    }

    @Test
    public void unlockModeShowsTheHandleOnlyWhileItIsDragged() {
        VeerPreference.setLaunchModeHandleVisibility("4");
        startService();
        View handle = handleWindow();
        View logo = handle.findViewById(R.id.handleLogo);
        assertEquals(0F, logo.getAlpha(), 0F);

        // A down and a move without an up: the handle must show in the middle of the drag.
        long t = SystemClock.uptimeMillis();
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 310, 100, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 250, 200, 0));
        idle(1000);
        assertEquals(1F, logo.getAlpha(), 0F);

        handle.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 310, 200, 0));
        idle(1000);
        assertEquals(0F, logo.getAlpha(), 0F);
    }

    @Test
    public void hiddenModeStartsNoServiceAndAddsNoHandle() {
        // In mode "8", start() launches nothing, and a service started directly stops itself
        // without adding any window.
        VeerPreference.setLaunchModeHandleVisibility("8");
        VeerService.start(app);
        assertNull(shadowOf(app).getNextStartedService());

        VeerService service = startService();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(windows().isEmpty());
    }

    @Test
    public void foregroundNotificationOpensThePanelInTheMiddle() throws Exception {
        VeerService service = startService();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals(451, shadowOf(service).getLastForegroundNotificationId());

        // Firing the content intent opens the panel with both start and exit at the display's
        // centre, (160, 235) of 320x470.
        notification.contentIntent.send();
        Intent panel = shadowOf(app).getNextStartedActivity();
        assertEquals(VeerPanelActivity.class.getName(), panel.getComponent().getClassName());
        assertEquals(160, panel.getIntExtra("e_sx", -1));
        assertEquals(235, panel.getIntExtra("e_sy", -1));
        assertEquals(160, panel.getIntExtra("e_ex", -1));
        assertEquals(235, panel.getIntExtra("e_ey", -1));
    }

    @Test
    public void handleWaitsForTheOverlayPermissionAndLeavesWithTheService() {
        ShadowSettings.setCanDrawOverlays(false);
        startService();
        assertTrue(windows().isEmpty());

        ShadowSettings.setCanDrawOverlays(true);
        VeerService.sendPermissionChanged(app);
        idle(1000);
        // Once the permission arrives, three windows appear: the handle and the edge windows.
        assertEquals(3, windows().size());
        assertEquals(1F, handleWindow().findViewById(R.id.handleLogo).getAlpha(), 0F);

        // Destroying the service removes every window it added.
        controller.destroy();
        assertTrue(windows().isEmpty());
    }

    private VeerService startService() {
        // Runs create, then one start command with flags 0 and start id 1, then idles so that
        // posted setup runs.
        controller = Robolectric.buildService(VeerService.class).create().startCommand(0, 1);
        idle(1000);
        return controller.get();
    }

    private List<View> windows() {
        WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // All views currently added through the shadow window manager.
        return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
    }

    private View handleWindow() {
        for (View window : windows()) {
            // The handle window is the one that contains the handle logo.
            if (window.findViewById(R.id.handleLogo) != null) {
                return window;
            }
        }
        throw new AssertionError("no handle window");
    }

    private static WindowManager.LayoutParams params(View window) {
        return (WindowManager.LayoutParams) window.getLayoutParams();
    }

    /** Down at the first point, a move through the second, up at the third (screen coordinates). */
    private static void drag(View handle, float x0, float y0, float x1, float y1, float x2, float y2) {
        // Events are 20 ms apart within one gesture. The last move and the up share the release
        // point, so the release is read at (x2, y2).
        long t = SystemClock.uptimeMillis();
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x1, y1, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, x2, y2, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x2, y2, 0));
    }

    private static void idle(long millis) {
        // idleFor runs the tasks due within the span and advances the clock; idle then runs
        // anything still due at the new time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
