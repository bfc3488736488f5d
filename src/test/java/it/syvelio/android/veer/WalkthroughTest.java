/*
 * Drives WalkthroughActivity through its pages under Robolectric, with the choreographer paused,
 * so frames and delayed messages run only through advance and idle. setUp registers the contacts
 * provider and empties VeerPreference's stored favourites and actions. Each test starts the
 * activity through start, which keeps the controller so tearDown can stop the step timers. The
 * helpers answer the permission request around a pause and resume, and dispatch touches to the
 * handle and the wheel. They also wait in bounded loops for work on real threads and read the tip
 * views to follow each step.
 */
package it.syvelio.android.veer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import it.syvelio.android.veer.controller.VeerPreference;
import it.syvelio.android.veer.model.action.ShareAction;
import it.syvelio.android.veer.model.contact.Contact;
import it.syvelio.android.veer.util.ColorResolver;
import it.syvelio.android.veer.widget.RotaryView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The walkthrough, from the contacts permission through the demo pages to the configuration screen. */
@RunWith(RobolectricTestRunner.class)
public class WalkthroughTest {

    private static final String CONTACTS = Manifest.permission.READ_CONTACTS;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by start and used by answerPermission and tearDown. It stays null in a test that never
     * starts the activity.
     */
    private ActivityController<WalkthroughActivity> controller;

    @Before
    public void setUp() {
        // Frames (springs, animators) run only as the test advances the clock, not on their own.
        ShadowChoreographer.setPaused(true);
        // At 16 ms a frame, advance(3000) runs about 187 frames of springs and animators.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        // Registered before any test inserts contacts or the activity queries them.
        TestContacts.install();
        // VeerPreference keeps its lists in static fields, which outlive a test: empty them through its API.
        VeerPreference.initialize(app, false);
        // Always removes index 0 until the list is empty, so no index can run past the shrinking
        // list.
        while (!VeerPreference.getAllContacts().isEmpty()) {
            VeerPreference.removeContactAt(0);
        }
        while (!VeerPreference.getActions().isEmpty()) {
            VeerPreference.removeActionAt(0);
        }
        // Saves the emptied lists, so each test starts with no stored favourites and no stored
        // actions.
        VeerPreference.saveConfiguration(null);
    }

    @After
    public void tearDown() {
        // Stops the walkthrough's step timers.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void firstRunAsksContactsThenDemoPagesThenOpensConfiguration() throws Exception {
        // The only contact in the provider, so it is the one the favourite pick stores.
        TestContacts.add("lk-ann", "Ann Example", 7);
        WalkthroughActivity activity = start(new Intent(app, WalkthroughActivity.class));

        // Page 0 asks for the contacts permission.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{CONTACTS}, request.requestedPermissions);
        assertTrue(content(activity) instanceof Walkthrough0Fragment);

        // Granting moves the walkthrough straight on to page 1.
        answerPermission(PackageManager.PERMISSION_GRANTED);
        assertTrue(content(activity) instanceof Walkthrough1Fragment);
        // Drops the activities started so far. Later getNextStartedActivity checks then see only
        // what happens after page 1.
        shadowOf(activity).clearNextStartedActivities();

        // None stored: the default actions are restored and stored.
        assertEquals(Arrays.asList(ShareAction.getNames()), VeerPreference.getActions());

        // No favourites: the favourite pick is started; the worker runs it.
        Intent pick = startedService(WorkerService.class);
        assertEquals(WorkerService.class.getName() + ".ACTION_FAVORITE_CONTACT_PICK", pick.getAction());
        // The service is created, but onHandleIntent is called directly on this thread, so the
        // pick is stored before the assertion below.
        Robolectric.buildIntentService(WorkerService.class, pick).create().get().onHandleIntent(pick);
        assertEquals("lk-ann", VeerPreference.getContacts().get(0).lookupKey);

        // Page 1: the spring demo moves the touch indicator from the edge, with the handle tip.
        View page1 = content(activity).getView();
        View indicator = page1.findViewById(R.id.touchIndicator);
        // Its step timer runs in real time: wait for it, bounded.
        for (int i = 0; i < 1000 && indicator.getTranslationX() > -1f; i++) {
            Thread.sleep(20);
            advance(20);
        }
        assertTrue(indicator.getTranslationX() < -1f);
        assertEquals(app.getString(R.string.label_walkthrough_panel1_step1_title), tipTitle(activity));

        // Dragging the handle away from the edge reveals the panel.
        dragHandle(page1);
        // Two seconds of frames let the reveal finish and the end tip show.
        advance(2000);
        assertEquals(View.VISIBLE, page1.findViewById(R.id.displayPanelImageView).getVisibility());
        assertEquals(app.getString(R.string.label_walkthrough_panel1_end_title), tipTitle(activity));

        // Page 2: the demo panel, with the favourite and the demo contacts (fewer than two were stored).
        RotaryView wheel = page2Wheel(activity, 3);
        assertEquals(Arrays.asList("Ann Example", "First Demo Contact", "Second Demo Contact"), names(wheel));
        // The step-one tip shows only after 3.5 s of looper time.
        advance(3500);
        assertEquals(app.getString(R.string.label_walkthrough_panel2_step1_title), tipTitle(activity));
        assertEquals("Turn the wheel to pick Ann Example or another contact.", tipText(activity));

        // Pick the contact, then tap Sms.
        tapItem(wheel, 0);
        advance(3000);
        assertEquals(0, wheel.getSelectedItemPosition());
        assertEquals(app.getString(R.string.label_walkthrough_panel2_step2_title), tipTitle(activity));
        // The panel takes the picked contact's colour.
        int annColour = ColorResolver.getColorForName(app.getResources(), "Ann Example");
        assertEquals(Color.argb(229, Color.red(annColour), Color.green(annColour), Color.blue(annColour)),
                ((GradientDrawable) wheel.getBackground()).getColors()[2]);
        ImageView display = content(activity).getView().findViewById(R.id.displayContentImageView);
        tapAction(wheel, "Sms");
        advance(3000);
        assertEquals(app.getString(R.string.label_walkthrough_panel2_end_title), tipTitle(activity));
        // The wheel has faded out completely by the end of the demo.
        assertEquals(0f, wheel.getAlpha(), 0.01f);
        // The display image is identified by the resource its bitmap was decoded from.
        assertEquals(R.drawable.display_messenger, shadowOf(((BitmapDrawable) display.getDrawable()).getBitmap()).getCreatedFromResId());
        assertNull(shadowOf(activity).getNextStartedActivity()); // a demo: no messaging app opens

        // Once the last tip has been read, the first run is over and the configuration screen opens.
        advance(6000);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConfigurationActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertFalse(VeerPreference.isFirstRun(app));
    }

    @Test
    public void contactsRationaleFirstThenDenialLeadsToAppSettingsAndBack() {
        // With a rationale due, the activity first shows its own dialog and asks the system only
        // after it is accepted.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(CONTACTS, true);
        WalkthroughActivity activity = start(new Intent(app, WalkthroughActivity.class));

        // The rationale comes before the system's request.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.dialog_message_contactspermission), message(rationale));
        click(rationale.getButton(DialogInterface.BUTTON_POSITIVE));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{CONTACTS}, request.requestedPermissions);

        // Refused: the walkthrough stays on page 0 and offers the app's settings page.
        answerPermission(PackageManager.PERMISSION_DENIED);
        assertTrue(content(activity) instanceof Walkthrough0Fragment);
        AlertDialog denied = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.dialog_message_contactspermissiondenied), message(denied));
        // Drops earlier starts, so the next started-for-result intent is the settings one.
        shadowOf(activity).clearNextStartedActivities();
        click(denied.getButton(DialogInterface.BUTTON_POSITIVE));
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals(Uri.fromParts("package", app.getPackageName(), null), settings.intent.getData());
        // The settings page is started with the permission request's code.
        assertEquals(request.requestCode, settings.requestCode);

        // Allowed there: back in the walkthrough, it moves on.
        shadowOf(app).grantPermissions(CONTACTS);
        controller.pause();
        // The walkthrough moves on although the result is RESULT_CANCELED, with the permission now
        // granted.
        shadowOf(activity).receiveResult(settings.intent, android.app.Activity.RESULT_CANCELED, null);
        controller.resume();
        idle();
        assertTrue(content(activity) instanceof Walkthrough1Fragment);
        assertNotNull(startedService(WorkerService.class));
    }

    @Test
    public void replayFromSettingsKeepsTheConfigurationAndEndsWithoutConfigurationScreen() throws Exception {
        shadowOf(app).grantPermissions(CONTACTS);
        TestContacts.add("lk-ann", "Ann Example", 1);
        TestContacts.add("lk-bob", "Bob Sample", 9);
        // Two stored favourites, one action, and first run already over. The replay must therefore
        // neither pick, nor restore the actions, nor open the configuration screen.
        VeerPreference.addContact("lk-ann");
        VeerPreference.addContact("lk-bob");
        VeerPreference.addAction("Email");
        VeerPreference.saveConfiguration(null);
        VeerPreference.setFirstRun(app, false);

        // Settings' "show the walkthrough": the permission is there, so page 1 comes at once.
        WalkthroughActivity activity = start(new Intent(app, WalkthroughActivity.class).putExtra("e_dgh", true));
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertTrue(content(activity) instanceof Walkthrough1Fragment);
        // Favourites and actions exist: no pick, no reset.
        assertNull(startedService(WorkerService.class));
        assertEquals(Collections.singletonList("Email"), VeerPreference.getActions());

        dragHandle(content(activity).getView());
        // Two items: both stored favourites and no demo contacts.
        RotaryView wheel = page2Wheel(activity, 2);
        assertEquals(Arrays.asList("Ann Example", "Bob Sample"), names(wheel));
        advance(3500);
        String pickContact = app.getString(R.string.label_walkthrough_panel2_step1_title);
        String pickAction = app.getString(R.string.label_walkthrough_panel2_step2_title);
        assertEquals(pickContact, tipTitle(activity));

        // Sms counts only once the contact is picked, and no other action ends the demo.
        tapAction(wheel, "Sms");
        advance(3000);
        assertEquals(pickContact, tipTitle(activity));
        // Picking position 1 (Bob) does not move the tip; only position 0 does.
        tapItem(wheel, 1);
        advance(3000);
        assertEquals(pickContact, tipTitle(activity));
        tapItem(wheel, 0);
        advance(3000);
        assertEquals(pickAction, tipTitle(activity));
        // With the contact picked, PhoneCall does not end the demo; only Sms does.
        tapAction(wheel, "PhoneCall");
        advance(3000);
        assertEquals(pickAction, tipTitle(activity));
        tapAction(wheel, "Sms");
        // Nine seconds cover the end tip and the finish.
        advance(9000);
        assertEquals(app.getString(R.string.label_walkthrough_panel2_end_title), tipTitle(activity));
        assertTrue(activity.isFinishing());
        // A replay finishes without starting any activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private WalkthroughActivity start(Intent intent) {
        // setup runs create, start and resume, and the idle then runs what those steps posted.
        controller = Robolectric.buildActivity(WalkthroughActivity.class, intent).setup();
        idle();
        return controller.get();
    }

    /** The system's permission dialog pauses the activity; it resumes with the answer. */
    private void answerPermission(int result) {
        WalkthroughActivity activity = controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (result == PackageManager.PERMISSION_GRANTED) {
            // Only a yes answer grants the permission, so checks after resume see the same answer
            // as the results array.
            shadowOf(app).grantPermissions(request.requestedPermissions);
        }
        // The pause before and the resume after match the system dialog covering the activity.
        controller.pause();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
        controller.resume();
        idle();
    }

    /** Drags page 1's handle from the screen edge towards the middle and lets it go. */
    private static void dragHandle(View page1) {
        // 500 ms of frames, so the views are laid out and their positions and sizes are set.
        advance(500); // laid out
        View handleArea = page1.findViewById(R.id.veerHandleTouchArea);
        int[] at = new int[2];
        handleArea.getLocationOnScreen(at);
        // The vertical middle of the handle area.
        float y = at[1] + handleArea.getHeight() / 2f;
        // For example, with an area at x 1000 that is 40 wide: down at 1035, then moves to 980 and
        // 940, and up at 940.
        touch(handleArea, MotionEvent.ACTION_DOWN, at[0] + handleArea.getWidth() - 5, y);
        touch(handleArea, MotionEvent.ACTION_MOVE, at[0] - 20, y);
        touch(handleArea, MotionEvent.ACTION_MOVE, at[0] - 60, y);
        touch(handleArea, MotionEvent.ACTION_UP, at[0] - 60, y);
        idle();
    }

    /** A dialog button hands its click on through a message. */
    private static void click(View button) {
        assertTrue(button.performClick());
        advance(100);
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private Intent startedService(Class<?> service) {
        Intent intent;
        // Takes started services from the queue until one matches, dropping the others. It returns
        // null once the queue is empty.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null && service.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    /** Waits (bounded) for page 2 and its wheel holding count contacts; the loader runs on a background thread. */
    private RotaryView page2Wheel(WalkthroughActivity activity, int count) throws InterruptedException {
        // At most 200 rounds of 10 ms real time and 100 ms looper time: about 2 s real and 20 s
        // simulated.
        for (int i = 0; i < 200; i++) {
            Fragment fragment = content(activity);
            if (fragment instanceof WalkthroughPanel2Fragment && fragment.getView() != null) {
                RotaryView wheel = fragment.getView().findViewById(R.id.displayPanelImageView);
                // Waits for the exact count, so a wheel whose contacts are still loading keeps the
                // loop going.
                if (wheel.getAdapter().getCount() == count) {
                    return wheel;
                }
            }
            Thread.sleep(10);
            advance(100);
        }
        throw new AssertionError("page 2 with " + count + " contacts not shown: " + content(activity));
    }

    private static List<String> names(RotaryView wheel) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < wheel.getAdapter().getCount(); i++) {
            names.add(((Contact) wheel.getAdapter().getItem(i)).displayName);
        }
        return names;
    }

    private static void tapItem(RotaryView wheel, int position) {
        // Taps the centre of the item, using its edges within the wheel.
        View item = wheel.getItemView(position);
        float x = (item.getLeft() + item.getRight()) / 2f;
        float y = (item.getTop() + item.getBottom()) / 2f;
        touch(wheel, MotionEvent.ACTION_DOWN, x, y);
        touch(wheel, MotionEvent.ACTION_UP, x, y);
        idle();
    }

    private static void tapAction(RotaryView wheel, String name) {
        // Action children are tagged with their index in ShareAction.getNames(), not with their
        // name. An unknown name gives -1, matches no child and ends in the AssertionError.
        int index = Arrays.asList(ShareAction.getNames()).indexOf(name);
        for (int i = 0; i < wheel.getChildCount(); i++) {
            View child = wheel.getChildAt(i);
            if (Integer.valueOf(index).equals(child.getTag(R.id.tag_child_index))) {
                assertTrue(child.performClick());
                idle();
                return;
            }
        }
        throw new AssertionError("no action " + name);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with no meta state.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // The event goes back to the pool once it has been dispatched.
        event.recycle();
    }

    private static Fragment content(WalkthroughActivity activity) {
        // The current page is whichever fragment sits in the content container.
        return activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private static String tipTitle(WalkthroughActivity activity) {
        return ((TextView) activity.findViewById(R.id.tipTitleView)).getText().toString();
    }

    private static String tipText(WalkthroughActivity activity) {
        return ((TextView) activity.findViewById(R.id.tipDescriptionView)).getText().toString();
    }

    private static void advance(long millis) {
        // Moves the paused looper's clock forward and runs the messages and frames that fall due
        // within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void idle() {
        // Runs only what is already due; the clock does not move.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
