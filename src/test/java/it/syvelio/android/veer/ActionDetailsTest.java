/*
 * Robolectric tests of the action details screen. Each test seeds contacts through TestContacts,
 * fake apps through the shadow package manager and saved contacts through VeerPreference, then
 * opens the screen for an action and reads its views. The screen loads asynchronously, so open
 * waits until the progress bar is gone. pick idles the main looper so selection listeners have run
 * before stored choices are checked. Spinner entries are maps whose name key holds the label
 * shown.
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
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import it.syvelio.android.veer.controller.VeerPreference;
import it.syvelio.android.veer.model.contact.Contact;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The action details screen (ActionDetailsActivity + ActionDetailsFragment). */
@RunWith(RobolectricTestRunner.class)
public class ActionDetailsTest {

    /**
     * Robolectric's application, whose shadowed package manager is what installApp fills.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private StoredConfiguration stored;

    @Before
    public void setUp() {
        // TestContacts is installed before any test adds contacts to it.
        TestContacts.install();
        // Each test starts with exactly two actions stored; the removal check expects only the
        // second to remain.
        stored = StoredConfiguration.reset("Sms", "Whatsapp");
    }

    @After
    public void tearDown() {
        // Undoes the reset so no configuration carries over into the next test.
        stored.release();
    }

    @Test
    public void detailsDescribeTheActionAndSaveRunWithAndRunOnPerContactThenRemove() throws Exception {
        long ada = TestContacts.add("ada", "Ada Lovelace", 0);
        // Two numbers give the first contact's Run on spinner two numbers besides Choose every
        // time.
        TestContacts.addData(ada, Phone.CONTENT_ITEM_TYPE, "+39 333 111", "2", null, null);
        TestContacts.addData(ada, Phone.CONTENT_ITEM_TYPE, "+39 02 222", "3", null, null);
        // The second contact has a single phone, so its target spinner lists only that number,
        // with no Choose every time entry.
        TestContacts.addWithPhoneAndEmail("bob", "Bob Smith", "+39 333 999", "bob@example.com");
        // Two apps answering SENDTO with smsto make the Run with spinner list both after the
        // default entry.
        installApp("com.example.texts", "Texts", smsFilter());
        installApp("com.example.chat", "Chat", smsFilter());
        // Rows appear in the order contacts are added, so row 0 is the first contact.
        VeerPreference.addContact("ada");
        VeerPreference.addContact("bob");

        ActionDetailsActivity activity = open("Sms");

        assertEquals("Writes an SMS to the contact's phone number.",
                ((android.widget.TextView) activity.findViewById(R.id.description)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.problemsLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        View adaRow = row(activity, 0);
        View bobRow = row(activity, 1);
        assertEquals("Ada Lovelace", texts(adaRow).get(0));
        assertEquals("Bob Smith", texts(bobRow).get(0));
        Spinner adaApps = adaRow.findViewById(R.id.runWithSpinner);
        Spinner adaTargets = adaRow.findViewById(R.id.runOnSpinner);
        assertEquals(View.VISIBLE, adaApps.getVisibility());
        // App order is not asserted, only that the default entry comes first.
        assertEquals(Set.of("Use the default app", "Run with Texts", "Run with Chat"), Set.copyOf(names(adaApps)));
        assertEquals("Use the default app", names(adaApps).get(0));
        assertEquals(List.of("Choose every time", "Run on +39 333 111", "Run on +39 02 222"), names(adaTargets));
        assertEquals(List.of("Run on +39 333 999"), names((Spinner) bobRow.findViewById(R.id.runOnSpinner)));

        // pick idles the looper, so the selection listener has saved the choice before the asserts
        // below.
        pick(adaApps, "Run with Chat");
        pick(adaTargets, "Run on +39 02 222");
        assertEquals("com.example.chat", stored.contact("ada").getFavoritePackage("Sms"));
        // The saved target is the number with its spaces removed: +39 02 222 becomes +3902222.
        assertEquals("+3902222", stored.contact("ada").getFavoriteTarget("Sms"));
        // Choices are per contact; the untouched contact keeps none.
        assertEquals(null, stored.contact("bob").getFavoritePackage("Sms"));

        // Opened again, the screen shows the saved choices.
        activity = open("Sms");
        // A new activity preselects the saved package and target in the first row's spinners.
        assertEquals(List.of("Run with Chat"), texts(((Spinner) row(activity, 0).findViewById(R.id.runWithSpinner)).getSelectedView()));
        assertEquals(List.of("Run on +39 02 222"), texts(((Spinner) row(activity, 0).findViewById(R.id.runOnSpinner)).getSelectedView()));

        // Removing the action finishes the screen and drops it from both the stored configuration
        // and VeerPreference's list.
        activity.findViewById(R.id.action_remove).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(List.of("Whatsapp"), stored.actions());
        assertEquals(List.of("Whatsapp"), VeerPreference.getActions());
    }

    @Test
    public void unmetPreconditionsAreListedAndAnAppBoundActionOffersNoRunWith() throws Exception {
        TestContacts.addWithPhoneAndEmail("ada", "Ada Lovelace", "+39 333 111", "ada@example.com");
        VeerPreference.addContact("ada");

        // The app-bound action's required app is not installed, so it appears as the only listed
        // problem.
        ActionDetailsActivity activity = open("Whatsapp");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.problemsLayout).getVisibility());
        assertEquals(List.of("This action needs WhatsApp. Install it"), texts(activity.findViewById(R.id.problemsContainer)));
        // An action bound to one app hides the Run with spinner.
        assertEquals(View.GONE, row(activity, 0).findViewById(R.id.runWithSpinner).getVisibility());
        // The target spinner holds only the No target placeholder.
        assertEquals(List.of("No target"), names((Spinner) row(activity, 0).findViewById(R.id.runOnSpinner)));

        // With no app answering smsto, the screen reports that no app can run the action, and Run
        // with shows one placeholder.
        activity = open("Sms");
        assertEquals(List.of("No installed app can do this action."), texts(activity.findViewById(R.id.problemsContainer)));
        assertEquals(List.of("No compatible app found"), names((Spinner) row(activity, 0).findViewById(R.id.runWithSpinner)));
    }

    @Test
    public void savedChoicesArePreselectedAndPlaceholderRowsOrNoSelectionClearThem() throws Exception {
        long id = TestContacts.add("ada", "Ada Lovelace", 0);
        TestContacts.addData(id, Phone.CONTENT_ITEM_TYPE, "+39 333 111", "2", null, null);
        TestContacts.addData(id, Phone.CONTENT_ITEM_TYPE, "+39 02 222", "3", null, null);
        installApp("com.example.texts", "Texts", smsFilter());
        installApp("com.example.chat", "Chat", smsFilter());
        VeerPreference.addContact("ada");
        // Choices are saved through VeerPreference before the screen opens, so the test checks
        // loading rather than picking.
        Contact ada = VeerPreference.findContactByLookupKey("ada");
        ada.putFavoritePackage("Sms", "com.example.chat");
        // Stored in the same spaceless form the screen itself saves.
        ada.putFavoriteTarget("Sms", "+3902222");
        VeerPreference.updateContact(ada);

        ActionDetailsActivity activity = open("Sms");
        Spinner apps = row(activity, 0).findViewById(R.id.runWithSpinner);
        Spinner targets = row(activity, 0).findViewById(R.id.runOnSpinner);
        assertEquals(List.of("Run with Chat"), texts(apps.getSelectedView()));
        assertEquals(List.of("Run on +39 02 222"), texts(targets.getSelectedView()));

        // No target selected clears the target and keeps the app.
        targets.getOnItemSelectedListener().onNothingSelected(targets);
        // Asserted right after the listener call with no looper idle, so that save happens
        // synchronously.
        assertNull(stored.contact("ada").getFavoriteTarget("Sms"));
        assertEquals("com.example.chat", stored.contact("ada").getFavoritePackage("Sms"));

        pick(targets, "Run on +39 333 111");
        assertEquals("+39333111", stored.contact("ada").getFavoriteTarget("Sms"));
        // Both placeholder rows are picked before either value is checked; each one clears its own
        // saved value.
        pick(targets, "Choose every time");
        pick(apps, "Use the default app");
        assertNull(stored.contact("ada").getFavoriteTarget("Sms"));
        assertNull(stored.contact("ada").getFavoritePackage("Sms"));
    }

    private ActionDetailsActivity open(String action) throws Exception {
        // setup runs create, start and resume on a new activity, so a reopened screen shows what
        // was persisted rather than earlier view state.
        VeerPreference.saveConfiguration(null);
        Intent intent = new Intent(app, ActionDetailsActivity.class).putExtra("e_aid", action);
        final ActionDetailsActivity activity = Robolectric.buildActivity(ActionDetailsActivity.class, intent).setup().get();
        // Loading counts as finished once the progress bar is GONE.
        idleUntil(() -> activity.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return activity;
    }

    private static View row(ActionDetailsActivity activity, int index) {
        // One row per saved contact, as children of the contact options container.
        return ((ViewGroup) activity.findViewById(R.id.contactOptionsContainer)).getChildAt(index);
    }

    private static List<String> names(Spinner spinner) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) {
            // Each item is a map; its name entry is the label the tests compare.
            names.add((String) ((Map<?, ?>) spinner.getItemAtPosition(i)).get("name"));
        }
        return names;
    }

    private static void pick(Spinner spinner, String name) {
        // The spinner selects by position, so the label is turned into an index first.
        spinner.setSelection(names(spinner).indexOf(name));
        // Runs the posted selection callbacks so their saves are visible to the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static IntentFilter smsFilter() {
        // Implicit activity resolution needs the default category, so without it the fake apps
        // would not be found.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("smsto");
        return filter;
    }

    /** Installs an app, with one activity answering the filter when one is given. */
    private void installApp(String packageName, String label, IntentFilter filter) {
        // The label set here is what the screen shows as Run with Texts or Run with Chat.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        // Without a filter the package is installed but answers no intent.
        if (filter != null) {
            ComponentName component = new ComponentName(packageName, packageName + ".Main");
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(component).nonLocalizedLabel = label;
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
        }
    }
}
