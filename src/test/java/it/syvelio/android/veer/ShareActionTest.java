/*
 * Builds contacts in the test contacts provider, loads them through ActionLoader as the panel
 * does, and runs ShareAction launches against a live VeerPanelActivity. It then reads the intents
 * that the panel started. Setup resets the configuration and opens a panel through PanelTest,
 * recording every controller so teardown can destroy them all. One table-driven test covers every
 * action's intent. The others pin down how launch picks a target, when a favourite app is pinned
 * as the intent's package, and which dependencies make checkConditions, checkRules or launch
 * refuse.
 */
package it.syvelio.android.veer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;

import it.syvelio.android.veer.controller.ActionLoader;
import it.syvelio.android.veer.model.action.ShareAction;
import it.syvelio.android.veer.model.contact.Contact;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Each share action's Intent for a contact's target, and the rules ShareAction.launch rests on. */
@RunWith(RobolectricTestRunner.class)
public class ShareActionTest {

    /**
     * This is the prefix of the Contacts MIME types used by app-specific rows, and each table row
     * appends its own suffix.
     */
    private static final String PROFILE = "vnd.android.cursor.item/";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds every panel that was opened, so tearDown can destroy each one.
     */
    private final List<ActivityController<VeerPanelActivity>> opened = new ArrayList<>();
    private VeerPanelActivity panel;

    @Before
    public void setUp() throws Exception {
        // The configuration is reset before the panel is opened, so the panel starts from it.
        PanelTest.resetConfiguration(app);
        panel = PanelTest.openPanel(new Intent(app, VeerPanelActivity.class), opened, 0);
    }

    @After
    public void tearDown() {
        for (ActivityController<VeerPanelActivity> controller : opened) controller.pause().stop().destroy();
    }

    /** The contact as the panel's loader reads it from Contacts, with the targets these actions need. */
    private Contact load(String lookupKey, String... actionNames) {
        // The loader takes lookup keys and action names and returns the contacts it reads. Only
        // one key is passed, so element 0 is that contact, carrying the targets of the named
        // actions.
        return new ActionLoader(app, Arrays.asList(lookupKey), Arrays.asList(actionNames)).getContacts().get(0);
    }

    private Intent launch(String actionName, Contact contact, Integer index) {
        // Fails unless launch reports true, then returns the intent the panel started. Every
        // launch in this class passes 48 unchanged.
        assertTrue(ShareAction.forName(panel, actionName).launch(panel, contact, index, 48));
        return shadowOf(panel).getNextStartedActivity();
    }

    /** The data1 of the Contacts row an intent points at. */
    private String rowOf(Intent intent) {
        // App actions aim their intent at a Contacts data row, and data1 tells which row was
        // chosen. The test fails if the URI matches no row, and the cursor is closed even when the
        // assertion throws.
        Cursor row = app.getContentResolver().query(intent.getData(), new String[]{"data1"}, null, null, null);
        try {
            assertTrue(row.moveToFirst());
            return row.getString(0);
        } finally {
            row.close();
        }
    }

    @Test
    public void eachActionBuildsItsIntentForTheContactsTarget() {
        long id = TestContacts.add("zoe", "Zoe Bruni", 0);
        TestContacts.addData(id, Phone.CONTENT_ITEM_TYPE, "+39 02 555", "2", null, null);
        TestContacts.addData(id, Email.CONTENT_ITEM_TYPE, "zoe@example.com", "1", null, null);
        TestContacts.addData(id, StructuredPostal.CONTENT_ITEM_TYPE, "Via Roma 1, Milano", "1", null, null);
        TestContacts.addData(id, Website.CONTENT_ITEM_TYPE, "zoe.example.com", "7", null, null);
        // Each system action needs an installed app that resolves its action and scheme, and the
        // call action also needs CALL_PHONE.
        PanelTest.installApp(app, "com.example.mail", Intent.ACTION_SENDTO, "mailto");
        PanelTest.installApp(app, PanelTest.SMS_APP, Intent.ACTION_SENDTO, "smsto");
        PanelTest.installApp(app, "com.example.dialer", Intent.ACTION_CALL, "tel");
        PanelTest.installApp(app, "com.example.maps", Intent.ACTION_VIEW, "geo");
        PanelTest.installApp(app, "com.example.browser", Intent.ACTION_VIEW, "http");
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);

        // action, intent action, data: the URI, or for app rows the data1 of the row it points at
        String[][] system = {
                {"Email", Intent.ACTION_SENDTO, "mailto:zoe@example.com"},
                {"Sms", Intent.ACTION_SENDTO, "smsto:+3902555"},
                {"PhoneCall", Intent.ACTION_CALL, "tel:+3902555"},
                {"Navigate", Intent.ACTION_VIEW, "geo:0,0?q=Via Roma 1, Milano"},
                {"Browse", Intent.ACTION_VIEW, "http://zoe.example.com"},
        };
        // action, MIME type of its Contacts row, row data1, row data4, package (+ the packages it needs)
        String[][] apps = {
                {"Whatsapp", PROFILE + "vnd.com.whatsapp.profile", "wa", null, "com.whatsapp"},
                {"WhatsappCall", PROFILE + "vnd.com.whatsapp.voip.call", "wa-call", null, "com.whatsapp"},
                {"Telegram", PROFILE + "vnd.org.telegram.messenger.android.profile", "tg", null, "org.telegram.messenger"},
                {"GetGems", PROFILE + "vnd.org.telegram.messenger.android.profile", "tg", null, "im.getgems"},
                {"SkypeChat", PROFILE + "com.skype.android.chat.action", "sk", null, "com.skype.raider"},
                {"SkypeCall", PROFILE + "com.skype.android.skypecall.action", "sk-call", null, "com.skype.raider"},
                {"SkypeVideoCall", PROFILE + "com.skype.android.videocall.action", "sk-video", null, "com.skype.raider"},
                {"HangoutsChat", PROFILE + "vnd.googleplus.profile.comm", "ho", "10", "com.google.android.talk", "com.google.android.apps.plus"},
                {"HangoutsCall", PROFILE + "vnd.googleplus.profile.comm", "ho-call", "14", "com.google.android.talk", "com.google.android.apps.plus"},
                {"WeChatChat", PROFILE + "vnd.com.tencent.mm.chatting.profile", "wc", null, "com.tencent.mm"},
                {"WeChatCall", PROFILE + "vnd.com.tencent.mm.chatting.voip", "wc-call", null, "com.tencent.mm"},
                {"ViberChat", PROFILE + "vnd.com.viber.voip.viber_number_message", "vb", null, "com.viber.voip"},
                {"ViberCall", PROFILE + "vnd.com.viber.voip.viber_number_call", "vb-call", null, "com.viber.voip"},
                {"ViberOut", PROFILE + "vnd.com.viber.voip.viber_out_call_viber", "vb-out", null, "com.viber.voip"},
                {"TangoChat", PROFILE + "vnd.com.sgiggle.android.profile", "tn", null, "com.sgiggle.production"},
                {"TangoCall", "com.android.htccontacts/chat_capability", "tn-call", null, "com.sgiggle.production"},
        };
        List<String> names = new ArrayList<>();
        for (String[] row : system) names.add(row[0]);
        for (String[] row : apps) {
            names.add(row[0]);
            // Each app row gets a Contacts data row with its MIME type, data1 and data4. GetGems
            // is skipped because it shares Telegram's MIME type and reads the row already added
            // for Telegram. Every listed package is installed so the package checks pass.
            if (!"GetGems".equals(row[0])) TestContacts.addData(id, row[1], row[2], null, null, row[3]);
            for (int i = 4; i < row.length; i++) PanelTest.installApp(app, row[i], null, null);
        }
        // A single load with every action name gives one contact carrying the targets of all the
        // actions.
        Contact zoe = load("zoe", names.toArray(new String[0]));

        for (String[] row : system) {
            Intent intent = launch(row[0], zoe, null);
            assertEquals(row[0], row[1], intent.getAction());
            // Spaces are removed from the number, so "+39 02 555" gives smsto:+3902555 and
            // tel:+3902555. The postal address goes into a geo query as it is, and the site with
            // no scheme is given http.
            assertEquals(row[0], row[2], intent.getScheme() + ":" + intent.getData().getSchemeSpecificPart());
            // System actions pin no package.
            assertNull(row[0], intent.getPackage());
        }
        for (String[] row : apps) {
            Intent intent = launch(row[0], zoe, null);
            assertEquals(row[0], Intent.ACTION_VIEW, intent.getAction());
            // App intents are VIEW on the row URI. resolveType reads the row's MIME type back from
            // the provider.
            assertEquals(row[0], row[2], rowOf(intent));
            assertEquals(row[0], row[1], intent.resolveType(app));
            // The package is always the first one listed, so Hangouts pins the chat package even
            // though two packages are installed.
            assertEquals(row[0], row[4], intent.getPackage());
            if (row[0].startsWith("Hangouts")) {
                assertEquals("com.google.android.apps.hangouts.phone.BabelProfileActionActivity", intent.getComponent().getClassName());
            }
        }
    }

    @Test
    public void launchPicksTheTargetByIndexOrFavouriteOrAsksWhenSeveral() {
        PanelTest.installApp(app, PanelTest.SMS_APP, Intent.ACTION_SENDTO, "smsto");
        TestContacts.add("none", "No Number", 0);
        long id = TestContacts.add("two", "Two Numbers", 0);
        TestContacts.addData(id, Phone.CONTENT_ITEM_TYPE, "111", "2", null, null);
        TestContacts.addData(id, Phone.CONTENT_ITEM_TYPE, "222", "3", null, null);

        try {
            // A contact with no number has no target, so launch throws IllegalArgumentException.
            ShareAction.forName(panel, "Sms").launch(panel, load("none", "Sms"), null, 48);
            fail("no target");
        } catch (IllegalArgumentException expected) {
        }
        Contact two = load("two", "Sms");
        try {
            // With two numbers, no favourite and a null index, there is no single target to
            // choose, so launch throws IllegalStateException.
            ShareAction.forName(panel, "Sms").launch(panel, two, null, 48);
            fail("several targets, none favourite");
        } catch (IllegalStateException expected) {
        }
        try {
            // Index 2 is out of range for two targets, which are indices 0 and 1.
            ShareAction.forName(panel, "Sms").launch(panel, two, 2, 48);
            fail("index out of range");
        } catch (IllegalArgumentException expected) {
        }
        // None of the failed launches started an activity.
        assertNull(shadowOf(panel).getNextStartedActivity());

        // Index 0 gives "111", the first number added.
        assertEquals("111", launch("Sms", two, 0).getData().getSchemeSpecificPart());
        two.putFavoriteTarget("Sms", "222");
        // With "222" as favourite, a null index gives "222".
        assertEquals("222", launch("Sms", two, null).getData().getSchemeSpecificPart());
        assertEquals("111", launch("Sms", two, 0).getData().getSchemeSpecificPart()); // an explicit pick wins
    }

    @Test
    public void launchPinsTheFavouriteAppOnlyWhenItCanHandleTheAction() {
        PanelTest.installApp(app, PanelTest.SMS_APP, Intent.ACTION_SENDTO, "smsto");
        PanelTest.installApp(app, "com.example.chat", Intent.ACTION_SENDTO, "smsto");
        long id = TestContacts.add("pia", "Pia", 0);
        TestContacts.addData(id, Phone.CONTENT_ITEM_TYPE, "333", "2", null, null);
        Contact pia = load("pia", "Sms");

        assertNull(launch("Sms", pia, null).getPackage()); // two apps, no favourite: the system asks
        // A favourite package that resolves the action is pinned.
        pia.putFavoritePackage("Sms", "com.example.chat");
        assertEquals("com.example.chat", launch("Sms", pia, null).getPackage());
        // A favourite that is not installed is ignored, and the intent is left to the system
        // chooser.
        pia.putFavoritePackage("Sms", "com.example.uninstalled");
        assertNull(launch("Sms", pia, null).getPackage());
    }

    @Test
    public void theFavouriteAppPinnedForOneContactIsNotKeptForTheNext() {
        PanelTest.installApp(app, PanelTest.SMS_APP, Intent.ACTION_SENDTO, "smsto");
        PanelTest.installApp(app, "com.example.chat", Intent.ACTION_SENDTO, "smsto");
        TestContacts.addData(TestContacts.add("pia", "Pia", 0), Phone.CONTENT_ITEM_TYPE, "333", "2", null, null);
        TestContacts.addData(TestContacts.add("leo", "Leo", 0), Phone.CONTENT_ITEM_TYPE, "444", "2", null, null);
        Contact pia = load("pia", "Sms");
        pia.putFavoritePackage("Sms", "com.example.chat");

        ShareAction sms = ShareAction.forName(panel, "Sms"); // one instance, as a panel slot holds it
        assertTrue(sms.launch(panel, pia, null, 48));
        assertEquals("com.example.chat", shadowOf(panel).getNextStartedActivity().getPackage());
        // The same instance serves a contact with no favourite and must not carry over the
        // previous contact's package.
        assertTrue(sms.launch(panel, load("leo", "Sms"), null, 48));
        assertNull(shadowOf(panel).getNextStartedActivity().getPackage()); // two apps: the system asks
    }

    @Test
    public void dependenciesDecideWhetherTheActionCanRun() {
        long id = TestContacts.add("rai", "Rai", 0);
        TestContacts.addData(id, Phone.CONTENT_ITEM_TYPE, "444", "2", null, null);
        // The email and website values are invalid on purpose, and no SMS or Whatsapp app is
        // installed yet.
        TestContacts.addData(id, Email.CONTENT_ITEM_TYPE, "rai(at)example", "1", null, null);
        TestContacts.addData(id, Website.CONTENT_ITEM_TYPE, "not a site", "7", null, null);
        TestContacts.addData(id, PROFILE + "vnd.com.whatsapp.profile", "wa", null, null, null);
        Contact rai = load("rai", "Sms", "Email", "Browse", "Whatsapp", "Navigate");

        // NoResolversDependency: some installed app must handle the action.
        ShareAction sms = ShareAction.forName(panel, "Sms");
        // With no installed app for SMS the conditions fail, and installing one makes them pass.
        assertFalse(sms.checkConditions(panel));
        PanelTest.installApp(app, PanelTest.SMS_APP, Intent.ACTION_SENDTO, "smsto");
        assertTrue(sms.checkConditions(panel));
        // PackageDependency: the action's app must be installed.
        ShareAction whatsapp = ShareAction.forName(panel, "Whatsapp");
        assertFalse(whatsapp.checkConditions(panel));
        try {
            // Launching while the action's package is missing throws UnsupportedOperationException
            // instead of starting anything.
            whatsapp.launch(panel, rai, null, 48);
            fail("WhatsApp not installed");
        } catch (UnsupportedOperationException expected) {
        }
        PanelTest.installApp(app, "com.whatsapp", null, null);
        assertTrue(whatsapp.checkConditions(panel));
        // NeedTargetDependency: the contact must hold a target of the action's kind.
        assertTrue(sms.checkRules(panel, rai));
        // This contact has no postal address, so Navigate fails its rules.
        assertFalse(ShareAction.forName(panel, "Navigate").checkRules(panel, rai));
        // EmailDependency and WebsiteDependency: the target must be an address / a web address.
        PanelTest.installApp(app, "com.example.mail", Intent.ACTION_SENDTO, "mailto");
        PanelTest.installApp(app, "com.example.browser", Intent.ACTION_VIEW, "http");
        // Both actions have an app that resolves them, but their targets fail validation, so
        // launch throws IllegalArgumentException and nothing starts.
        for (String name : new String[]{"Email", "Browse"}) {
            try {
                ShareAction.forName(panel, name).launch(panel, rai, null, 48);
                fail(name + " with an invalid target");
            } catch (IllegalArgumentException expected) {
            }
        }
        assertNull(shadowOf(panel).getNextStartedActivity());
        // An installed app with no activity for the intent: reported as unsupported.
        shadowOf(app).checkActivities(true);
        try {
            whatsapp.launch(panel, rai, null, 48);
            fail("no activity handles it");
        } catch (UnsupportedOperationException expected) {
        }
    }
}
