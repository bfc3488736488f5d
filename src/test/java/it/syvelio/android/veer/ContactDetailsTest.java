/*
 * Tests the contact details screen for one favourite contact: rows that list each favourite
 * action's target or explain why it cannot be used, a grid of colour swatches whose press-and-drag
 * popup picks a shade, the photo-or-colour radio pair, and the toolbar actions that edit the
 * contact in Contacts or remove it. StoredConfiguration.reset sets the favourite actions to Sms,
 * Whatsapp and Email before every test and is released in tearDown; stored.contact reads the saved
 * configuration, so the assertions check what was persisted, not only what is on screen. open
 * makes the lookup key a favourite, saves, starts the activity for it and waits for detail rows;
 * touch dispatches a synthetic MotionEvent to the decor view and advances the main looper 300 ms
 * so popups and their animations settle.
 */
package it.syvelio.android.veer;

import static it.syvelio.android.veer.StoredConfiguration.idleUntil;
import static it.syvelio.android.veer.StoredConfiguration.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import it.syvelio.android.veer.controller.VeerPreference;
import it.syvelio.android.veer.model.contact.Contact;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The contact details screen (ContactDetailsActivity + ContactDetailsFragment). */
@RunWith(RobolectricTestRunner.class)
public class ContactDetailsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private StoredConfiguration stored;

    @Before
    public void setUp() {
        TestContacts.install();
        // The order given here is the order of the detail sections, which is why SMS is the first
        // row.
        stored = StoredConfiguration.reset("Sms", "Whatsapp", "Email");
    }

    @After
    public void tearDown() {
        // Undoes what reset set up, so the next test starts from its own state.
        stored.release();
    }

    @Test
    public void detailsListTargetsAndProblemsPickAShadeEditInContactsAndRemove() throws Exception {
        TestContacts.addWithPhoneAndEmail("ada", "Ada Lovelace", "+39 333 1234567", "ada@example.com");
        final ContactDetailsActivity activity = open("ada");

        // The title sits beside the toolbar rather than inside it, so the name is looked for among
        // the texts of the toolbar's parent.
        assertTrue(texts((View) activity.findViewById(R.id.toolbar).getParent()).contains("Ada Lovelace"));
        List<String> rows = texts(activity.findViewById(R.id.detailsContainer));
        // The SMS header comes first, then the phone number; WhatsApp explains the missing account
        // and the email row lists the address.
        assertEquals("SMS", rows.get(0));
        assertTrue(rows.toString(), rows.contains("+39 333 1234567"));
        assertTrue(rows.toString(), rows.contains("Ada Lovelace does not have a WhatsApp account in Contacts."));
        assertTrue(rows.toString(), rows.contains("ada@example.com"));

        // Press the Mustard swatch, drag to its third shade and let go.
        View mustard = grid(activity).getChildAt(1);
        int[] at = new int[2];
        mustard.getLocationInWindow(at);
        // Touches aim at the swatch's centre in window coordinates, since the events are
        // dispatched to the decor view.
        float y = at[1] + mustard.getHeight() / 2f;
        touch(activity, MotionEvent.ACTION_DOWN, at[0] + mustard.getWidth() / 2f, y);
        // Pressing a swatch already switches to the colour choice and opens the popup titled with
        // the palette's name.
        assertTrue(((RadioButton) activity.findViewById(R.id.useColorRadio)).isChecked());
        View popup = activity.findViewById(R.id.colorPopup);
        assertEquals(View.VISIBLE, popup.getVisibility());
        assertEquals("Mustard", texts(popup).get(0));
        // The popup's second child holds the shade views; index 2 is the third shade.
        View thirdShade = ((ViewGroup) ((ViewGroup) popup).getChildAt(1)).getChildAt(2);
        thirdShade.getLocationInWindow(at);
        touch(activity, MotionEvent.ACTION_MOVE, at[0] + thirdShade.getWidth() / 2f, y);
        touch(activity, MotionEvent.ACTION_UP, at[0] + thirdShade.getWidth() / 2f, y);

        // Letting go over a shade hides the popup, saves that shade's colour with photo use off,
        // and marks only the pressed swatch activated.
        assertEquals(View.INVISIBLE, popup.getVisibility());
        int shade = ContextCompat.getColor(app, R.color.veer_palette_02);
        assertEquals(shade, (int) stored.contact("ada").style.getColor());
        assertFalse(stored.contact("ada").style.getUsePhoto());
        assertTrue(mustard.isActivated());
        assertFalse(grid(activity).getChildAt(2).isActivated());

        activity.findViewById(R.id.action_contacts).performClick();
        Intent edit = shadowOf(activity).getNextStartedActivity();
        // The edit intent targets the contact's lookup URI built from its key.
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals(Uri.parse("content://com.android.contacts/contacts/lookup/ada"), edit.getData());

        activity.findViewById(R.id.action_remove).performClick();
        // Remove finishes the screen and drops the contact both from the saved configuration and
        // from VeerPreference.
        assertTrue(activity.isFinishing());
        assertNull(stored.contact("ada"));
        assertNull(VeerPreference.findContactByLookupKey("ada"));
    }

    @Test
    public void photoChoiceNeedsAPhotoAndSwitchesBetweenPhotoAndColour() throws Exception {
        ContentValues values = new ContentValues();
        values.put("lookup", "grace");
        values.put("display_name", "Grace Hopper");
        // A photo the screen shows as the placeholder (opening real photo files here needs java.io
        // opened to Robolectric).
        values.put("photo_uri", "content://com.android.contacts/contacts/0/photo");
        app.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, values);
        ContactDetailsActivity activity = open("grace");
        RadioButton photo = activity.findViewById(R.id.usePhotoRadio);
        RadioButton colour = activity.findViewById(R.id.useColorRadio);
        assertTrue(photo.isEnabled());
        assertTrue(photo.isChecked());
        // While the photo is used the swatch grid is dimmed to 0.38 alpha; picking colour restores
        // full alpha.
        assertEquals(0.38f, grid(activity).getAlpha(), 0.001f);

        // Each radio click is saved straight away, so the stored style follows the switch both
        // ways.
        colour.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(stored.contact("grace").style.getUsePhoto());
        assertEquals(1f, grid(activity).getAlpha(), 0.001f);
        photo.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(stored.contact("grace").style.getUsePhoto());

        // Without a photo only the colour can be chosen.
        TestContacts.add("ada", "Ada Lovelace", 0);
        // A contact without a photo gets a disabled photo choice, and the colour choice is saved
        // for it.
        activity = open("ada");
        assertFalse(((RadioButton) activity.findViewById(R.id.usePhotoRadio)).isEnabled());
        assertTrue(((RadioButton) activity.findViewById(R.id.useColorRadio)).isChecked());
        assertFalse(stored.contact("ada").style.getUsePhoto());
    }

    @Test
    public void autoSwatchOffersOneShadeAndACancelledPressSavesNothing() throws Exception {
        TestContacts.add("ada", "Ada Lovelace", 0);
        ContactDetailsActivity activity = open("ada");
        // A colour is set and saved first, so the test can show that a cancelled press leaves it
        // unchanged.
        int shade = ContextCompat.getColor(app, R.color.veer_palette_02);
        Contact ada = VeerPreference.findContactByLookupKey("ada");
        ada.style.setColor(shade);
        VeerPreference.updateContact(ada);
        VeerPreference.saveConfiguration(null);

        // The first swatch is the automatic one.
        View auto = grid(activity).getChildAt(0);
        int[] at = new int[2];
        auto.getLocationInWindow(at);
        float x = at[0] + auto.getWidth() / 2f;
        float y = at[1] + auto.getHeight() / 2f;
        ViewGroup popup = activity.findViewById(R.id.colorPopup);
        ViewGroup shades = (ViewGroup) popup.getChildAt(1);
        touch(activity, MotionEvent.ACTION_DOWN, x, y);
        assertEquals(app.getString(R.string.label_swatch_auto), texts(popup).get(0));
        // The automatic swatch offers a single shade, so from the second shade on the shade views
        // are gone.
        assertEquals(View.GONE, shades.getChildAt(1).getVisibility());
        touch(activity, MotionEvent.ACTION_CANCEL, x, y);
        assertEquals(View.INVISIBLE, popup.getVisibility());
        // A cancelled press closes the popup and keeps the colour set earlier.
        assertEquals(shade, (int) stored.contact("ada").style.getColor());

        // The one shade is taken wherever the finger is let go.
        touch(activity, MotionEvent.ACTION_DOWN, x, y);
        // Let go 200 px away from any shade, the automatic swatch still takes its one shade, saved
        // as colour 0.
        touch(activity, MotionEvent.ACTION_UP, x + 200, y);
        assertEquals(0, (int) stored.contact("ada").style.getColor());
        // After the pick the shade views hidden for the automatic swatch are visible again.
        assertEquals(View.VISIBLE, shades.getChildAt(1).getVisibility());
        assertTrue(auto.isActivated());
    }

    @Test
    public void paletteAfterACancelledAutoPressOffersAllItsShades() throws Exception {
        TestContacts.add("ada", "Ada Lovelace", 0);
        ContactDetailsActivity activity = open("ada");
        ViewGroup popup = activity.findViewById(R.id.colorPopup);
        int[] at = new int[2];
        View auto = grid(activity).getChildAt(0);
        auto.getLocationInWindow(at);
        float y = at[1] + auto.getHeight() / 2f;
        touch(activity, MotionEvent.ACTION_DOWN, at[0] + auto.getWidth() / 2f, y);
        touch(activity, MotionEvent.ACTION_CANCEL, at[0] + auto.getWidth() / 2f, y);

        View mustard = grid(activity).getChildAt(1);
        mustard.getLocationInWindow(at);
        touch(activity, MotionEvent.ACTION_DOWN, at[0] + mustard.getWidth() / 2f, y);
        assertEquals("Mustard", texts(popup).get(0));
        assertEquals(View.VISIBLE, ((ViewGroup) popup.getChildAt(1)).getChildAt(3).getVisibility());
    }

    @Test
    public void rowsListTheValidTargetsExplainInvalidOnesAndSkipUnknownActions() throws Exception {
        // Whatsapp is dropped and an action named "Fax" added, so only the SMS and Email sections
        // show and the unknown action gets no row.
        VeerPreference.removeAction("Whatsapp");
        VeerPreference.addAction("Fax");
        long ada = TestContacts.add("ada", "Ada Lovelace", 0);
        // Both numbers are listed under SMS, in the order they were added.
        TestContacts.addData(ada, Phone.CONTENT_ITEM_TYPE, "+39 333 111", "2", null, null);
        TestContacts.addData(ada, Phone.CONTENT_ITEM_TYPE, "+39 02 222", "3", null, null);
        // A value that is not an email address produces an explanation row instead of the address.
        TestContacts.addData(ada, Email.CONTENT_ITEM_TYPE, "ada at example", "1", null, null);
        ContactDetailsActivity activity = open("ada");

        assertEquals(List.of("SMS", "", "+39 333 111", "+39 02 222",
                        "Email", "", "ada at example is not an email address. Fix it in Contacts"),
                texts(activity.findViewById(R.id.detailsContainer)));
    }

    @Test
    public void menuNeedsALoadedContactAndSurvivesAMissingContactsApp() throws Exception {
        // No contact in the provider has this key, so nothing loads and the container stays empty.
        ContactDetailsActivity activity = open("ghost");
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.detailsContainer)).getChildCount());
        activity.findViewById(R.id.action_contacts).performClick();
        activity.findViewById(R.id.action_remove).performClick();
        // Without a loaded contact neither menu action does anything: no activity starts, the
        // screen stays open and the favourite is kept.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
        assertEquals("ghost", stored.contacts().get(0).lookupKey);

        TestContacts.add("ada", "Ada Lovelace", 0);
        activity = open("ada");
        // With activity checking on, starting an intent nothing resolves fails, as on a device
        // without a Contacts app; the screen must stay open with nothing started.
        shadowOf(app).checkActivities(true);
        activity.findViewById(R.id.action_contacts).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    private ContactDetailsActivity open(String lookupKey) throws Exception {
        // The screen opens only for a stored favourite, so the key is added and saved before
        // launch.
        VeerPreference.addContact(lookupKey);
        VeerPreference.saveConfiguration(null);
        Intent intent = new Intent(app, ContactDetailsActivity.class).putExtra("e_clk", lookupKey);
        final ContactDetailsActivity activity = Robolectric.buildActivity(ContactDetailsActivity.class, intent).setup().get();
        // Polls until the detail rows exist, since the contact loads after the activity is set up.
        idleUntil(() -> ((ViewGroup) activity.findViewById(R.id.detailsContainer)).getChildCount() > 0);
        // An extra 100 ms lets the remaining posted work, such as layout, finish before the test
        // measures views.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return activity;
    }

    private static ViewGroup grid(ContactDetailsActivity activity) {
        // The swatch grid is the third child of the content view.
        return (ViewGroup) ((ViewGroup) activity.findViewById(R.id.content)).getChildAt(2);
    }

    private static void touch(ContactDetailsActivity activity, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time share the current uptime; the event is recycled after dispatch
        // because obtain draws from a pool.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        activity.getWindow().getDecorView().dispatchTouchEvent(event);
        event.recycle();
        // Advances the clock, not just queued work, so delayed popup animations and hides
        // complete.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }
}
