/*
 * Tests the home-screen contact widget provider and its configuration activity through
 * Robolectric's ShadowAppWidgetManager, which hosts widgets and turns their remote views into real
 * views that can be inspected and clicked. setUp adds two contacts, makes both favourites with the
 * four default actions, clears stored widget configurations and marks the first run as done, so
 * the configuration activity goes on instead of sending the user to the walkthrough. Each test
 * creates a widget, stores a configuration (widget id, style 1 or 2, lookup key) and calls resize,
 * which reports new minimum sizes in dp so the provider redraws; the size decides which parts
 * show. Clicks on the drawn views start activities whose intents are read back from the
 * application's shadow.
 */
package it.syvelio.android.veer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import it.syvelio.android.veer.controller.VeerPreference;
import it.syvelio.android.veer.model.contact.Contact;
import it.syvelio.android.veer.model.ui.ContactWidgetConfiguration;
import it.syvelio.android.veer.util.ColorResolver;

import java.io.ByteArrayOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The home-screen contact widget and its configuration activity. */
@RunWith(RobolectricTestRunner.class)
public class ContactWidgetTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager widgets = AppWidgetManager.getInstance(app);
    /**
     * Creates widgets for the provider and returns the view currently drawn for each id.
     */
    private final ShadowAppWidgetManager host = shadowOf(widgets);

    @Before
    public void setUp() {
        TestContacts.install();
        TestContacts.addWithPhoneAndEmail("lk-ada", "Ada Lovelace", "+39 333 1234567", "ada@example.org");
        TestContacts.add("lk-bob", "Bob", 0);
        // Leaves the first run behind, so the configuration activity does not divert to the
        // walkthrough.
        VeerPreference.setFirstRun(app, false);
        VeerPreference.initialize(app, true);
        // Configurations and favourites from earlier tests are cleared, since VeerPreference keeps
        // them across tests.
        for (Contact contact : VeerPreference.getAllContacts()) {
            VeerPreference.removeContact(contact.lookupKey);
        }
        for (ContactWidgetConfiguration configuration : VeerPreference.getWidgetConfigurations()) {
            VeerPreference.removeWidgetConfiguration(configuration.getAppWidgetId());
        }
        VeerPreference.addContact("lk-ada");
        VeerPreference.addContact("lk-bob");
        // lk-ada is favourite 0 and lk-bob favourite 1; removeContactAt(1) later relies on this
        // order.
        VeerPreference.resetActions(); // PhoneCall, Sms, Whatsapp, Email
        VeerPreference.saveConfiguration(null);
        idle();
    }

    @Test
    public void configuredWidgetShowsTheContactAndItsActionsOpenThePanel() {
        // A new widget starts on the empty layout until a configuration and a redraw give it
        // content.
        int id = host.createWidget(VeerContactAppWidgetProvider.class, R.layout.appwidget_contact_empty);
        VeerPreference.addWidgetConfiguration(id, 1, "lk-ada");
        VeerPreference.saveConfiguration(null);
        // At 250 x 180 dp the widget shows name, details and one row of action icons.
        resize(id, 250, 180);

        View widget = host.getViewFor(id);
        assertNotNull(widget.findViewById(R.id.containerBackgound)); // Glass
        assertNull(widget.findViewById(R.id.header));
        assertEquals("Ada Lovelace", ((TextView) widget.findViewById(R.id.contactName)).getText().toString());
        assertEquals(View.VISIBLE, widget.findViewById(R.id.contactDetails).getVisibility());
        Bitmap thumb = ((BitmapDrawable) ((ImageView) widget.findViewById(R.id.contactThumb)).getDrawable()).getBitmap();
        assertEquals(44, thumb.getWidth()); // initials drawn on a circle of the action diameter
        // The four defaults fill slots 0 to 3 on the first row, the second row stays hidden and
        // slot 4 is gone.
        assertEquals(View.VISIBLE, widget.findViewById(R.id.actionLayout0).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.actionLayout1).getVisibility());
        for (int slot : new int[]{R.id.action0, R.id.action1, R.id.action2, R.id.action3}) {
            assertEquals(View.VISIBLE, widget.findViewById(slot).getVisibility());
            assertNotNull(((ImageView) widget.findViewById(slot)).getDrawable());
        }
        assertEquals(View.GONE, widget.findViewById(R.id.action4).getVisibility());

        // Slot 1 holds Sms, so the panel intent carries the contact's lookup URI with actionid
        // "Sms".
        widget.findViewById(R.id.action1).performClick();
        Intent panel = shadowOf(app).getNextStartedActivity();
        assertEquals(VeerPanelActivity.class.getName(), panel.getComponent().getClassName());
        assertTrue(panel.getData().toString().startsWith(ContactsContract.Contacts.CONTENT_LOOKUP_URI.toString()));
        assertEquals("lk-ada", panel.getData().getLastPathSegment());
        assertEquals("Sms", panel.getData().getQueryParameter("actionid"));

        // Tapping the name opens the panel for the contact with no action chosen.
        widget.findViewById(R.id.contactName).performClick();
        panel = shadowOf(app).getNextStartedActivity();
        assertEquals("lk-ada", panel.getData().getLastPathSegment());
        assertNull(panel.getData().getQueryParameter("actionid"));

        // Reordering the favourite actions redraws the widget with them.
        VeerPreference.swapActions(0, 1);
        idle();
        host.getViewFor(id).findViewById(R.id.action0).performClick();
        assertEquals("Sms", shadowOf(app).getNextStartedActivity().getData().getQueryParameter("actionid"));
    }

    @Test
    public void materialStyleTintsTheHeaderWithTheContactColour() {
        int id = host.createWidget(VeerContactAppWidgetProvider.class, R.layout.appwidget_contact_empty);
        // Style 2 is Material, whose layout has a header instead of the glass background.
        VeerPreference.addWidgetConfiguration(id, 2, "lk-ada");
        VeerPreference.saveConfiguration(null);
        resize(id, 250, 180);

        View widget = host.getViewFor(id);
        assertNull(widget.findViewById(R.id.containerBackgound));
        ImageView header = (ImageView) widget.findViewById(R.id.header);
        assertEquals(View.VISIBLE, header.getVisibility());
        // A contact without a chosen colour gets the one its name gives, as in the app.
        int nameColour = ColorResolver.getColorForName(app.getResources(), "Ada Lovelace");
        // The header is tinted with SRC_ATOP using the colour the contact's name gives.
        assertEquals(new PorterDuffColorFilter(nameColour, PorterDuff.Mode.SRC_ATOP), header.getColorFilter());

        Contact ada = VeerPreference.findContactByLookupKey("lk-ada");
        ada.style.setColor(0xFF123456);
        VeerPreference.updateContact(ada);
        resize(id, 250, 100); // too short for icons: no header, transparent
        widget = host.getViewFor(id);
        assertEquals(View.GONE, widget.findViewById(R.id.header).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.actionLayout0).getVisibility());
        // Back at full height the header returns, tinted with the colour now set on the contact.
        resize(id, 250, 180);
        header = (ImageView) host.getViewFor(id).findViewById(R.id.header);
        assertEquals(new PorterDuffColorFilter(0xFF123456, PorterDuff.Mode.SRC_ATOP), header.getColorFilter());
    }

    @Test
    public void widgetSizeDecidesDetailsBackgroundAndActionGrid() {
        int id = host.createWidget(VeerContactAppWidgetProvider.class, R.layout.appwidget_contact_empty);
        VeerPreference.addWidgetConfiguration(id, 1, "lk-ada");
        VeerPreference.saveConfiguration(null);

        // 180 dp: three fit a row, so four actions go on two rows of two.
        resize(id, 180, 180);
        View widget = host.getViewFor(id);
        // Slots 0 and 1 form the first row and 5 and 6 the second, while slot 2 stays hidden.
        int[] visible = {R.id.action0, R.id.action1, R.id.action5, R.id.action6};
        for (int slot : visible) {
            assertEquals(View.VISIBLE, widget.findViewById(slot).getVisibility());
        }
        assertEquals(View.GONE, widget.findViewById(R.id.action2).getVisibility());
        assertEquals(View.VISIBLE, widget.findViewById(R.id.actionLayout1).getVisibility());
        widget.findViewById(R.id.action6).performClick();
        // Slot 6 holds the fourth default action, Email.
        assertEquals("Email", shadowOf(app).getNextStartedActivity().getData().getQueryParameter("actionid"));

        // Small in both directions: thumbnail only.
        resize(id, 120, 100);
        widget = host.getViewFor(id);
        assertEquals(View.GONE, widget.findViewById(R.id.contactDetails).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.containerBackgound).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.actionLayout0).getVisibility());
    }

    @Test
    public void contactWithPhotoShowsThePhotoUnlessItsStyleAsksForInitials() throws Exception {
        // A 96 x 96 PNG is stored in the contact's photo column.
        Bitmap photo = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        ContentValues values = new ContentValues();
        values.put("lookup", "lk-cy");
        values.put("display_name", "Cy Photo");
        values.put("photo", png.toByteArray());
        app.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, values);
        VeerPreference.addContact("lk-cy");
        int id = host.createWidget(VeerContactAppWidgetProvider.class, R.layout.appwidget_contact_empty);
        VeerPreference.addWidgetConfiguration(id, 1, "lk-cy");
        VeerPreference.saveConfiguration(null);
        resize(id, 250, 180);
        // The shadow bitmap's description records how it was made, telling the scaled photo apart
        // from a freshly drawn one.
        assertTrue(thumbDescription(id).contains("scaled to 44 x 44")); // the photo, cut to a circle

        Contact cy = VeerPreference.findContactByLookupKey("lk-cy");
        cy.style.setUsePhoto(false);
        VeerPreference.updateContact(cy);
        // Another resize after the style change, so the provider redraws with initials instead of
        // the photo.
        resize(id, 250, 181);
        assertEquals("Bitmap (44 x 44)", thumbDescription(id)); // drawn initials only
    }

    @Test
    public void unconfiguredOrRemovedContactWidgetOpensItsConfiguration() {
        int id = host.createWidget(VeerContactAppWidgetProvider.class, R.layout.appwidget_contact_empty);
        // Unconfigured, the widget shows only the empty view, which opens the configuration for
        // this widget id.
        View empty = host.getViewFor(id).findViewById(R.id.emptyView);
        assertNotNull(empty);
        empty.performClick();
        Intent configure = shadowOf(app).getNextStartedActivity();
        assertEquals(AppWidgetContactConfigurationActivity.class.getName(), configure.getComponent().getClassName());
        assertEquals(id, configure.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

        // Once configured it shows the contact; removed from the favourites, it asks again.
        VeerPreference.addWidgetConfiguration(id, 1, "lk-bob");
        VeerPreference.saveConfiguration(null);
        // Redraws the widgets showing this lookup key, since saving a configuration alone does not
        // redraw.
        VeerContactAppWidgetProvider.updateForLookupKey(app, "lk-bob");
        idle();
        assertEquals("Bob", ((TextView) host.getViewFor(id).findViewById(R.id.contactName)).getText().toString());
        // Favourite 1 is lk-bob; once it is removed the widget falls back to the empty view.
        VeerPreference.removeContactAt(1);
        idle();
        assertNotNull(host.getViewFor(id).findViewById(R.id.emptyView));

        // Deleting the widget drops its configuration.
        Intent deleted = new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED);
        deleted.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // The delete broadcast goes straight to the provider, which drops the stored configuration
        // for that id.
        host.getAppWidgetProviderFor(id).onReceive(app, deleted);
        assertNull(VeerPreference.findWidgetConfiguration(id));
    }

    @Test
    public void configurationStoresContactAndStyleUpdatesTheWidgetAndReturnsOk() throws Exception {
        int id = host.createWidget(VeerContactAppWidgetProvider.class, R.layout.appwidget_contact_empty);
        AppWidgetContactConfigurationActivity activity = startConfiguration(id);
        DialogFragment picker = picker(activity);
        Spinner contacts = (Spinner) picker.getView().findViewById(R.id.spinnerContact);
        Spinner styles = (Spinner) picker.getView().findViewById(R.id.spinnerStyle);
        // Both favourites are offered, and style position 1 is labelled Material.
        assertEquals(2, contacts.getCount());
        assertEquals("Material", ((TextView) styles.getAdapter().getView(1, null, styles).findViewById(android.R.id.text1)).getText().toString());
        contacts.setSelection(1);
        // Position 1 of each spinner picks lk-bob and Material, stored as style 2.
        styles.setSelection(1);
        picker.getView().findViewById(R.id.button_ok).performClick();
        idle();

        assertTrue(activity.isFinishing());
        // Finishing with RESULT_OK and the widget id tells the launcher the widget is ready.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(id, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        ContactWidgetConfiguration stored = VeerPreference.findWidgetConfiguration(id);
        assertEquals("lk-bob", stored.getContactLookupKey());
        assertEquals(2, (int) stored.getAppWidgetStyle());
        String json = TestPreferences.stored().getString("contactwidget_configurations", "");
        // The saved JSON holds the id, style and lookup key together, in this field order.
        assertTrue(json, json.contains("\"appWidgetId\":" + id + ",\"appWidgetStyle\":2,\"contactLookupKey\":\"lk-bob\""));
        View widget = host.getViewFor(id);
        assertNotNull(widget.findViewById(R.id.header)); // Material
        assertEquals("Bob", ((TextView) widget.findViewById(R.id.contactName)).getText().toString());

        // Configured again: the new choice replaces the old one.
        activity = startConfiguration(id);
        picker = picker(activity);
        // Confirming with the default selections (position 0, lk-ada) replaces the old entry, so
        // one configuration remains.
        picker.getView().findViewById(R.id.button_ok).performClick();
        idle();
        assertEquals(1, VeerPreference.getWidgetConfigurations().size());
        assertEquals("lk-ada", VeerPreference.findWidgetConfiguration(id).getContactLookupKey());
        assertEquals("Ada Lovelace", ((TextView) host.getViewFor(id).findViewById(R.id.contactName)).getText().toString());
    }

    @Test
    public void cancelOrFirstRunLeaveTheWidgetUnconfigured() throws Exception {
        int id = host.createWidget(VeerContactAppWidgetProvider.class, R.layout.appwidget_contact_empty);
        AppWidgetContactConfigurationActivity activity = startConfiguration(id);
        picker(activity).getView().findViewById(R.id.button_cancel).performClick();
        assertTrue(activity.isFinishing());
        // Cancelling reports RESULT_CANCELED and stores nothing.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertNull(VeerPreference.findWidgetConfiguration(id));

        VeerPreference.setFirstRun(app, true);
        activity = Robolectric.buildActivity(AppWidgetContactConfigurationActivity.class, configureIntent(id)).setup().get();
        // On a first run the activity finishes cancelled at once and starts the walkthrough.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals(WalkthroughActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private Intent configureIntent(int id) {
        // Built as the launcher builds it: the configure action, aimed at the activity, carrying
        // the widget id.
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
        intent.setClassName(app, AppWidgetContactConfigurationActivity.class.getName());
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        return intent;
    }

    /** Starts the configuration as the launcher does and waits until the favourites are listed. */
    private AppWidgetContactConfigurationActivity startConfiguration(int id) throws InterruptedException {
        AppWidgetContactConfigurationActivity activity =
                Robolectric.buildActivity(AppWidgetContactConfigurationActivity.class, configureIntent(id)).setup().get();
        // Polls up to 200 times with 10 ms pauses, about 2 s in all, because the favourites load
        // asynchronously into the contact spinner.
        for (int i = 0; i < 200; i++) {
            idle();
            View view = picker(activity).getView();
            if (view != null && ((Spinner) view.findViewById(R.id.spinnerContact)).getCount() > 0) {
                return activity;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("the favourites never loaded");
    }

    private static DialogFragment picker(AppWidgetContactConfigurationActivity activity) {
        // The picker dialog fragment is found by its tag.
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("pick_veercontact");
    }

    /** The launcher reports the widget's size in dp; the provider redraws for it. */
    private void resize(int id, int minWidth, int minHeight) {
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, minWidth);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, minHeight);
        // Updating the options delivers them to the provider, which redraws the widget for that
        // size.
        widgets.updateAppWidgetOptions(id, options);
        idle();
    }

    private String thumbDescription(int id) {
        ImageView thumb = (ImageView) host.getViewFor(id).findViewById(R.id.contactThumb);
        // The description tells a scaled photo from drawn initials, as the photo test relies on.
        return shadowOf(((BitmapDrawable) thumb.getDrawable()).getBitmap()).getDescription();
    }

    private static void idle() {
        // Runs the main-looper work already queued, such as widget redraws and activity starts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
