/*
 * Robolectric tests for VeerPreference's stored configuration. Contacts with their styles,
 * actions, handle position per screen size and widget configurations must survive a save and a
 * fresh initialize. Values under old preference keys must be migrated and those keys removed.
 * Contact and action lists must reject duplicates and stop at five entries. Each test starts from
 * TestPreferences.reset() and calls VeerPreference.initialize(app, false) before any other
 * VeerPreference method; the metrics helper sets only width and height, the screen size the handle
 * getters and setters are given.
 */
package it.syvelio.android.veer.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;
import android.util.DisplayMetrics;

import it.syvelio.android.veer.R;
import it.syvelio.android.veer.TestPreferences;
import it.syvelio.android.veer.model.contact.Contact;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The stored configuration. */
@RunWith(RobolectricTestRunner.class)
public class VeerPreferenceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestPreferences.reset();
    }

    @Test
    public void configurationIsStoredAndReadBackAtTheNextStart() {
        VeerPreference.initialize(app, false);
        VeerPreference.addContact("anna");
        VeerPreference.addContact("bruno");
        VeerPreference.addAction("Sms");
        VeerPreference.addAction("Email");
        Contact bruno = VeerPreference.findContactByLookupKey("bruno");
        bruno.style.setUsePhoto(false);
        bruno.style.setColor(0xff336699);
        VeerPreference.updateContact(bruno);
        // Handle values are kept per screen size: 0.6 for 1080x1920 and 0.3 for 1920x1080 must not
        // overwrite each other.
        VeerPreference.setHandleSnapSide(0, metrics(1080, 1920));
        VeerPreference.setHandleFractionY(0.6F, metrics(1080, 1920));
        VeerPreference.setHandleFractionY(0.3F, metrics(1920, 1080));
        VeerPreference.addWidgetConfiguration(7, 1, "anna");
        VeerPreference.saveConfiguration(null);

        // A second reset and initialize stand in for the next start, so every value asserted below
        // must have been written by saveConfiguration.
        TestPreferences.reset();
        VeerPreference.initialize(app, false);

        assertEquals("anna", VeerPreference.getContacts().get(0).lookupKey);
        Contact stored = VeerPreference.getContacts().get(1);
        assertEquals("bruno", stored.lookupKey);
        assertFalse(stored.style.getUsePhoto());
        assertEquals(Integer.valueOf(0xff336699), stored.style.getColor());
        assertEquals(List.of("Sms", "Email"), VeerPreference.getActions());
        assertEquals(0, VeerPreference.getHandleSnapSide(metrics(1080, 1920)));
        // The 1920x1080 snap side was never set, yet 1 is expected: setting 0 for 1080x1920 must
        // leave it alone.
        assertEquals(1, VeerPreference.getHandleSnapSide(metrics(1920, 1080)));
        assertEquals(0.6F, VeerPreference.getHandleFractionY(metrics(1080, 1920)), 0F);
        assertEquals(0.3F, VeerPreference.getHandleFractionY(metrics(1920, 1080)), 0F);
        assertEquals("anna", VeerPreference.findWidgetConfiguration(7).getContactLookupKey());
        VeerPreference.removeWidgetConfiguration(7);
        assertNull(VeerPreference.findWidgetConfiguration(7));
    }

    @Test
    public void oldKeysAreMigratedOnce() {
        SharedPreferences stored = PreferenceManager.getDefaultSharedPreferences(app);
        // Writes the old form: a JSON list of lookup keys, a JSON list of styles paired by
        // position, and a boolean handle flag.
        stored.edit()
                .putString(app.getString(R.string.preference_key_contactidlist), "[\"anna\",\"bruno\"]")
                .putString(app.getString(R.string.preference_key_contactstylelist), "[{\"usePhoto\":false,\"color\":42}]")
                .putBoolean(app.getString(R.string.preference_key_launchmodehandle), false)
                .commit();

        VeerPreference.initialize(app, false);

        List<Contact> contacts = VeerPreference.getContacts();
        assertEquals("anna", contacts.get(0).lookupKey);
        // Styles pair with keys by index: the one style (color 42) goes to anna, while bruno, with
        // no style, keeps usePhoto true.
        assertEquals(Integer.valueOf(42), contacts.get(0).style.getColor());
        assertEquals("bruno", contacts.get(1).lookupKey);
        assertTrue(contacts.get(1).style.getUsePhoto());
        // The old boolean false is expected back as the string "8".
        assertEquals("8", VeerPreference.getLaunchModeHandleVisibility());
        // Migration must also delete the old keys from the stored preferences, not only read them.
        assertFalse(stored.contains(app.getString(R.string.preference_key_contactidlist)));
        assertFalse(stored.contains(app.getString(R.string.preference_key_launchmodehandle)));
    }

    @Test
    public void listsRefuseDuplicatesAndKeepToTheLimit() {
        VeerPreference.initialize(app, false);
        // Each new key gets the next index, 0 to 4; then a duplicate and a sixth key both give -1.
        for (int i = 0; i < 5; i++) {
            assertEquals(i, VeerPreference.addContact("key" + i));
        }
        assertEquals(-1, VeerPreference.addContact("key0"));
        assertEquals(-1, VeerPreference.addContact("key5"));

        // Same rules for actions: four defaults, duplicate Sms refused, Navigate fifth at index 4,
        // Browse as sixth refused.
        VeerPreference.resetActions();
        assertEquals(List.of("PhoneCall", "Sms", "Whatsapp", "Email"), VeerPreference.getActions());
        assertEquals(-1, VeerPreference.addAction("Sms"));
        assertEquals(4, VeerPreference.addAction("Navigate"));
        assertEquals(-1, VeerPreference.addAction("Browse"));
        assertTrue(VeerPreference.removeAction(VeerPreference.getActions().get(0)));
        assertFalse(VeerPreference.removeAction("NoSuchAction"));

        // Swapping 0 and 4 moves key0 to index 4, so removeContactAt(4) returns it; index 9 is out
        // of range and gives null.
        VeerPreference.swapContacts(0, 4);
        assertEquals("key4", VeerPreference.getContacts().get(0).lookupKey);
        assertEquals("key0", VeerPreference.removeContactAt(4).lookupKey);
        assertNull(VeerPreference.removeContactAt(9));
        // Four contacts remain, so 7 is expected to be held to 3, the last valid index.
        VeerPreference.setLastPosition(7);
        assertEquals(3, VeerPreference.getLastPosition());
    }

    private static DisplayMetrics metrics(int width, int height) {
        DisplayMetrics metrics = new DisplayMetrics();
        metrics.widthPixels = width;
        metrics.heightPixels = height;
        return metrics;
    }
}
