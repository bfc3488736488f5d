/*
 * Reads back what VeerPreference actually saved, rather than its in-memory lists. reset empties
 * both stored lists, adds the given actions and then registers itself as a listener. The
 * SharedPreferences from the next change it hears of are kept, and contacts, actions and contact
 * parse the JSON strings stored under the two list keys with Gson. release must follow every
 * reset, since VeerPreference keeps its listeners across tests. Static helpers pump the main
 * looper until a condition holds and collect the texts shown in a view tree.
 */
package it.syvelio.android.veer;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import it.syvelio.android.veer.controller.VeerPreference;
import it.syvelio.android.veer.model.contact.Contact;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

/**
 * The configuration as VeerPreference stored it: its change listener hands on the SharedPreferences
 * it writes to (VeerPreference keeps them in static state across tests). Also clears the favourite
 * lists through VeerPreference's own API, and small view helpers for the details screens.
 */
final class StoredConfiguration implements VeerPreference.ConfigurationListener {

    /**
     * Stays null until a change reaches this listener. json fails the test while it is null, so
     * reading before any save shows up as "nothing was saved".
     */
    private SharedPreferences stored;

    /** Initializes VeerPreference as the app does, empties both favourite lists and listens for saves. */
    static StoredConfiguration reset(String... actions) {
        VeerPreference.initialize(RuntimeEnvironment.getApplication(), false);
        for (Contact contact : VeerPreference.getAllContacts()) {
            VeerPreference.removeContact(contact.lookupKey);
        }
        // Removes the head of the list each round and reads getActions again after every removal,
        // until nothing is left.
        while (!VeerPreference.getActions().isEmpty()) {
            VeerPreference.removeAction(VeerPreference.getActions().get(0));
        }
        // The given actions are appended in argument order to the emptied list.
        for (String action : actions) {
            VeerPreference.addAction(action);
        }
        StoredConfiguration configuration = new StoredConfiguration();
        // Registered only after the lists are set up, so stored is still null until VeerPreference
        // reports a later change.
        VeerPreference.addConfigurationListener(configuration);
        return configuration;
    }

    /**
     * Without this, the listener stays in VeerPreference's static list and keeps hearing later
     * tests' changes.
     */
    void release() {
        VeerPreference.removeConfigurationListener(this);
    }

    /**
     * The limits do not matter for reading back the stored lists, so this does nothing.
     */
    @Override
    public void onConfigurationChanged(int contactsMaxNumber, int actionsMaxNumber, boolean unlockedActions) {
    }

    @Override
    public void onPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Keeps the last SharedPreferences reported. Every read below goes through it, not through
        // VeerPreference's in-memory state.
        stored = sharedPreferences;
    }

    Contact contact(String lookupKey) {
        // Linear search over a freshly parsed list, returning null when no lookup key matches. The
        // argument must not be null, since it is the receiver of equals.
        for (Contact contact : contacts()) {
            if (lookupKey.equals(contact.lookupKey)) {
                return contact;
            }
        }
        return null;
    }

    List<Contact> contacts() {
        // Parsed again on every call, so each result reflects the latest save. When nothing is
        // stored under the key, the string is null and Gson returns null instead of an empty list.
        return new Gson().fromJson(json(R.string.preference_key_contactsv2list), new TypeToken<ArrayList<Contact>>() {}.getType());
    }

    List<String> actions() {
        return new Gson().fromJson(json(R.string.preference_key_actionamelist), new TypeToken<ArrayList<String>>() {}.getType());
    }

    private String json(int keyRes) {
        assertNotNull("nothing was saved", stored);
        // The resource id is first turned into the actual key string. A missing key gives null.
        return stored.getString(RuntimeEnvironment.getApplication().getString(keyRes), null);
    }

    /** Runs the main looper until the condition holds (background loaders post their results to it). */
    static void idleUntil(Callable<Boolean> condition) throws Exception {
        // At most 500 rounds of about 10 ms each, so roughly five seconds. Reaching the limit does
        // not fail here; the caller's own assertion reports it.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One more idle runs messages posted during the last round. It also runs them when the
        // condition already held before the loop ever idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of all TextViews under a view, in layout order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // TextView is tested first, so subclasses such as Button are collected as text and never
        // descended into.
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
