/*
 * Drives the configuration screen under Robolectric: each test opens ConfigurationActivity over
 * the contacts TestContacts supplies, taps the floating button or a tab, and checks which picker
 * or dialog appears and what reaches VeerPreference's stored contact and action lists.
 * VeerPreference keeps its lists and purchase state in static fields, so setUp empties the
 * contacts and restores the default actions before every test, and the paying-user test restores
 * the free state in its finally block. Loaders, fragment transactions and dialogs finish on posted
 * main-looper work, so the helpers run that looper (idle) or poll it until a condition holds
 * (awaitNames, checkPurchases) before anything is asserted. checkPurchases binds the store's
 * billing service and waits until VeerPreference has settled on free or paying, because the
 * contact and action limits depend on that answer.
 */
package it.syvelio.android.veer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static it.syvelio.android.veer.StoredConfiguration.idleUntil;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.BillingServiceStandIn;
import com.google.gson.JsonObject;

import it.syvelio.android.veer.controller.VeerPreference;
import it.syvelio.android.veer.model.action.ShareAction;
import it.syvelio.android.veer.model.contact.Contact;
import it.syvelio.android.veer.widget.adapter.ContactsCursorAdapter;
import it.syvelio.backend.veer.server.BackendServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

/** The configuration screen (tabs, FAB pickers, limits, overlay permission, settings menu). */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {

    /**
     * Source of string resources, the content resolver and the shadow used to grant permissions
     * and bind the billing service.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestContacts.install();
        // The contact picker queries ContactsContract, so read access is granted before any screen
        // is opened.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // As RoutingActivity does before it opens this screen; then the stored lists start empty
        // (VeerPreference keeps them in static state) with the default actions.
        VeerPreference.initialize(app, false);
        // The contacts are removed one by one by lookup key until none is stored, so each test's
        // favourites are only the ones it adds.
        for (Contact contact : VeerPreference.getAllContacts()) {
            VeerPreference.removeContact(contact.lookupKey);
        }
        // After the reset the favourite actions are the four defaults (PhoneCall, Sms, Whatsapp,
        // Email), which fabOnActionsTabPicksAnAction counts on.
        VeerPreference.resetActions();
    }

    @Test
    public void fabOnContactsTabPicksAContactBySearch() throws Exception {
        // Neither contact is a favourite, so the picker must offer both of them in name order.
        TestContacts.addWithPhoneAndEmail("k1", "Anna", "+391", "anna@example.com");
        TestContacts.addWithPhoneAndEmail("k2", "Bruno", "+392", "bruno@example.com");
        ConfigurationActivity activity = open();

        TabLayout tabs = activity.findViewById(R.id.tablayout);
        // Tab 0 lists favourite contacts and tab 1 favourite actions; the floating button acts on
        // whichever tab is current.
        assertEquals(2, tabs.getTabCount());
        assertEquals(app.getString(R.string.label_favorite_contacts), tabs.getTabAt(0).getText());
        assertEquals(app.getString(R.string.label_favorite_actions), tabs.getTabAt(1).getText());

        // With tab 0 current the button opens the contact picker, which is looked up by its
        // fragment tag.
        activity.findViewById(R.id.fab).performClick();
        idle();
        DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("pick_contact");
        ListView list = picker.getView().findViewById(R.id.listView);
        // awaitNames polls until the adapter has exactly 2 rows, because the picker's cursor
        // arrives from a loader after the dialog shows.
        assertEquals(List.of("Anna", "Bruno"), awaitNames(list, 2));

        ((SearchView) picker.getView().findViewById(R.id.searchView)).setQuery("run", false);
        // The query "run" appears only in "Bruno", so the filtered cursor shrinks to one row.
        assertEquals(List.of("Bruno"), awaitNames(list, 1));

        CursorAdapter adapter = (CursorAdapter) list.getAdapter();
        // The item id comes from the cursor adapter, as a real tap would pass it, so the click
        // reaches the picked contact's row.
        list.performItemClick(adapter.getView(0, null, list), 0, adapter.getItemId(0));
        idle();
        // The picked contact is stored by its lookup key and the picker dismisses itself.
        assertEquals(List.of("k2"), lookupKeys(VeerPreference.getContacts()));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("pick_contact"));
    }

    @Test
    public void adapterLetsGoOfItsCursorOnSwapToNone() {
        TestContacts.add("k1", "Anna", 0);
        // Uses the adapter's own projection and sort order, matching what the picker's loader
        // feeds it.
        Cursor cursor = app.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                ContactsCursorAdapter.PROJECTION, null, null, "sort_key ASC");
        ContactsCursorAdapter adapter = new ContactsCursorAdapter(
                Robolectric.buildActivity(FragmentActivity.class).get(), cursor, 1);
        // With the cursor in place section 2 resolves to position 1; after the swap the same
        // lookup must answer 0 without touching the closed cursor.
        assertEquals(1, adapter.getPositionForSection(2));

        // as a loader reset does: the old cursor comes back to be closed, nothing reads it again
        assertSame(cursor, adapter.swapCursor(null));
        cursor.close();
        // Count and section lookups both fall back to 0 while there is no cursor.
        assertNull(adapter.getCursor());
        assertEquals(0, adapter.getCount());
        assertEquals(0, adapter.getPositionForSection(2));
    }

    @Test
    public void fabOnActionsTabPicksAnAction() {
        ConfigurationActivity activity = open();
        // The TabLayout's first child is its strip of tab views; clicking the second one switches
        // tabs as a user tap does.
        ViewGroup tabStrip = (ViewGroup) ((TabLayout) activity.findViewById(R.id.tablayout)).getChildAt(0);
        tabStrip.getChildAt(1).performClick();
        idle();

        activity.findViewById(R.id.fab).performClick();
        idle();
        // On the actions tab the button opens the action picker instead of the contact picker.
        DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("pick_action");
        ListView list = picker.getView().findViewById(R.id.listView);
        List<String> offered = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            offered.add(((ShareAction) list.getAdapter().getItem(i)).getName());
        }
        // every action but the favourite ones
        assertEquals(ShareAction.allActions(activity).size() - 4, offered.size());
        assertFalse(offered.contains("Sms"));

        // Picking "Browse" appends it after the four defaults, keeping their order.
        click(list, offered.indexOf("Browse"));
        assertEquals(List.of("PhoneCall", "Sms", "Whatsapp", "Email", "Browse"), VeerPreference.getActions());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("pick_action"));
    }

    @Test
    public void pickersReachTheListFragmentTheManagerAddedLast() throws Exception {
        // The one contact in the provider is what the picker must offer and store.
        TestContacts.add("k1", "Anna", 0);
        // FAB tapped before the pager's first layout, then the other tab: the list fragment the
        // picker feeds joins the fragment manager last
        ActivityController<ConfigurationActivity> controller =
                Robolectric.buildActivity(ConfigurationActivity.class).create().start().resume();
        ViewPager pager = controller.get().findViewById(R.id.viewpager);
        controller.get().findViewById(R.id.fab).performClick();
        idle();
        // The tab changes after the tap: the picker was opened for contacts because tab 0 was
        // current at that moment.
        pager.setCurrentItem(1);
        // visible() attaches and lays out the window; only then are the pager's list fragments
        // added, after the picker.
        controller.visible();
        ListView list = controller.get().getSupportFragmentManager().findFragmentByTag("pick_contact")
                .getView().findViewById(R.id.listView);
        awaitNames(list, 1);
        click(list, 0);
        // The pick still reaches the stored contacts even though the list fragment joined the
        // manager after the picker.
        assertEquals(List.of("k1"), lookupKeys(VeerPreference.getContacts()));

        // The reverse case: tab 1 is current at the tap, so the action picker opens, and the pager
        // then goes back to tab 0 before its first layout.
        controller = Robolectric.buildActivity(ConfigurationActivity.class).create().start().resume();
        pager = controller.get().findViewById(R.id.viewpager);
        pager.setCurrentItem(1);
        controller.get().findViewById(R.id.fab).performClick();
        idle();
        pager.setCurrentItem(0);
        controller.visible();
        idle();
        list = controller.get().getSupportFragmentManager().findFragmentByTag("pick_action").getView()
                .findViewById(R.id.listView);
        // "Browse" is found by name, since the offered order depends on which actions are already
        // favourites.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("Browse".equals(((ShareAction) list.getAdapter().getItem(i)).getName())) {
                click(list, i);
            }
        }
        assertTrue(VeerPreference.getActions().contains("Browse"));
    }

    @Test
    public void pickerListsNamedNonFavouriteContactsUnderLetterSections() throws Exception {
        // Carla becomes a favourite further down, so she must be missing from the picker.
        TestContacts.add("k0", "Carla", 0);
        TestContacts.add("k1", "Anna", 0);
        TestContacts.add("k2", "Bruno", 0);
        TestContacts.add("k3", "3Dee", 0);
        TestContacts.add("k4", "Alba", 0);
        // A contact whose display name was taken from its phone number; the picker leaves such
        // contacts out.
        ContentValues fromPhoneOnly = new ContentValues();
        fromPhoneOnly.put("lookup", "k5");
        fromPhoneOnly.put("display_name", "+39 055 1234");
        fromPhoneOnly.put("display_name_source", ContactsContract.DisplayNameSources.PHONE);
        app.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, fromPhoneOnly);
        // Marks Carla as a favourite before the screen opens, so the picker query already excludes
        // her.
        VeerPreference.addContact("k0");

        ConfigurationActivity activity = open();
        activity.findViewById(R.id.fab).performClick();
        idle();
        Fragment picker = activity.getSupportFragmentManager().findFragmentByTag("pick_contact");
        ListView list = picker.getView().findViewById(R.id.listView);
        // the favourite and the contact named after its number are left out
        assertEquals(List.of("3Dee", "Alba", "Anna", "Bruno"), awaitNames(list, 4));
        // A label shows only on the first row of each section: Alba carries "A" and Anna, in the
        // same section, shows none (the empty string).
        assertEquals(List.of("#", "A", "", "B"), sections(list));

        ((SearchView) picker.getView().findViewById(R.id.searchView)).setQuery("n", false);
        // Only Anna and Bruno contain "n", so the filter keeps two rows.
        assertEquals(List.of("Anna", "Bruno"), awaitNames(list, 2));
        // After the filter Anna is the first row of section A, so she now carries the label.
        assertEquals(List.of("A", "B"), sections(list));
    }

    @Test
    public void atTheLimitFreeUserIsOfferedThePurchase() throws Exception {
        // With no owned SKU the check decides for a free user, whose contact limit is 5.
        checkPurchases(null);
        assertSame(Boolean.TRUE, VeerPreference.isFreeUser());
        assertEquals(5, VeerPreference.getContactsMaxNumber());
        for (int i = 0; i < 5; i++) {
            // Fills all 5 slots; these lookup keys need no matching contact in the provider.
            VeerPreference.addContact("k" + i);
        }
        ConfigurationActivity activity = open();

        activity.findViewById(R.id.fab).performClick();
        idle();
        // At the limit the button offers the purchase dialog instead of opening the contact
        // picker.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("pick_contact"));
        Fragment offer = activity.getSupportFragmentManager().findFragmentByTag("purchaseDialog");
        assertTrue(offer instanceof PurchaseDialogFragment);
        assertTrue(((DialogFragment) offer).getDialog().isShowing());
    }

    @Test
    public void lockedActionOpensThePurchaseDialogAndStaysUnpicked() throws Exception {
        // As a free user the extra actions are locked, so Telegram can be listed but not taken.
        checkPurchases(null);
        assertFalse(VeerPreference.isUnlockedActions());
        ConfigurationActivity activity = open();
        ((TabLayout) activity.findViewById(R.id.tablayout)).getTabAt(1).select();
        idle();
        activity.findViewById(R.id.fab).performClick();
        idle();
        ListView list = activity.getSupportFragmentManager().findFragmentByTag("pick_action").getView()
                .findViewById(R.id.listView);
        int telegram = -1;
        // The row is found by name, because its position depends on the full action list.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("Telegram".equals(((ShareAction) list.getAdapter().getItem(i)).getName())) {
                telegram = i;
            }
        }
        click(list, telegram);
        // A locked action opens the purchase dialog while the picker stays open, and nothing is
        // added to the favourites.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("purchaseDialog") instanceof PurchaseDialogFragment);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("pick_action"));
        assertFalse(VeerPreference.getActions().contains("Telegram"));
    }

    @Test
    public void atTheLimitPayingUserSeesMaxReached() throws Exception {
        // a lifetime pass the store holds and the backend knows (same payload and token)
        BackendServer backend = new BackendServer().start();
        System.setProperty("veer.backend.rootUrl", backend.getRootUrl());
        JsonObject known = new JsonObject();
        known.addProperty("uuid", "payload-1");
        known.addProperty("token", "token-1");
        backend.getTransactions().add(known);
        try {
            // With the pass owned the check settles on a paying user, whose action limit is 10.
            checkPurchases("lifetime_pass_lvl1");
            assertSame(Boolean.FALSE, VeerPreference.isFreeUser());
            assertEquals(10, VeerPreference.getActionsMaxNumber());
            // The four defaults plus these six names reach exactly the 10-action limit.
            for (String name : new String[]{"Navigate", "Browse", "Telegram", "SkypeChat", "SkypeCall", "WhatsappCall"}) {
                VeerPreference.addAction(name);
            }
            assertEquals(10, VeerPreference.getActions().size());
            ConfigurationActivity activity = open();
            ((TabLayout) activity.findViewById(R.id.tablayout)).getTabAt(1).select();
            idle();

            activity.findViewById(R.id.fab).performClick();
            idle();
            // At a paying user's limit neither picker nor purchase offer appears; an alert with
            // the max-reached message shows instead.
            assertNull(activity.getSupportFragmentManager().findFragmentByTag("pick_action"));
            assertNull(activity.getSupportFragmentManager().findFragmentByTag("purchaseDialog"));
            Dialog alert = ShadowDialog.getLatestDialog();
            assertTrue(alert.isShowing());
            assertEquals(app.getString(R.string.label_max_actions_reached),
                    ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        } finally {
            // The property is cleared and the server stopped even when an assertion fails, so
            // later tests do not reach a stopped server.
            System.clearProperty("veer.backend.rootUrl");
            backend.stop();
            // a free user again for the tests that follow: VeerPreference keeps this in static state
            checkPurchases(null);
        }
    }

    @Test
    public void missingOverlayPermissionAsksForItInSettings() {
        // With overlay drawing reported as not allowed, opening the screen shows the permission
        // dialog straight away.
        ShadowSettings.setCanDrawOverlays(false);
        ConfigurationActivity activity = open();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.dialog_message_overlaypermission),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        ((android.support.v7.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button closes the dialog and starts, for a result, the system screen that
        // manages overlay permission for this package.
        idle();
        assertFalse(dialog.isShowing());
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        // granted there: back on the screen no dialog comes again
        ShadowSettings.setCanDrawOverlays(true);
        // The permission is granted before the result is delivered, so returning must not build a
        // new dialog; the latest dialog is still the first one.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        idle();
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void menuOpensSettings() {
        // Overlays are allowed so that no permission dialog is created when the screen opens.
        ShadowSettings.setCanDrawOverlays(true);
        ConfigurationActivity activity = open();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The settings item, invoked through the toolbar menu, must start SettingsActivity.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_settings, 0));
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    // --- helpers ---

    private ConfigurationActivity open() {
        // setup() runs create, start, post-create, resume and visible; the idle that follows lets
        // posted work such as loader results and dialogs land.
        ConfigurationActivity activity = Robolectric.buildActivity(ConfigurationActivity.class).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        // Runs every message already queued on the main looper, without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(ListView list, int position) {
        ListAdapter adapter = list.getAdapter();
        // Passes the adapter's own row view and id, as a real tap does, then idles so dismissals
        // and stored-list updates finish before the caller asserts.
        list.performItemClick(adapter.getView(position, null, list), position, adapter.getItemId(position));
        idle();
    }

    /** Waits for the picker's (re)query to land, then reads the names its rows show. */
    private static List<String> awaitNames(final ListView list, final int count) throws Exception {
        // A count other than the one expected means the query or filter has not delivered yet, so
        // the looper is run until the count matches.
        idleUntil(() -> list.getAdapter().getCount() == count);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh through getView and its name view read, which is the text a
            // user would see.
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.peopleEntryName))
                    .getText().toString());
        }
        return names;
    }

    private static List<String> sections(ListView list) {
        List<String> sections = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView label = list.getAdapter().getView(i, null, list).findViewById(R.id.peopleSectionLabel);
            // A hidden label counts as "", so the list shows where each section starts, as in
            // ["#", "A", "", "B"].
            sections.add(label.getVisibility() == View.VISIBLE ? label.getText().toString() : "");
        }
        return sections;
    }

    private static List<String> lookupKeys(List<Contact> contacts) {
        List<String> keys = new ArrayList<>();
        for (Contact contact : contacts) {
            keys.add(contact.lookupKey);
        }
        return keys;
    }

    /**
     * Registers the store's billing service (owning the one SKU given, bought with payload-1 and token-1,
     * or nothing) and runs the app's purchase check as the PURCHASES_UPDATED broadcast does, until it has
     * decided.
     */
    private void checkPurchases(final String ownedSku) throws Exception {
        // A fresh store for each check, owning nothing unless a SKU is given.
        BillingServiceStandIn store = new BillingServiceStandIn(app);
        if (ownedSku != null) {
            store.markOwned(ownedSku, "{\"uuid\":\"payload-1\"}", "token-1");
        }
        // The shadow makes the billing bind intent resolve to this store, so the app's purchase
        // check talks to it.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(BillingServiceStandIn.bindIntent(),
                BillingServiceStandIn.COMPONENT, store);
        // true means the check should end up deciding for a free user.
        final Boolean expected = ownedSku == null;
        VeerPreference.checkPurchases(app);
        // The check decides asynchronously; the looper runs until both the free flag and the
        // contact limit (5 free, 10 paying) agree with the expected answer.
        idleUntil(() -> expected.equals(VeerPreference.isFreeUser())
                && VeerPreference.getContactsMaxNumber() == (expected ? 5 : 10));
        // The flags can change before the check's last steps have run, so a short real pause and
        // one more idle let them finish.
        Thread.sleep(100); // lets the check's last steps (onPostExecute) land
        idle();
    }
}
