/*
 * Robolectric tests that open ConfigurationActivity, select the contacts or actions tab and drive
 * its list with touches built here. Each test checks the rows on screen and what VeerPreference
 * wrote to SharedPreferences. The @Before seeds three test contacts and the default actions into
 * VeerPreference's static state and registers a listener that captures the preferences it writes.
 * The helpers build on each other: touch dispatches one MotionEvent and remembers the finger,
 * moveBy splits a motion into frame-sized steps, and drag and swipe are made from those. settle
 * advances the paused main looper and draws a frame, so animations and loaders make progress.
 * Checks poll through assertShows because the lists reload in the background.
 */
package it.syvelio.android.veer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import it.syvelio.android.veer.controller.VeerPreference;
import it.syvelio.android.veer.model.contact.Contact;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSettings;

/**
 * The favourite contacts list and the favourite actions list on the configuration screen, driven by
 * touches as a user makes them: a drag starts on a row's handle, a swipe on the row itself.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class FavouriteListsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by openList; closeScreen tears it down only when a test has opened one.
     */
    private ActivityController<ConfigurationActivity> controller;
    private ConfigurationActivity activity;
    /**
     * Time of the last ACTION_DOWN, reused for every later event of the same gesture so that moves
     * and the up belong to one gesture.
     */
    private long downTime;
    /**
     * Where the last dispatched event put the finger; moveBy and lift continue from here.
     */
    private float fingerX;
    private float fingerY;
    /**
     * Created on the first settle at the decor view's size and reused for every later frame's
     * draw.
     */
    private Canvas canvas;

    /** The SharedPreferences VeerPreference writes to, as its change callbacks hand them on. */
    private SharedPreferences stored;
    /**
     * Only records the preferences it is handed. storedContacts and storedActions read stored, so
     * they rely on a change having been reported after this listener was registered.
     */
    private final VeerPreference.ConfigurationListener storeWatcher = new VeerPreference.ConfigurationListener() {
        @Override
        public void onConfigurationChanged(int contactsMaxNumber, int actionsMaxNumber, boolean unlockedActions) {
        }

        @Override
        public void onPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            stored = sharedPreferences;
        }
    };

    @Before
    public void storeThreeContactsAndTheDefaultActions() {
        TestContacts.install();
        TestContacts.add("ka", "Anna", 0);
        TestContacts.add("kb", "Bruno", 0);
        TestContacts.add("kc", "Carla", 0);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        ShadowSettings.setCanDrawOverlays(true);
        // Frames come at the display's pace, as the clock moves, so work that asks for every
        // frame (a drag's scrolling at the list's edge) runs once per frame.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));

        // VeerPreference keeps its lists in static state: empty them, then store ours.
        VeerPreference.initialize(app, false);
        VeerPreference.addConfigurationListener(storeWatcher);
        // Clears whatever an earlier test left in the static lists; the following save persists
        // the empty list before our contacts go in.
        for (Contact contact : VeerPreference.getAllContacts()) {
            VeerPreference.removeContact(contact.lookupKey);
        }
        VeerPreference.saveConfiguration(null);
        // Contacts are saved first, then the actions are reset and saved separately, so every test
        // starts with ka, kb, kc and the default actions Call, SMS, WhatsApp, Email.
        store("ka", "kb", "kc");
        VeerPreference.resetActions();
        VeerPreference.saveConfiguration(null);
    }

    @After
    public void closeScreen() {
        VeerPreference.removeConfigurationListener(storeWatcher);
        // Only tests that called openList have an activity to close.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void contactsListReordersRemovesCountsSlotsOpensDetailsAndUndoes() {
        RecyclerView list = openList(0, 4);
        // Slots left after the three seeded contacts; the footer row shows this count.
        int free = VeerPreference.getContactsMaxNumber() - 3;
        assertShows(list, "Anna", "Bruno", "Carla", slots(free));

        // Anna's handle moves two rows down, below Carla, so she ends last.
        drag(list, 0, 2);
        assertShows(list, "Bruno", "Carla", "Anna", slots(free));
        assertEquals(Arrays.asList("kb", "kc", "ka"), storedContacts());
        assertEquals(app.getString(R.string.label_configuration_saved), snackbarText());

        // A right swipe on row 1 (Carla) removes her, and the footer gains one free slot.
        swipe(list, 1, +1);
        assertShows(list, "Bruno", "Anna", slots(free + 1));
        assertEquals(Arrays.asList("kb", "ka"), storedContacts());

        // Row 1 is now Anna, so the details screen gets her lookup key, ka.
        row(list, 1).performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContactDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("ka", details.getStringExtra("e_clk"));

        // Undo restores the list as it was before the swipe, keeping the order from the drag.
        undo();
        assertEquals(Arrays.asList("kb", "kc", "ka"), storedContacts());
        assertShows(list, "Bruno", "Carla", "Anna", slots(free));
    }

    @Test
    public void actionsListReordersRemovesCountsSlotsOpensDetailsAndUndoes() {
        // The four default actions plus the footer make five rows.
        RecyclerView list = openList(1, 5);
        int free = VeerPreference.getActionsMaxNumber() - 4;
        assertShows(list, "Call", "SMS", "WhatsApp", "Email", slots(free));

        // Email (row 3) is dragged two rows up and lands at index 1.
        drag(list, 3, -2);
        assertShows(list, "Call", "Email", "SMS", "WhatsApp", slots(free));
        assertEquals(Arrays.asList("PhoneCall", "Email", "Sms", "Whatsapp"), storedActions());
        assertEquals(app.getString(R.string.label_configuration_saved), snackbarText());

        // A left swipe on row 0 removes Call.
        swipe(list, 0, -1);
        assertShows(list, "Email", "SMS", "WhatsApp", slots(free + 1));
        assertEquals(Arrays.asList("Email", "Sms", "Whatsapp"), storedActions());

        row(list, 2).performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActionDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("Whatsapp", details.getStringExtra("e_aid"));

        undo();
        assertEquals(Arrays.asList("PhoneCall", "Email", "Sms", "Whatsapp"), storedActions());
        assertShows(list, "Call", "Email", "SMS", "WhatsApp", slots(free));
    }

    @Test
    public void dragsEndingWhereTheyBeganOrOnTheFooterSaveNothing() {
        RecyclerView list = openList(0, 4);
        // Carla is dragged two rows up and then to two rows below her start; a second drag takes
        // her one row down onto the footer. The order must stay the same and no save snackbar may
        // appear.
        drag(list, 2, -2, 2);
        drag(list, 2, 1);

        assertShows(list, "Anna", "Bruno", "Carla", slots(VeerPreference.getContactsMaxNumber() - 3));
        assertEquals(Arrays.asList("ka", "kb", "kc"), storedContacts());
        assertNull(snackbarText());
    }

    @Test
    public void theLastContactCannotBeSwipedAway() {
        // Only Anna remains when the screen opens.
        VeerPreference.removeContact("kb");
        VeerPreference.removeContact("kc");
        VeerPreference.saveConfiguration(null);
        RecyclerView list = openList(0, 2);

        swipe(list, 0, +1);

        assertEquals(app.getString(R.string.label_cant_delete_last_contact), snackbarText());
        assertShows(list, "Anna", slots(VeerPreference.getContactsMaxNumber() - 1));
        assertEquals(Arrays.asList("ka"), storedContacts());
    }

    @Test
    public void footerCountsFreeSlotsDownToNone() {
        int max = VeerPreference.getContactsMaxNumber();
        // Adds k3 to k(max-1), so the list holds max contacts followed by the footer.
        for (int i = 3; i < max; i++) {
            TestContacts.add("k" + i, "Person " + i, 0);
            store("k" + i);
        }
        RecyclerView list = openList(0, max + 1);
        assertEquals("No slots available", shown(list).get(max));

        // Removing the last contact frees one slot, and the footer moves up to index max - 1.
        swipe(list, max - 1, +1);
        assertEquals(max, shown(list).size());
        assertEquals("1 slot available", shown(list).get(max - 1));
    }

    // ---------------------------------------------------------------------------------------------

    private void store(String... lookupKeys) {
        // Adds every key, then saves once; that save is what reaches storeWatcher.
        for (String lookupKey : lookupKeys) {
            VeerPreference.addContact(lookupKey);
        }
        VeerPreference.saveConfiguration(null);
    }

    private List<String> storedContacts() {
        // Decodes the stored contacts JSON and keeps each contact's lookup key, in stored order.
        List<Contact> contacts = new Gson().fromJson(stored.getString(app.getString(R.string.preference_key_contactsv2list), ""),
                new TypeToken<ArrayList<Contact>>() {}.getType());
        List<String> keys = new ArrayList<>();
        for (Contact contact : contacts) {
            keys.add(contact.lookupKey);
        }
        return keys;
    }

    private List<String> storedActions() {
        // Action names as stored, for example PhoneCall or Sms, in list order.
        return new Gson().fromJson(stored.getString(app.getString(R.string.preference_key_actionamelist), ""),
                new TypeToken<ArrayList<String>>() {}.getType());
    }

    private String slots(int free) {
        // Zero uses its own string; any other count uses the plural form with the count filled in,
        // for example 1 gives the text the last test reads, "1 slot available".
        return free == 0 ? app.getString(R.string.label_slots_available_zero)
                : app.getResources().getQuantityString(R.plurals.label_slots_available, free, free);
    }

    /** Opens the configuration screen, taps the tab of the page and waits until its list shows the rows. */
    private RecyclerView openList(int page, int rows) {
        // setup() takes the activity through create, start and resume and makes it visible.
        controller = Robolectric.buildActivity(ConfigurationActivity.class).setup();
        activity = controller.get();
        ((TabLayout) activity.findViewById(R.id.tablayout)).getTabAt(page).select();
        Class<?> type = page == 0 ? ContactListFragment.class : ActionListFragment.class;
        RecyclerView list = null;
        // Polls up to 300 times, two frames each, until a fragment of the chosen type has a view
        // with at least the requested rows, and takes that view as the RecyclerView. If the bound
        // runs out, the method returns whatever it found.
        for (int i = 0; i < 300 && (list == null || list.getChildCount() < rows); i++) {
            settle(2);
            for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(fragment)) {
                    list = (RecyclerView) fragment.getView();
                }
            }
        }
        // Thirty more frames let the tab's scroll and the row animations finish before a test
        // touches any row.
        settle(30);
        return list;
    }

    /**
     * Lets the screen run: frames (drawn, as the display does, which moves scrolling pagers on),
     * animations, posted work and the loaders' background threads.
     */
    private void settle(int frames) {
        for (int i = 0; i < frames; i++) {
            // 17 ms is just over the 16 ms frame delay, so each step delivers at least one frame.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
            View screen = activity.getWindow().getDecorView();
            if (canvas == null) {
                // Sized from the decor view on first use, so the window must already be laid out
                // when settle first runs.
                canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
            }
            screen.draw(canvas);
            try {
                // A short real sleep gives background loader threads time to run, since idling the
                // looper only runs main-thread work.
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits (bounded) for the list to show these rows, as loaders reload it in the background. */
    private void assertShows(RecyclerView list, String... rows) {
        List<String> expected = Arrays.asList(rows);
        // Tries up to 300 times, one frame plus 10 ms each; the final assertEquals reports the
        // last rows seen if they never matched.
        for (int i = 0; i < 300 && !expected.equals(shown(list)); i++) {
            settle(1);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertEquals(expected, shown(list));
    }

    /** The rows the list shows in place, top to bottom: each row's first text. */
    private static List<String> shown(RecyclerView list) {
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Skips rows that are hidden, fully faded or shifted sideways, such as a row in the
            // middle of a swipe or being removed, so only settled rows count.
            if (row.getVisibility() == View.VISIBLE && row.getAlpha() > 0 && row.getTranslationX() == 0) {
                rows.add(row);
            }
        }
        // Sorted by Y because child order need not match screen order after items move.
        rows.sort((a, b) -> Float.compare(a.getY(), b.getY()));
        List<String> texts = new ArrayList<>();
        for (View row : rows) {
            texts.add(firstText(row).getText().toString());
        }
        return texts;
    }

    private static TextView firstText(View view) {
        // Depth-first search that returns the first TextView in the subtree, or null if there is
        // none.
        if (view instanceof TextView) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = firstText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View row(RecyclerView list, int position) {
        // Only positions with a bound view holder work; for a position that is not laid out, the
        // lookup returns null.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Only a down resets downTime, so every later event carries the gesture's start time.
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = now;
        }
        MotionEvent event = MotionEvent.obtain(downTime, now, action, x, y, 0);
        // The coordinates are window coordinates, because the event goes to the activity's root
        // dispatch.
        activity.dispatchTouchEvent(event);
        event.recycle();
        fingerX = x;
        fingerY = y;
    }

    /** Moves the finger by (dx, dy) in small steps, a frame apart. */
    private void moveBy(float dx, float dy) {
        float x = fingerX;
        float y = fingerY;
        // The number of steps is the longer axis divided by 6 px, rounded up. For example, dy 154
        // gives 26 steps of about 5.9 px, each followed by a frame, so the motion is slow enough
        // for the list to follow.
        int steps = (int) Math.ceil(Math.max(Math.abs(dx), Math.abs(dy)) / 6);
        for (int i = 1; i <= steps; i++) {
            touch(MotionEvent.ACTION_MOVE, x + dx * i / steps, y + dy * i / steps);
            settle(1);
        }
    }

    private void lift() {
        touch(MotionEvent.ACTION_UP, fingerX, fingerY);
        // Sixty frames let release animations, saves and the snackbar finish.
        settle(60);
    }

    /**
     * Presses the row's drag handle, drags it to each offset in turn (in rows from where it began,
     * negative: up; a little past the row, as a finger goes) and lifts.
     */
    private void drag(RecyclerView list, int position, int... offsets) {
        View row = row(list, position);
        int[] at = new int[2];
        View handle = row.findViewById(R.id.dragHandle);
        handle.getLocationInWindow(at);
        // The gesture starts at the centre of the handle.
        float startY = at[1] + handle.getHeight() / 2f;
        touch(MotionEvent.ACTION_DOWN, at[0] + handle.getWidth() / 2f, startY);
        for (int offset : offsets) {
            float y = startY + offset * row.getHeight();
            // The finger goes 10 px past the target in the direction of travel. For example, with
            // start 100, row height 72 and offset 2, the target is 244 and the finger goes to 254,
            // so dy is 154.
            moveBy(0, y + Math.signum(y - fingerY) * 10 - fingerY);
        }
        lift();
    }

    /** Swipes the row across most of the list's width, right (+1) or left (-1). */
    private void swipe(RecyclerView list, int position, int direction) {
        View row = row(list, position);
        int[] at = new int[2];
        row.getLocationInWindow(at);
        // Right swipes start 60 px in from the row's left edge, left swipes at its centre. Either
        // way the move covers 60% of the row's width, for example 216 px on a 360 px row.
        touch(MotionEvent.ACTION_DOWN, direction > 0 ? at[0] + 60 : at[0] + row.getWidth() / 2f,
                at[1] + row.getHeight() / 2f);
        moveBy(direction * row.getWidth() * 0.6f, 0);
        lift();
    }

    private String snackbarText() {
        TextView text = activity.findViewById(android.support.design.R.id.snackbar_text);
        // Returns null when no snackbar is shown; the test of drags that save nothing relies on
        // this.
        return text == null ? null : text.getText().toString();
    }

    private void undo() {
        TextView action = activity.findViewById(android.support.design.R.id.snackbar_action);
        // Checks that the snackbar's action is Undo before clicking it.
        assertEquals(app.getString(R.string.action_undo), action.getText().toString());
        action.performClick();
        settle(60);
    }
}
