/*
 * Reaches VeerPreference's private static fields by reflection. reset sets the stored preferences,
 * billingChecked and freeUser to null and empties the listener list. stored returns the
 * preferences field itself. A renamed or missing field becomes an AssertionError, which fails the
 * test.
 */
package it.syvelio.android.veer;

import android.content.SharedPreferences;

import it.syvelio.android.veer.controller.VeerPreference;

import java.lang.reflect.Field;
import java.util.List;

/**
 * VeerPreference keeps the stored configuration in static fields, which outlive the application
 * Robolectric makes for each test: this forgets them, so the next initialize reads the new
 * test's preferences as a fresh start of the app would.
 */
public final class TestPreferences {

    private TestPreferences() {
    }

    public static void reset() {
        try {
            for (String name : new String[]{"preferences", "billingChecked", "freeUser"}) {
                Field field = VeerPreference.class.getDeclaredField(name);
                field.setAccessible(true);
                // Setting null needs reference-typed fields. A primitive field would throw
                // IllegalArgumentException, which the catch below does not wrap.
                field.set(null, null);
            }
            // The listener list is emptied in place rather than replaced, so it must already
            // exist.
            Field listeners = VeerPreference.class.getDeclaredField("listeners");
            listeners.setAccessible(true);
            ((List<?>) listeners.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The SharedPreferences VeerPreference saves into (held statically since its first initialize). */
    public static SharedPreferences stored() {
        try {
            Field field = VeerPreference.class.getDeclaredField("preferences");
            field.setAccessible(true);
            return (SharedPreferences) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
