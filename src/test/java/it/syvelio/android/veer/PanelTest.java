/*
 * Drives the contact wheel panel through Robolectric the way a user works it. Each test seeds fake
 * contacts and the stored configuration, opens the panel activity and waits for its loaders and
 * animations. It then taps contacts, action slots and buttons and checks the titles, visibilities,
 * dialogs and started intents. setUp resets the configuration to a fresh install and registers an
 * activity answering SENDTO on smsto, so SMS counts as available while the messaging app among the
 * default actions does not. Every opened controller goes into a list that tearDown takes down, and
 * the static helpers take that list so they can be reused.
 */
package it.syvelio.android.veer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import it.syvelio.android.veer.controller.VeerPreference;
import it.syvelio.android.veer.util.ColorResolver;
import it.syvelio.android.veer.widget.OverlayImageView;
import it.syvelio.android.veer.widget.RotaryView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The panel (VeerPanelActivity + RotaryView) as the user works it. */
@RunWith(RobolectricTestRunner.class)
public class PanelTest {

    /**
     * Package of the activity setUp registers for SENDTO on smsto; it makes the SMS action usable
     * in every test.
     */
    static final String SMS_APP = "com.example.sms";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controllers built by openPanel, kept so tearDown can run each through pause, stop and
     * destroy; a test that closes one early removes it from here first so it is not destroyed
     * twice.
     */
    private final List<ActivityController<VeerPanelActivity>> opened = new ArrayList<>();

    /** The stored configuration as a fresh install holds it: no contacts, the default actions. */
    static void resetConfiguration(Application app) {
        // Contacts are installed before the configuration is initialised, and the same order is
        // kept on every reset.
        TestContacts.install();
        VeerPreference.initialize(app, false);
        while (!VeerPreference.getAllContacts().isEmpty()) VeerPreference.removeContactAt(0);
        VeerPreference.resetActions(); // PhoneCall, Sms, Whatsapp, Email
        // The panel keeps its selection across openings, as the first test's final check shows, so
        // the stored position is reset to keep one test's selection out of the next.
        VeerPreference.setLastPosition(-1);
    }

    /** An installed app whose activity handles the action on the scheme (package only when action is null). */
    static ComponentName installApp(Application app, String pkg, String action, String scheme) {
        // The activity is always registered, so a query by package finds the app even with a null
        // action; only with an action is a filter added.
        ComponentName activity = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(activity);
        if (action != null) {
            IntentFilter filter = new IntentFilter(action);
            // The DEFAULT category is added because implicit intents passed to startActivity match
            // only activities whose filters declare it.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataScheme(scheme);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(activity, filter);
        }
        return activity;
    }

    /** Waits for the background work of loaders and for the main looper, within a bound. */
    static void settle(Duration animations) throws InterruptedException {
        // Twenty rounds of idling with 10 ms sleeps, about 200 ms in all, give loader threads time
        // to post their results to the main looper before the clock is advanced.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // idleFor moves the paused main looper's clock forward, so animations and delayed posts up
        // to this duration run without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(animations);
    }

    /**
     * Builds and sets up the panel with the given intent and records its controller before
     * anything can fail, so tearDown still destroys it. It then polls up to 500 times (about five
     * seconds) until the wheel's adapter holds the expected count, asserts that count and lets two
     * seconds of animations run. With 0 contacts the polling loop ends at once.
     */
    static VeerPanelActivity openPanel(Intent intent, List<ActivityController<VeerPanelActivity>> opened, int contacts)
            throws InterruptedException {
        ActivityController<VeerPanelActivity> controller =
                Robolectric.buildActivity(VeerPanelActivity.class, intent).setup();
        opened.add(controller);
        RotaryView wheel = controller.get().findViewById(R.id.veerRotary);
        for (int i = 0; i < 500 && wheel.getAdapter().getCount() < contacts; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(contacts, wheel.getAdapter().getCount());
        settle(Duration.ofSeconds(2));
        return controller.get();
    }

    @Before
    public void setUp() {
        resetConfiguration(app);
        installApp(app, SMS_APP, Intent.ACTION_SENDTO, "smsto");
    }

    @After
    public void tearDown() {
        // Every activity a test opened is taken down here, so none outlives its test.
        for (ActivityController<VeerPanelActivity> controller : opened) controller.pause().stop().destroy();
    }

    /**
     * Opens the panel with the plain launch intent, with no contact or action chosen in advance.
     */
    private VeerPanelActivity openPanel(int contacts) throws InterruptedException {
        return openPanel(new Intent(app, VeerPanelActivity.class), opened, contacts);
    }

    private static RotaryView wheel(VeerPanelActivity panel) {
        return panel.findViewById(R.id.veerRotary);
    }

    /** The slot the wheel shows for the action at this index of the stored list. */
    private static View actionSlot(VeerPanelActivity panel, int index) {
        RotaryView wheel = wheel(panel);
        for (int i = 0; i < wheel.getChildCount(); i++) {
            // Slots are matched by the child-index tag the wheel sets on them, not by child order,
            // so the lookup holds however the children are laid out; an index with no slot fails
            // the test.
            if (Integer.valueOf(index).equals(wheel.getChildAt(i).getTag(R.id.tag_child_index))) return wheel.getChildAt(i);
        }
        throw new AssertionError("no slot " + index);
    }

    /** A finger tap on the wheel, on the contact at this position. */
    private static void tapContact(VeerPanelActivity panel, int position) throws InterruptedException {
        RotaryView wheel = wheel(panel);
        View item = wheel.getItemView(position);
        // The touch lands on the centre of the item's bounds, which are in the wheel's own
        // coordinates, as dispatchTouchEvent on the wheel expects.
        float x = item.getLeft() + item.getWidth() / 2f, y = item.getTop() + item.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at the same point with no move in between, so the wheel
        // sees a tap and not a drag.
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Lets 1100 ms of animations run after the tap; in these tests that is enough for the
        // title and the colours to follow the new selection.
        settle(Duration.ofMillis(1100));
    }

    private static String text(VeerPanelActivity panel, int id) {
        return String.valueOf(((TextView) panel.findViewById(id)).getText());
    }

    /** The texts of the problem dialog the panel shows last: its header, then one line per problem. */
    private static List<String> dialogLines() {
        // Takes the newest dialog, which must be showing, then finds the first list in its window.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        ListView list = findList(dialog.getWindow().getDecorView());
        ListAdapter adapter = list.getAdapter();
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is rendered through the adapter. A row is either a bare TextView or a
            // layout whose description view holds the text, so the header row and the problem rows
            // both read.
            View row = adapter.getView(i, null, list);
            TextView text = row instanceof TextView ? (TextView) row : (TextView) row.findViewById(R.id.description);
            lines.add(text.getText().toString());
        }
        return lines;
    }

    private static ListView findList(View view) {
        // A depth-first search that returns the first ListView it meets, the view itself included,
        // or null when the tree has none.
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void wheelShowsStoredContactsAndTappedActionStartsItsIntent() throws Exception {
        // Both contacts have a phone and an email, so only whether an app is installed decides
        // which actions are dimmed.
        TestContacts.addWithPhoneAndEmail("alice", "Alice Rossi", "+39 333 111", "alice@example.com");
        TestContacts.addWithPhoneAndEmail("bob", "Bob Bianchi", "555 222", "bob@example.com");
        VeerPreference.addContact("alice");
        VeerPreference.addContact("bob");

        VeerPanelActivity panel = openPanel(2);
        RotaryView wheel = wheel(panel);
        assertEquals("Bob Bianchi", text(panel, R.id.veerTitle)); // the centre of two contacts
        assertEquals(4, VeerPreference.getActions().size());
        // Index 3 is the last of the four default actions; its slot is visible while the stored
        // list holds four.
        assertEquals(View.VISIBLE, actionSlot(panel, 3).getVisibility());

        // Tapping position 0 both selects that contact and moves the title to it, as the next two
        // checks show.
        tapContact(panel, 0);
        assertEquals(0, wheel.getSelectedItemPosition());
        assertEquals("Alice Rossi", text(panel, R.id.veerTitle));
        // The panel's gradient takes the contact's colour (GradientColorAnimator, third colour).
        int name = ColorResolver.getColorForName(panel.getResources(), "Alice Rossi");
        int[] colors = ((GradientDrawable) panel.findViewById(R.id.veerPanel).getBackground()).getColors();
        // Only red, green and blue come from the resolved colour; the alpha is set to 229.
        assertEquals(Color.argb(229, Color.red(name), Color.green(name), Color.blue(name)), colors[2]);
        // Actions this contact can't use now are dimmed: WhatsApp is not installed, SMS is.
        assertEquals(0.6f, ((OverlayImageView) actionSlot(panel, 2).findViewById(android.R.id.icon)).getOverlayAlpha(), 0.01f);
        assertEquals(0f, ((OverlayImageView) actionSlot(panel, 1).findViewById(android.R.id.icon)).getOverlayAlpha(), 0.01f);

        actionSlot(panel, 1).performClick(); // SMS
        Intent sms = shadowOf(panel).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The spaces in the stored number are dropped and the leading plus is kept in the smsto
        // data.
        assertEquals("smsto:+39333111", sms.getScheme() + ":" + sms.getData().getSchemeSpecificPart());
        // Launching an action finishes the panel.
        assertTrue(panel.isFinishing());

        // The selection is kept for the next opening of the panel.
        opened.remove(0).pause().stop().destroy();
        assertEquals("Alice Rossi", text(openPanel(2), R.id.veerTitle));
    }

    @Test
    public void contactWithSeveralNumbersGetsTargetListAndPickedOneLaunches() throws Exception {
        long id = TestContacts.add("carla", "Carla Verdi", 3);
        // Two phone rows of type 2 (mobile) and type 3 (work) in the Phone kind.
        TestContacts.addData(id, Phone.CONTENT_ITEM_TYPE, "111 000", "2", null, null);
        TestContacts.addData(id, Phone.CONTENT_ITEM_TYPE, "222 000", "3", null, null);
        VeerPreference.addContact("carla");

        VeerPanelActivity panel = openPanel(1);
        actionSlot(panel, 1).performClick(); // SMS
        // With more than one number nothing starts yet; the target list replaces the wheel after a
        // short animation.
        settle(Duration.ofMillis(400));
        assertNull(shadowOf(panel).getNextStartedActivity());
        RecyclerView targets = panel.findViewById(R.id.veerTargets);
        assertEquals(View.VISIBLE, targets.getVisibility());
        assertEquals(View.GONE, wheel(panel).getVisibility());
        // The rows follow the order in which the numbers were added: row 1 is the second number,
        // with the label for type 3 under it.
        assertEquals(2, targets.getChildCount());
        assertEquals("222 000", ((TextView) targets.getChildAt(1).findViewById(android.R.id.text1)).getText().toString());
        assertEquals("Work", ((TextView) targets.getChildAt(1).findViewById(android.R.id.text2)).getText().toString());

        targets.getChildAt(1).performClick();
        Intent sms = shadowOf(panel).getNextStartedActivity();
        // The space in the picked number is dropped in the sent data.
        assertEquals("222000", sms.getData().getSchemeSpecificPart());
        assertTrue(panel.isFinishing());
    }

    @Test
    public void unmetPreconditionOrRuleOpensItsDialog() throws Exception {
        long id = TestContacts.add("dino", "Dino Neri", 0);
        TestContacts.addData(id, Phone.CONTENT_ITEM_TYPE, "333", "2", null, null);
        VeerPreference.addContact("dino");
        // A mail app is installed so that Email fails only for the missing address, not for a
        // missing app.
        installApp(app, "com.example.mail", Intent.ACTION_SENDTO, "mailto");
        VeerPanelActivity panel = openPanel(1);

        actionSlot(panel, 2).performClick(); // WhatsApp, not installed
        List<String> lines = dialogLines();
        // A problem with the app alone gives a header without the contact's name, followed by one
        // line per problem; here there is exactly one.
        assertEquals("WhatsApp cannot be used now:", lines.get(0));
        assertEquals("This action needs WhatsApp. Install it", lines.get(1));
        assertEquals(2, lines.size());
        // The first dialog is dismissed before the next tap; the following read takes the newest
        // dialog.
        ShadowDialog.getLatestDialog().dismiss();

        actionSlot(panel, 3).performClick(); // Email, but Dino has no address
        lines = dialogLines();
        // When the contact is the cause, the header names the contact as well.
        assertEquals("Email cannot be used with Dino Neri now:", lines.get(0));
        assertEquals("Dino Neri does not have an email address in Contacts. Add one", lines.get(1));
        // A blocked action starts nothing and leaves the panel open.
        assertNull(shadowOf(panel).getNextStartedActivity());
        assertFalse(panel.isFinishing());
    }

    @Test
    public void preselectedActionRunsOnceNotAgainOnTheNextReload() throws Exception {
        // Two numbers make the preselected SMS open the target list instead of sending at once.
        long id = TestContacts.add("gino", "Gino Rosa", 0);
        TestContacts.addData(id, Phone.CONTENT_ITEM_TYPE, "1", "2", null, null);
        TestContacts.addData(id, Phone.CONTENT_ITEM_TYPE, "2", "1", null, null);
        VeerPreference.addContact("gino");
        // The intent names a contact key and an action name, so the panel runs the action when it
        // opens, without a tap.
        VeerPanelActivity panel = openPanel(VeerPanelActivity.createIntentForAction(app, "gino", "Sms"), opened, 1);
        assertEquals(View.VISIBLE, panel.findViewById(R.id.veerTargets).getVisibility()); // two numbers
        // Closing the target list leaves the panel on the wheel.
        panel.findViewById(R.id.closeView).performClick();
        settle(Duration.ofMillis(400));

        opened.get(0).pause().stop().restart().start().resume(); // back to the panel: the loader delivers again
        settle(Duration.ofMillis(400));
        // The list stays hidden after the new delivery, so the action from the intent was not run
        // a second time.
        assertEquals(View.GONE, panel.findViewById(R.id.veerTargets).getVisibility());
        assertEquals("Gino Rosa", text(panel, R.id.veerTitle));
    }

    /** Elio with one number and a dialer installed: the panel opens and Call is tapped, CALL_PHONE not granted. */
    private VeerPanelActivity tapCallWithoutPermission() throws InterruptedException {
        // A dialer answers ACTION_CALL on tel, so the only condition left unmet is the CALL_PHONE
        // permission, which is not granted at this point.
        long id = TestContacts.add("elio", "Elio Gialli", 0);
        TestContacts.addData(id, Phone.CONTENT_ITEM_TYPE, "+1 (555) 010", "2", null, null);
        VeerPreference.addContact("elio");
        installApp(app, "com.example.dialer", Intent.ACTION_CALL, "tel");
        VeerPanelActivity panel = openPanel(1);
        actionSlot(panel, 0).performClick(); // Call
        return panel;
    }

    @Test
    public void phoneCallWithoutPermissionAsksForItAndCallsAfterTheGrant() throws Exception {
        VeerPanelActivity panel = tapCallWithoutPermission();
        ShadowActivity.PermissionsRequest request = shadowOf(panel).getLastRequestedPermission();
        // The panel asks with request code 48, and the grant below is sent back with the same
        // code.
        assertEquals(48, request.requestCode);
        assertEquals(Manifest.permission.CALL_PHONE, request.requestedPermissions[0]);
        // Robolectric also records the permission request as a started activity; once that is
        // taken, nothing else has started, so no call was made before the answer.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(panel).getNextStartedActivity().getAction());
        assertNull(shadowOf(panel).getNextStartedActivity());
        assertFalse(panel.isFinishing());

        // The grant is recorded before the callback is delivered, so any permission check the
        // panel makes then sees it.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        panel.onRequestPermissionsResult(48, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = shadowOf(panel).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // Only the plus and the digits are kept in the tel data; the spaces and brackets are
        // dropped.
        assertEquals("tel:+1555010", call.getDataString());
        assertTrue(panel.isFinishing());
    }

    @Test
    public void phoneCallPermissionRefusedAsksOnceThenAgainOnTheNextTap() throws Exception {
        VeerPanelActivity panel = tapCallWithoutPermission();
        Intent ask = shadowOf(panel).getNextStartedActivity();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", ask.getAction());
        // The refusal arrives as the result of the permission screen itself, with the names and
        // results extras that screen returns.
        shadowOf(panel).receiveResult(ask, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.CALL_PHONE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_DENIED}));
        assertNull(shadowOf(panel).getNextStartedActivity()); // not asked again, nothing started
        assertFalse(panel.isFinishing());

        // A new tap asks again, so a refusal is not remembered from one tap to the next.
        actionSlot(panel, 0).performClick();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(panel).getNextStartedActivity().getAction());
    }

    @Test
    public void actionSlotsFollowTheStoredListAsItShrinksAndGrows() throws Exception {
        // No contacts are needed here: the action slots exist even when the wheel is empty.
        VeerPanelActivity panel = openPanel(0);
        VeerPreference.removeAction("Email");
        // The open panel follows the list only once saveConfiguration has stored it and the looper
        // has run.
        VeerPreference.saveConfiguration(null);
        settle(Duration.ofMillis(400));
        // The slot keeps its tag when its action is removed: it is hidden, not taken out, so
        // actionSlot still finds it.
        assertEquals(View.GONE, actionSlot(panel, 3).getVisibility());

        VeerPreference.addAction("Email");
        VeerPreference.saveConfiguration(null);
        settle(Duration.ofMillis(400));
        assertEquals(View.VISIBLE, actionSlot(panel, 3).getVisibility());
    }

    @Test
    public void restoredPanelTakesTheGrantWithoutACrash() throws Exception {
        // The system parcels the saved state when it ends the process behind the permission screen.
        tapCallWithoutPermission();
        // Writing the bundle into a parcel and reading it back puts every saved value through
        // parcelling, as when the process is ended.
        Bundle saved = new Bundle();
        opened.get(0).saveInstanceState(saved);
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(saved);
        parcel.setDataPosition(0);
        ActivityController<VeerPanelActivity> restored = Robolectric.buildActivity(VeerPanelActivity.class,
                new Intent(app, VeerPanelActivity.class)).setup(parcel.readBundle(getClass().getClassLoader()));
        opened.add(restored);
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        // The grant reaches a new panel instance that never saw the tap; the test passes as long
        // as nothing throws.
        restored.get().onRequestPermissionsResult(48, new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
    }

    @Test
    public void closeAndConfigurationButtons() throws Exception {
        long id = TestContacts.add("fede", "Fede Blu", 0);
        TestContacts.addData(id, Phone.CONTENT_ITEM_TYPE, "1", "2", null, null);
        TestContacts.addData(id, Phone.CONTENT_ITEM_TYPE, "2", "1", null, null);
        VeerPreference.addContact("fede");
        VeerPanelActivity panel = openPanel(1);

        actionSlot(panel, 1).performClick(); // SMS: two numbers, the target list shows
        settle(Duration.ofMillis(400));
        panel.findViewById(R.id.closeView).performClick(); // first closes the target list
        settle(Duration.ofMillis(400));
        assertEquals(View.GONE, panel.findViewById(R.id.veerTargets).getVisibility());
        assertEquals(View.VISIBLE, wheel(panel).getVisibility());
        assertFalse(panel.isFinishing());
        panel.findViewById(R.id.closeView).performClick(); // then the panel
        assertTrue(panel.isFinishing());
        // Closing starts no other activity.
        assertNull(shadowOf(panel).getNextStartedActivity());

        // A second panel on the same stored contact.
        VeerPanelActivity other = openPanel(1);
        other.findViewById(R.id.configurationView).performClick();
        Intent configuration = shadowOf(other).getNextStartedActivity();
        assertEquals(ConfigurationActivity.class.getName(), configuration.getComponent().getClassName());
        // The configuration screen must start in a new, cleared task; the flags must be exactly
        // these two and no others.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, configuration.getFlags());
        assertTrue(other.isFinishing());
    }

    @Test
    public void leftHandedSettingMirrorsThePanel() throws Exception {
        TestContacts.addWithPhoneAndEmail("gino", "Gino Rosa", "1", "g@example.com");
        TestContacts.addWithPhoneAndEmail("ugo", "Ugo Viola", "2", "u@example.com");
        VeerPreference.addContact("gino");
        VeerPreference.addContact("ugo");
        VeerPanelActivity right = openPanel(2);
        // Measured in the right-handed layout: the wheel's width and the right edges of the first
        // slot and of the second contact, used below to check the mirroring.
        int width = wheel(right).getWidth();
        int slotRight = actionSlot(right, 0).getRight(), ugoRight = wheel(right).getItemView(1).getRight();

        // Writing the preference makes the open panel recreate itself, so the controller holds a
        // new activity.
        setLeftHanded(true);
        try {
            // The open panel is rebuilt from activity_veerpanel_lefthanded.
            VeerPanelActivity left = opened.get(0).get();
            assertNotSame(right, left);
            RotaryView wheel = wheel(left);
            // The recreated panel loads its contacts again; up to 200 settles wait for both to
            // arrive.
            for (int i = 0; i < 200 && wheel.getAdapter().getCount() < 2; i++) settle(Duration.ZERO);
            settle(Duration.ofSeconds(1));
            // The close and configuration buttons swap sides.
            assertTrue(left.findViewById(R.id.closeView).getLeft() > left.findViewById(R.id.configurationView).getLeft());
            // The wheel turns around the bottom-left corner: slots and contacts are mirrored.
            assertEquals(width - slotRight, actionSlot(left, 0).getLeft(), 1);
            tapContact(left, 0);
            assertEquals("Gino Rosa", text(left, R.id.veerTitle));
            // Once tapped, the first contact stands where the second one stood in the right-handed
            // panel, mirrored, so the selected spot itself is mirrored.
            assertEquals(width - ugoRight, wheel.getItemView(0).getLeft(), 1);
        } finally {
            // Reset in finally so that a failed check does not leave later tests left-handed.
            setLeftHanded(false);
        }
    }

    /** The settings screen's switch: it writes the preference VeerPreference reads. */
    static void setLeftHanded(boolean on) throws Exception {
        // commit writes synchronously; idling the main looper then lets preference listeners run
        // before VeerPreference is read back.
        TestPreferences.stored().edit().putBoolean(RuntimeEnvironment.getApplication().getString(R.string.preference_key_lefthandedness), on).commit();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(on, VeerPreference.isLeftHandedEnabled());
    }
}
