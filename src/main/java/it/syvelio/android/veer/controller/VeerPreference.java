/*
 * Keeps the app's settings in memory as typed wrappers over the default SharedPreferences, and
 * derives purchase-based limits from an in-app billing inventory. initialize must run first: it
 * resolves each wrapper's key from a string resource, migrates older stored keys, loads every
 * wrapper listed in allPreferences and registers a change listener that reloads the changed entry
 * and drives service, component and analytics side effects. Setters change only memory and mark a
 * wrapper changed; saveConfiguration later writes every changed wrapper through one editor. A
 * background billing check raises the contact and action limits and tells registered
 * ConfigurationListeners.
 */
package it.syvelio.android.veer.controller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.support.design.widget.Snackbar;
import android.support.v7.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import it.syvelio.android.veer.R;
import it.syvelio.android.veer.VeerApplication;
import it.syvelio.android.veer.VeerContactAppWidgetProvider;
import it.syvelio.android.veer.VeerService;
import it.syvelio.android.veer.model.action.ShareAction;
import it.syvelio.android.veer.model.contact.Contact;
import it.syvelio.android.veer.model.ui.ContactWidgetConfiguration;
import it.syvelio.android.veer.model.ui.SphereStyle;
import it.syvelio.android.veer.util.Analytics;
import it.syvelio.android.veer.util.ErrorReporting;
import it.syvelio.android.veer.util.billing.BillingClient;
import it.syvelio.android.veer.util.billing.BillingHelper;
import it.syvelio.android.veer.util.billing.BillingInventory;
import it.syvelio.android.veer.util.billing.BillingResult;
import it.syvelio.android.veer.util.billing.IabException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class VeerPreference {
    /**
     * Built only to be handed to error reporting when a list wrapper's index-based method gets a
     * bad index, so the report carries the preference key and the list size at that moment.
     */
    public static class ManagedArrayListPreferenceIndexOutOfBoundsException extends Exception {
        public ManagedArrayListPreferenceIndexOutOfBoundsException(ArrayListPreference preference, int index) {
            super("Index " + index + " is out of bounds. Preference " + preference.getKey() + " size is " + preference.size2());
        }
    }

    /**
     * One stored setting: the string resource id gives the SharedPreferences key, the runtime type
     * of defaultValue picks the typed getter and putter, and optional bounds limit Comparable
     * values. changed marks values set since the last save, so saveConfiguration writes only
     * those.
     */
    private static class Preference2<T> {
        protected final int keyResId;
        protected final T defaultValue;
        protected String key;
        /**
         * Held as Object so ArrayListPreference can keep a list here; it stays null until load or
         * set2 stores something, and get2 then falls back to defaultValue.
         */
        protected Object value;
        protected final T minValue;
        protected final T maxValue;
        protected boolean changed = false;

        public Preference2(int keyResId, T defaultValue, T minValue, T maxValue) {
            this.keyResId = keyResId;
            this.defaultValue = defaultValue;
            this.minValue = minValue;
            this.maxValue = maxValue;
        }

        /**
         * Must run before load or save, since both use key; initialize calls it for every entry of
         * allPreferences.
         */
        public void loadKey(Context context) {
            key = context.getString(keyResId);
        }

        @SuppressWarnings("unchecked")
        public void load(SharedPreferences preferences) {
            // The type of defaultValue, not of T, chooses the getter; a default of any other type
            // leaves value untouched.
            if (defaultValue instanceof String)
                value = preferences.getString(key, (String) defaultValue);
            else if (defaultValue instanceof Long)
                value = preferences.getLong(key, (Long) defaultValue);
            else if (defaultValue instanceof Float)
                value = preferences.getFloat(key, (Float) defaultValue);
            else if (defaultValue instanceof Integer)
                value = preferences.getInt(key, (Integer) defaultValue);
            else if (defaultValue instanceof Boolean)
                value = preferences.getBoolean(key, (Boolean) defaultValue);
        }

        public boolean isChanged() {
            return changed;
        }

        public int getKeyResId() {
            return keyResId;
        }

        public String getKey() {
            return key;
        }


        /**
         * Clamps on every read as well, so an out-of-range stored value is still bounded: a stored
         * 12 for contactsMaxNumber, bounded 5 to 10, reads as 10.
         */
        public T get2() {
            return value != null ? clamp((T) value) : defaultValue;
        }

        /**
         * Compares the raw argument with the current value, and only a difference marks the entry
         * changed, so setting the same value again causes no write. The stored value is clamped,
         * for example 1.3F for a handle fraction becomes 1F.
         */
        public void set2(Object value) {
            if (this.value == null || !this.value.equals(value)) {
                changed = true;
                this.value = clamp((T) value);
            }
        }

        @SuppressWarnings("unchecked")
        private T clamp(T value) {
            // Bounds apply only when the default is Comparable and that bound is non-null; entries
            // built with null bounds pass values through unchanged.
            if (defaultValue instanceof Comparable) {
                if (minValue != null && ((Comparable)value).compareTo(minValue) < 0)
                    return minValue;
                if (maxValue != null && ((Comparable)value).compareTo(maxValue) > 0)
                    return maxValue;
            }
            return value;
        }

        /**
         * Writes the in-memory value, not the default, into the caller's editor and returns it for
         * chaining; nothing is persisted until the caller commits or applies. Clearing changed
         * lets saveConfiguration skip this entry next time.
         */
        public SharedPreferences.Editor save(SharedPreferences.Editor editor) {
            if (defaultValue instanceof String) {
                editor.putString(key, (String) value);
            } else if (defaultValue instanceof Long) {
                editor.putLong(key, (Long) value);
            } else if (defaultValue instanceof Float) {
                editor.putFloat(key, (Float) value);
            } else if (defaultValue instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else if (defaultValue instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            }

            changed = false;

            return editor;
        }
    }

    /**
     * Guards the one-time loading in initialize so two concurrent callers don't both migrate and
     * register a listener.
     */
    private final static Object preferencesLock = new Object();
    /**
     * Shared by the static list preferences for their JSON conversion.
     */
    private final static Gson gson = new Gson();
    // declare preferences members before to be initialized

    private static final Preference2<Integer> contactsMaxNumber =
            new Preference2<Integer>(R.string.preference_key_contactsmaxnumber, 5, 5, 10);

    /**
     * Both limits start at 5 and are bounded 5 to 10; VerifyPurchasesTask raises them to 10 for
     * paying users.
     */
    private static final Preference2<Integer> actionsMaxNumber =
            new Preference2<Integer>(R.string.preference_key_actionsmaxnumber, 5, 5, 10);

    private static final Preference2<Boolean> unlockedActions =
            new Preference2<Boolean>(R.string.preference_key_unlockedactions, false, null, null);

    /**
     * The whole contact list is stored as one JSON array string under a single key.
     */
    private static final ArrayListPreference<Contact> contacts =
            new ArrayListPreference<Contact>(gson, R.string.preference_key_contactsv2list, new ArrayList<Contact>(), new TypeToken<ArrayList<Contact>>(){});

    private static final ArrayListPreference<String> actions =
            new ArrayListPreference<String>(gson, R.string.preference_key_actionamelist, new ArrayList<String>(), new TypeToken<ArrayList<String>>(){});

    /**
     * -1 means no position stored yet; getLastPosition also bounds it by the contact count.
     */
    private static final Preference2<Integer> lastPosition =
            new Preference2<Integer>(R.string.preference_key_position_last, -1, null, null);

    /**
     * Vertical fraction for the handle, kept separately per orientation and bounded to 0..1.
     */
    private static final Preference2<Float> handleFractionYPortrait =
            new Preference2<Float>(R.string.preference_key_handlefractiony_portrait, 0.25F, 0F, 1F);

    private static final Preference2<Float> handleFractionYLandscape =
            new Preference2<Float>(R.string.preference_key_handlefractiony_landscape, 0.25F, 0F, 1F);

    private static final Preference2<Boolean> vibrateEnabled =
            new Preference2<Boolean>(R.string.preference_key_vibrate, true, null, null);

    private static final Preference2<Boolean> leftHandedEnabled =
            new Preference2<Boolean>(R.string.preference_key_lefthandedness, false, null, null);

    private static final Preference2<Boolean> handleNotification =
            new Preference2<Boolean>(R.string.preference_key_handlenotification, false, null, null);

    /**
     * Stored as a string: the change listener stops the service for "8" and otherwise starts it
     * and sends this value. A true legacy launch-mode-handle flag migrates to the default "0".
     */
    private static final Preference2<String> launchModeHandleVisibility =
            new Preference2<String>(R.string.preference_key_launchmodehandlevisibility, "0", null, null);

    /**
     * Snap sides default to 1 and have no bounds.
     */
    private static final Preference2<Integer> handleSnapSidePortrait =
            new Preference2<Integer>(R.string.preference_key_handlesnapside_portrait, 1, null, null);

    private static final Preference2<Integer> handleSnapSideLandscape =
            new Preference2<Integer>(R.string.preference_key_handlesnapside_landscape, 1, null, null);

    private static final ArrayListPreference<ContactWidgetConfiguration> contactWidgetConfigurations =
            new ArrayListPreference<ContactWidgetConfiguration>(gson, R.string.preference_key_contactwidget_configurations, new ArrayList<ContactWidgetConfiguration>(), new TypeToken<ArrayList<ContactWidgetConfiguration>>(){});

    /**
     * Keeps a whole ArrayList as one JSON string. The mutators cast value without a null check, so
     * load must have run before any of them. getList and get2 hand out copies, so edits by callers
     * never reach the stored list; only the methods here mark the entry changed.
     */
    private static class ArrayListPreference<T> extends Preference2/*<ArrayList<T>>*/ {
        private final Gson gson;
        private final Type type;

        @Override
        public Object get2() {
            return getList();
        }

        /**
         * The TypeToken keeps the element type for Gson, which cannot recover it from the erased
         * generic list type.
         */
        public ArrayListPreference(Gson gson, int keyResId, ArrayList<T> defaultValue, TypeToken<ArrayList<T>> typeToken) {
            super(keyResId, defaultValue, null, null);

            this.gson = gson;
            this.type = typeToken.getType();
        }

        @SuppressWarnings("unchecked")
        @Override
        public void load(SharedPreferences preferences) {
            // An absent key is read as an empty string, which Gson turns into null, and unparsable
            // JSON is queued as an error; both fall back to a copy of defaultValue. Copying keeps
            // later mutations off the shared default list.
            ArrayList<T> list = null;

            try {
                list = gson.fromJson(preferences.getString(key, ""), type);
            } catch (Exception e) {
                ErrorReporting.PendingErrors.queue("TAG_303", e);
            }

            value = new ArrayList<T>(list != null ? list : (ArrayList<T>) defaultValue);
        }

        /**
         * Returns a fresh copy on each call, so loops over it stay stable while the wrapper is
         * edited.
         */
        public ArrayList<T> getList() {
            return new ArrayList<T>((ArrayList<T>) (value != null ? value : defaultValue));
        }

        @SuppressWarnings("unchecked")
        @Override
        @Deprecated
        public void set2(Object list) {
            // Replaces the contents in place, keeping the same ArrayList behind value.
            changed = true;
            ((ArrayList<T>) value).clear();
            ((ArrayList<T>) value).addAll((ArrayList<T>) list);
        }

        public void clear()
        {
            changed = true;
            ((ArrayList<T>) value).clear();
        }

        public void add(T item) {
            changed = true;
            ((ArrayList<T>) value).add(item);
        }

        public void addAll(Collection<T> collection) {
            changed = true;
            ((ArrayList<T>) value).addAll(collection);
        }

        /**
         * changed is set before the attempt, so even a bad index marks the entry for saving. A bad
         * index is reported with the managed exception and yields null instead of throwing;
         * callers treat null as failure.
         */
        public T removeAt(int position) {
            changed = true;

            try {
                return ((ArrayList<T>) value).remove(position);
            } catch (IndexOutOfBoundsException e) {
                ErrorReporting.PendingErrors.reportAndFlush(VeerApplication.getAppContext(), "TAG_303", new ManagedArrayListPreferenceIndexOutOfBoundsException(this, position));
            }

            return null;
        }

        public boolean contains2(T object) {
            return ((ArrayList<T>) value).contains(object);
        }

        public int size2() {
            return ((ArrayList<T>) value).size();
        }

        public void swap(int a, int b) {
            changed = true;
            // Unlike removeAt, get and replace, a bad index throws here.
            Collections.swap((ArrayList<T>) value, a, b);
        }

        public int indexOf(T object) {
            return ((ArrayList<T>) value).indexOf(object);
        }

        /**
         * Read-only, so changed is untouched; a bad index is reported and returns null.
         */
        public T get(int position) {
            try {
                return ((ArrayList<T>) value).get(position);
            } catch (IndexOutOfBoundsException e) {

                ErrorReporting.PendingErrors.reportAndFlush(VeerApplication.getAppContext(), "TAG_303", new ManagedArrayListPreferenceIndexOutOfBoundsException(this, position));
            }

            return null;
        }

        /**
         * Returns the element that was replaced, or null after reporting a bad index.
         */
        public T replace(int position, T object) {
            changed = true;

            try {
                return ((ArrayList<T>) value).set(position, object);
            } catch (IndexOutOfBoundsException e) {
                ErrorReporting.PendingErrors.reportAndFlush(VeerApplication.getAppContext(), "TAG_303", new ManagedArrayListPreferenceIndexOutOfBoundsException(this, position));
            }

            return null;
        }

        /**
         * Serialises with the stored type so the element classes come back intact through load.
         */
        @Override
        public SharedPreferences.Editor save(SharedPreferences.Editor editor) {
            editor.putString(key, gson.toJson(value, type));
            return editor;
        }
    }

    /**
     * Every preference that initialize keys, notifyChanged loads and saveConfiguration writes must
     * be listed here, or its key stays null. The fields are declared above this initialiser
     * because static fields initialise in source order; a field declared later would still be null
     * when added.
     */
    private static final ArrayList<Preference2<?>> allPreferences = new ArrayList<Preference2<?>>() {{
        add(contactsMaxNumber);
        add(actionsMaxNumber);
        add(unlockedActions);
        add(contacts);
        add(actions);
        add(lastPosition);
        add(handleFractionYPortrait);
        add(handleFractionYLandscape);
        add(vibrateEnabled);
        add(leftHandedEnabled);
        add(handleNotification);
        add(launchModeHandleVisibility);
        add(handleSnapSidePortrait);
        add(handleSnapSideLandscape);
        add(contactWidgetConfigurations);
    }};

    /**
     * Held in a static field because SharedPreferences keeps only a weak reference to registered
     * listeners; without it the listener could be collected.
     */
    private static SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;
    /**
     * A non-null value also marks initialize as done, and saveConfiguration needs it set.
     */
    private static SharedPreferences preferences; // defaulted to null
    /**
     * Notified in registration order by the billing task and by the change listener; duplicates
     * are not filtered.
     */
    private static ArrayList<VeerPreference.ConfigurationListener> listeners = new ArrayList<>();
    private static final Object billingLock = new Object();
    /**
     * null before any check; set true when a check starts or succeeds and false when setup or the
     * inventory query fails, so a later initialize tries again.
     */
    private static Boolean billingChecked;
    /**
     * null until a billing check gets an inventory; then true only when neither SKU is active.
     */
    private static Boolean freeUser;

    /**
     * onConfigurationChanged comes from the billing task after new limits are saved;
     * onPreferenceChanged comes for each stored key change after its in-memory entry has been
     * reloaded.
     */
    public interface ConfigurationListener {
        void onConfigurationChanged(int contactsMaxNumber, int actionsMaxNumber, boolean unlockedActions);
        void onPreferenceChanged(SharedPreferences sharedPreferences, String key);
    }

    /**
     * Runs the inventory query on a background thread and applies the outcome on the main thread
     * through onPostExecute.
     */
    private static class VerifyPurchasesTask extends AsyncTask<BillingClient,Object,Boolean> {
        @SuppressLint("CommitPrefEdits")
        @Override
        protected Boolean doInBackground(BillingClient... params) {
            Context context = VeerApplication.getAppContext();
            // The client comes from checkPurchases after a successful setup and is disposed once
            // the result is recorded.
            BillingClient billingClient = params[0];
            BillingInventory inventory = null;

            // A failed query is reported and leaves inventory null, which takes the failure branch
            // and makes the task return false.
            try {
                inventory = billingClient.queryInventory(false, null);
            } catch (IabException | IllegalStateException e) {
                ErrorReporting.PendingErrors.reportAndFlush(VeerApplication.getAppContext(), "TAG_303", e);
            }

            if (inventory != null) {
                boolean hasLifetimePass = BillingHelper.isSkuActive(billingClient, inventory, "lifetime_pass_lvl1", true);
                Analytics.setCustomDimension4(context, hasLifetimePass ? "1" : "0");

                boolean hasSlotsPack = BillingHelper.isSkuActive(billingClient, inventory, "slots_pack_lvl1", true);
                Analytics.setCustomDimension3(context, hasSlotsPack ? "1" : "0");

                // Either SKU counts as paying.
                Analytics.setCustomDimension2(context, !hasSlotsPack && !hasLifetimePass ? "free" : "paying");

                freeUser = !(hasLifetimePass || hasSlotsPack);

                // Limits start from the defaults and gain 5 each with either SKU: 5 becomes 10,
                // which is also the upper bound, and actions unlock.
                int contactsMaxNumber = VeerPreference.contactsMaxNumber.defaultValue;
                int actionsMaxNumber = VeerPreference.actionsMaxNumber.defaultValue;
                boolean unlockedActions = VeerPreference.unlockedActions.defaultValue;

                if (hasSlotsPack || hasLifetimePass) {
                    contactsMaxNumber += 5;
                    actionsMaxNumber += 5;
                    unlockedActions = true;
                }

                // set2 marks an entry changed only when the value differs, which
                // onPurchasesVerified uses to decide whether anything must be saved or announced.
                VeerPreference.contactsMaxNumber.set2(contactsMaxNumber);
                VeerPreference.actionsMaxNumber.set2(actionsMaxNumber);
                VeerPreference.unlockedActions.set2(unlockedActions);

                billingChecked = true;
            } else {
                billingChecked = false;
            }

            billingClient.dispose();

            return inventory != null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onPurchasesVerified(result);
        }

        /**
         * Saves and notifies only when the query succeeded and at least one limit actually moved,
         * so repeated checks with the same outcome stay silent.
         */
        protected void onPurchasesVerified(Boolean result) {
            if (result &&
                    (contactsMaxNumber.isChanged() || actionsMaxNumber.isChanged() || unlockedActions.isChanged())) {
                saveConfiguration(null);

                for (VeerPreference.ConfigurationListener listener : listeners) {
                    listener.onConfigurationChanged(contactsMaxNumber.get2(), actionsMaxNumber.get2(), unlockedActions.get2());
                }
            }
        }
    }

    /**
     * Undo action for the saved-configuration snackbar. It snapshots the stored contacts and
     * actions when created, which saveConfiguration does before applying its edits, so the
     * snapshot holds the previously persisted lists.
     */
    private static class BackupClickListener implements View.OnClickListener {
        private ArrayListPreference<Contact> contactsBackup;
        private ArrayListPreference<String> actionsBackup;

        public BackupClickListener(Context context, SharedPreferences preferences) {
            Gson gson = new Gson();

            // Separate wrappers under the same keys, so loading them reads storage without
            // touching the live lists.
            contactsBackup = new ArrayListPreference<Contact>(gson, contacts.getKeyResId(), new ArrayList<Contact>(), new TypeToken<ArrayList<Contact>>(){});
            contactsBackup.loadKey(context);
            contactsBackup.load(preferences);

            actionsBackup = new ArrayListPreference<String>(gson, actions.getKeyResId(), new ArrayList<String>(), new TypeToken<ArrayList<String>>(){});
            actionsBackup.loadKey(context);
            actionsBackup.load(preferences);
        }

        @Override
        public void onClick(View v) {
            // Clear followed by addAll marks the live lists changed, so the save below writes the
            // restored lists back.
            contacts.clear();
            contacts.addAll(contactsBackup.getList());

            actions.clear();
            actions.addAll(actionsBackup.getList());

            saveConfiguration(null);
        }
    }

    @SuppressLint("CommitPrefEdits")
    public static void initialize(Context context, boolean hasGoogleSearch) {
        if (!hasGoogleSearch) {
            synchronized (billingLock) {
                if (billingChecked == null || !billingChecked) {
                    // Set before the asynchronous check so a second caller doesn't start another;
                    // checkPurchases or the task set it to false on failure.
                    billingChecked = true;
                    checkPurchases(context);
                }
            }
        }

        synchronized (preferencesLock) {
            if (preferences == null) {
                // With readAgain false, the XML defaults are applied only on first use and leave
                // user values alone.
                PreferenceManager.setDefaultValues(context, R.xml.settings, false);

                // Keys must be resolved before any load or save below.
                for (Preference2<?> preference : allPreferences) {
                    preference.loadKey(context);
                }

                preferences = PreferenceManager.getDefaultSharedPreferences(context);

                // init contacts from single contacts preference
                if (preferences.contains(context.getString(R.string.preference_key_contactidlist))) {
                    // Moves the older pair of parallel lists, ids and styles, into the single
                    // contacts list. Existing contacts are loaded first and migrated ones
                    // appended; styles pair by index and a missing style gets a new SphereStyle,
                    // so ids [a, b] with styles [s1] give a with s1 and b with a fresh style.
                    Gson gson = new Gson();

                    ArrayList<String> contactIds = gson.fromJson(
                            preferences.getString(context.getString(R.string.preference_key_contactidlist), ""),
                            new TypeToken<ArrayList<String>>(){}.getType());
                    ArrayList<SphereStyle> contactStyles = gson.fromJson(
                            preferences.getString(context.getString(R.string.preference_key_contactstylelist), ""),
                            new TypeToken<ArrayList<SphereStyle>>(){}.getType());

                    contacts.load(preferences);

                    for (int i = 0; i < contactIds.size(); i++) {
                        Contact contact = new Contact();
                        contact.lookupKey = contactIds.get(i);
                        contact.style = i < contactStyles.size() ? contactStyles.get(i) : new SphereStyle();

                        contacts.add(contact);
                    }

                    // One commit writes the new list and removes both old keys, so the migration
                    // does not run again on the next start.
                    contacts.save(preferences.edit())
                            .remove(context.getString(R.string.preference_key_contactidlist))
                            .remove(context.getString(R.string.preference_key_contactstylelist))
                            .commit();
                }

                // migrate the launch mode handle preference to the launch mode handle visibility preference
                if (preferences.contains(context.getString(R.string.preference_key_launchmodehandle))) {
                    // The old boolean maps to the visibility string, true to "0" and false to "8",
                    // and the old key is removed in the same commit.
                    Boolean launchModeHandle = preferences.getBoolean(context.getString(R.string.preference_key_launchmodehandle), true);

                    launchModeHandleVisibility.set2(launchModeHandle ? "0" : "8");

                    launchModeHandleVisibility.save(preferences.edit())
                            .remove(context.getString(R.string.preference_key_launchmodehandle))
                            .commit();
                }

                // Registered after both migrations, so their commits do not pass through it.
                preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
                    @Override
                    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                        Context context = VeerApplication.getAppContext();

                        // Reloads first, so the getters used below see the new value rather than
                        // the cached one.
                        notifyChanged(key);

                        // Usage statistics are opted out when that switch is off; the read
                        // defaults to true.
                        if (context.getString(R.string.preference_key_usagestatistics).equals(key)) {
                            Analytics.setOptOut(context, !sharedPreferences.getBoolean(key, true));
                        } else if (context.getString(R.string.preference_key_launchmodehandlevisibility).equals(key)) {
                            String visibility = getLaunchModeHandleVisibility();

                            if ("8".equals(visibility)) {
                                VeerService.stop(context);
                            } else {
                                VeerService.start(context);
                                VeerService.sendLaunchModeVisibility(context, visibility);
                            }
                        } else if (context.getString(R.string.preference_key_handlenotification).equals(key)) {
                            VeerService.sendNotificationPreference(context, isHandleNotificationEnabled());
                        } else if (context.getString(R.string.preference_key_launchmodehome).equals(key)) {
                            // Enables or disables this entry component to follow the switch;
                            // DONT_KILL_APP keeps the running process alive.
                            context.getPackageManager().setComponentEnabledSetting(new ComponentName("it.syvelio.android.veer", "it.syvelio.android.veer.VeerPanelLauncher"),
                                    sharedPreferences.getBoolean(key, true) ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                                    PackageManager.DONT_KILL_APP);
                        } else if (context.getString(R.string.preference_key_launchmodeassistant).equals(key)) {
                            context.getPackageManager().setComponentEnabledSetting(new ComponentName("it.syvelio.android.veer", "it.syvelio.android.veer.VeerPanelAssist"),
                                sharedPreferences.getBoolean(key, true) ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                                PackageManager.DONT_KILL_APP);
                        }

                        for (VeerPreference.ConfigurationListener listener : listeners) {
                            listener.onPreferenceChanged(sharedPreferences, key);
                        }
                    }
                };

                preferences.registerOnSharedPreferenceChangeListener(preferenceListener);

                // Loads every entry, filling the in-memory values for the first time.
                notifyChanged(null);
            }
        }
    }

    /**
     * Setup runs asynchronously; a failed setup clears billingChecked so a later initialize
     * retries, and success hands the client to VerifyPurchasesTask.
     */
    public static void checkPurchases(Context context) {
        final BillingClient billingClient = new BillingClient(context, BillingHelper.getPublicKey());

        billingClient.startSetup(new BillingClient.OnSetupFinishedListener() {
            @Override
            public void onSetupFinished(BillingResult requestResult) {
                if (!requestResult.isSuccess()) {
                    billingChecked = false;
                    return;
                }

                new VerifyPurchasesTask().execute(billingClient);
            }
        });
    }

    /**
     * A key reloads just the matching entry, and keys not in allPreferences, such as the usage
     * statistics switch, reload nothing; null reloads all.
     */
    private static void notifyChanged(String key) {
        if (key != null) {
            for (Preference2<?> preference : allPreferences) {
                if (key.equals(preference.getKey())) {
                    preference.load(preferences);
                    break;
                }
            }
        } else {
            for (Preference2<?> preference : allPreferences) {
                preference.load(preferences);
            }
        }
    }

    /**
     * Requires initialize to have set preferences. With an activity it first shows an undo
     * snackbar whose listener snapshots storage before these edits land. Only changed entries go
     * into one editor, applied asynchronously; the change listener then reloads each key whose
     * stored value changed.
     */
    public static void saveConfiguration(Activity activity) {
        if (activity != null) {
            Snackbar.make(activity.findViewById(R.id.content), R.string.label_configuration_saved, Snackbar.LENGTH_LONG)
                    .setAction(R.string.action_undo, new BackupClickListener(activity.getApplicationContext(), preferences)).show();
        }

        SharedPreferences.Editor editor = preferences.edit();

        for (Preference2<?> preference : allPreferences) {
            if (preference.isChanged()) {
                preference.save(editor);
            }
        }

        editor.apply();
    }

    public static void addConfigurationListener(VeerPreference.ConfigurationListener listener) {
        listeners.add(listener);
    }

    public static void removeConfigurationListener(VeerPreference.ConfigurationListener listener) {
        listeners.remove(listener);
    }

    public static int getContactsMaxNumber() {
        return contactsMaxNumber.get2();
    }

    public static int getActionsMaxNumber() {
        return actionsMaxNumber.get2();
    }

    public static boolean isUnlockedActions() {
        return unlockedActions.get2();
    }

    /**
     * Returns null until a billing check has completed with an inventory.
     */
    public static Boolean isFreeUser() {
        return freeUser;
    }

    public static float getHandleFractionY(DisplayMetrics metrics) {
        // Height greater than width counts as portrait; a square screen uses the landscape entry.
        if (metrics.heightPixels > metrics.widthPixels) { // portrait
            return handleFractionYPortrait.get2();
        } else { // landscape
            return handleFractionYLandscape.get2();
        }
    }

    public static void setHandleFractionY(float fractionY, DisplayMetrics metrics) {
        if (metrics.heightPixels > metrics.widthPixels) { // portrait
            handleFractionYPortrait.set2(fractionY);
        } else { // landscape
            handleFractionYLandscape.set2(fractionY);
        }
    }

    public static boolean isVibrateEnabled() {
        return vibrateEnabled.get2();
    }

    public static boolean isLeftHandedEnabled() {
        return leftHandedEnabled.get2();
    }

    public static boolean isHandleNotificationEnabled() {
        // From Android O on this reports true whatever the stored switch says.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O || handleNotification.get2();
    }

    public static void setHandleNotification(boolean enable) {
        handleNotification.set2(enable);
    }

    /**
     * Changes only memory; the service reacts once saveConfiguration writes it and the change
     * listener fires.
     */
    public static void setLaunchModeHandleVisibility(String visibility) {
        launchModeHandleVisibility.set2(visibility);
    }

    public static String getLaunchModeHandleVisibility() {
        return launchModeHandleVisibility.get2();
    }

    public static int getHandleSnapSide(DisplayMetrics metrics) {
        if (metrics.heightPixels > metrics.widthPixels) { // portrait
            return handleSnapSidePortrait.get2();
        } else { // landscape
            return handleSnapSideLandscape.get2();
        }
    }

    public static void setHandleSnapSide(int side, DisplayMetrics metrics) {
        if (metrics.heightPixels > metrics.widthPixels) { // portrait
            handleSnapSidePortrait.set2(side);
        } else { // landscape
            handleSnapSideLandscape.set2(side);
        }
    }

    /**
     * Fills the list with every ShareAction name, even beyond actionsMaxNumber; getActions hides
     * the excess.
     */
    public static void resetActions() {
        actions.clear();
        actions.addAll(Arrays.asList(ShareAction.getNames()));
    }

    public static List<String> getActions() {
        // Works on a copy and cuts it at the limit: 8 stored actions with a limit of 5 return the
        // first 5, while storage keeps all 8.
        List<String> toReturn = actions.getList();
        return toReturn.subList(0, Math.min(actions.size2(), actionsMaxNumber.get2()));
    }

    /**
     * Duplicates are refused by equals on the name, and widgets are refreshed only after an actual
     * add.
     */
    public static int addAction(String actionName) {
        if (!actions.contains2(actionName) && actions.size2() < actionsMaxNumber.get2())
        {
            actions.add(actionName);
            VeerContactAppWidgetProvider.updateAll(VeerApplication.getAppContext());
            // Returns the new item's index, or -1 when the name is already present or the list is
            // at or over the limit.
            return actions.size2() - 1;
        }

        return -1;
    }

    public static boolean removeActionAt(int position) {
        // removeAt returns null for a bad index, so that counts as not removed and no widget
        // refresh happens.
        boolean removed = (actions.removeAt(position) != null);

        if (removed) {
            VeerContactAppWidgetProvider.updateAll(VeerApplication.getAppContext());
        }

        return removed;
    }

    /**
     * Scans a copy and takes the index of the first equal name; actionName must be non-null since
     * equals is called on it, and an absent name returns false.
     */
    public static boolean removeAction(String actionName) {
        int position = -1;

        for (String name : actions.getList()) {
            if (actionName.equals(name)) {
                position = actions.indexOf(name);
                break;
            }
        }

        return position >= 0 && removeActionAt(position);
    }

    /**
     * A bad index throws from swap before the widgets are refreshed.
     */
    public static void swapActions(int a, int b) {
        actions.swap(a, b);
        VeerContactAppWidgetProvider.updateAll(VeerApplication.getAppContext());
    }

    public static List<Contact> getContacts() {
        List<Contact> toReturn = contacts.getList();
        // Same cut as getActions: only the first contactsMaxNumber contacts are returned.
        return toReturn.subList(0, Math.min(contacts.size2(), contactsMaxNumber.get2()));
    }

    public static List<Contact> getAllContacts() {
        return contacts.getList();
    }

    public static Contact findContactByLookupKey(String lookUpKey)
    {
        for (int i = 0; i < contacts.size2(); i++)
        {
            Contact contact = contacts.get(i);

            // get returns null for a bad index, so null is skipped.
            if (contact != null && lookUpKey.equals(contact.lookupKey))
            {
                return contact;
            }
        }

        return null;
    }

    /**
     * Replaces every contact whose lookupKey matches, not just the first; inputContact.lookupKey
     * must be non-null.
     */
    public static void updateContact(Contact inputContact)
    {
        for (int i = 0; i < contacts.size2(); i++)
        {
            Contact contact = contacts.get(i);

            if (contact != null && inputContact.lookupKey.equals(contact.lookupKey))
            {
                contacts.replace(i, inputContact);
            }
        }
    }

    /**
     * Checks all contacts for an equal lookupKey; with 4 contacts and a limit of 5 the new contact
     * lands at index 4, which is returned.
     */
    public static int addContact(String lookupKey) {
        boolean alreadyInList = false;

        for (Contact contact : contacts.getList()) {
            alreadyInList |= lookupKey.equals(contact.lookupKey);
        }

        // Returns -1 when the lookupKey is already present or the list is at or over the limit.
        if (!alreadyInList && contacts.size2() < contactsMaxNumber.get2()) {
            contacts.add(new Contact(lookupKey));
            return contacts.size2() - 1;
        }

        return -1;
    }

    /**
     * A successful removal refreshes the widgets tied to that contact's lookupKey.
     */
    public static Contact removeContactAt(int position) {
        Contact contact = contacts.removeAt(position);

        if (contact != null) {
            VeerContactAppWidgetProvider.updateForLookupKey(VeerApplication.getAppContext(), contact.lookupKey);
        }

        return contact;
    }

    /**
     * Removes through the list wrapper directly, so unlike removeContactAt no widget refresh
     * happens here.
     */
    public static boolean removeContact(String lookupKey) {
        int position = -1;

        for (Contact contact : contacts.getList()) {
            if (contact != null && lookupKey.equals(contact.lookupKey)) {
                position = contacts.indexOf(contact);
                break;
            }
        }

        return position >= 0 && contacts.removeAt(position) != null;
    }

    public static void swapContacts(int a, int b) {
        contacts.swap(a,  b);
    }

    /**
     * Bounded by the last valid index: a stored 7 with 3 contacts gives 2, and an empty list gives
     * -1 whatever is stored.
     */
    public static int getLastPosition() {
        return Math.min(lastPosition.get2(), contacts.size2() - 1);
    }

    public static void setLastPosition(int lastPosition) {
        VeerPreference.lastPosition.set2(lastPosition);
    }

    /**
     * These flags go straight to the default SharedPreferences, bypassing the cached entries, so
     * they work before initialize; both default to true.
     */
    public static boolean isFirstRun(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.preference_key_firstrun), true);
    }

    public static void setFirstRun(Context context, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(context.getString(R.string.preference_key_firstrun), value).apply();
    }

    public static boolean isExplainLaunchMode(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.preference_key_explainlaunchmode), true);
    }

    public static void setExplainLaunchMode(Context context, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(context.getString(R.string.preference_key_explainlaunchmode), value).apply();
    }

    public static ArrayList<ContactWidgetConfiguration> getWidgetConfigurations() {
        return contactWidgetConfigurations.getList();
    }

    /**
     * Returns the first configuration whose widget id equals appWidgetId, comparing the boxed
     * values with equals.
     */
    public static ContactWidgetConfiguration findWidgetConfiguration(int appWidgetId) {
        for (ContactWidgetConfiguration configuration : contactWidgetConfigurations.getList()) {
            if (configuration.getAppWidgetId().equals(appWidgetId)) {
                return configuration;
            }
        }

        return null;
    }

    /**
     * No duplicate check, so the same widget id can be added twice; find and remove act on the
     * first.
     */
    public static void addWidgetConfiguration(int appWidgetId, int appWidgetStyle, String lookupKey) {
        contactWidgetConfigurations.add(new ContactWidgetConfiguration(appWidgetId, appWidgetStyle, lookupKey));
    }

    /**
     * Collects at most one index because of the break, then removes it from the live list; the
     * index comes from a copy taken before any removal.
     */
    public static void removeWidgetConfiguration(int appWidgetId) {
        ArrayList<ContactWidgetConfiguration> widgetConfigurations = contactWidgetConfigurations.getList();
        ArrayList<Integer> indexes = new ArrayList<>();

        for (int i = 0; i < widgetConfigurations.size(); ++i) {
            if (widgetConfigurations.get(i).getAppWidgetId().equals(appWidgetId)) {
                indexes.add(i);
                break;
            }
        }

        for (Integer index : indexes) {
            contactWidgetConfigurations.removeAt(index);
        }
    }
}
