package it.syvelio.android.veer;

import it.syvelio.android.veer.controller.VeerPreference;

import java.lang.reflect.Field;

/**
 * VeerPreference keeps the SharedPreferences it listens to in a static field that initialize sets once per
 * process. Robolectric gives each test a new application with new SharedPreferences but keeps the static, so
 * the old object and its change listener would outlive their test. newProcess drops it, as a new process
 * starts without it; the app has no call for this (it never needs one).
 */
final class TestPreferences {

    private TestPreferences() {
    }

    static void newProcess() throws ReflectiveOperationException {
        Field preferences = VeerPreference.class.getDeclaredField("preferences");
        preferences.setAccessible(true);
        preferences.set(null, null);
    }
}
