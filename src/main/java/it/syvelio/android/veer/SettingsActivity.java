/*
 * Hosts the settings screen. The activity adds a retained SettingsFragment, which loads the
 * preference XML and tints non-group rows through ColoredPreferenceAdapter. Toggles and lists are
 * routed to onPreferenceChange, and other rows to onPreferenceClick. Launch-mode settings are kept
 * consistent: turning home launch off resets the handle to visible, disabling the handle turns
 * home launch on, and LaunchModeHomeDialog explains home launch until the user opts out. The
 * handle list is edited through LaunchModeHandleDialog, which writes VeerPreference and replays
 * the value through the list's change listener, while the contact row builds a diagnostic email
 * from billing data fetched on a background task.
 */
package it.syvelio.android.veer;

import android.animation.ObjectAnimator;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.databinding.DataBindingUtil;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.SparseArrayCompat;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceGroup;
import android.support.v7.preference.PreferenceGroupAdapter;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.TwoStatePreference;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import it.syvelio.android.veer.binding.VisibilityOptionsDialogBinding;
import it.syvelio.android.veer.controller.VeerPreference;
import it.syvelio.android.veer.util.Analytics;
import it.syvelio.android.veer.util.ErrorReporting;
import it.syvelio.android.veer.util.billing.BillingClient;
import it.syvelio.android.veer.util.billing.BillingHelper;
import it.syvelio.android.veer.util.billing.BillingInventory;
import it.syvelio.android.veer.util.billing.BillingResult;
import it.syvelio.android.veer.util.billing.IabException;
import it.syvelio.android.veer.util.billing.Purchase;
import it.syvelio.android.veer.util.billing.SkuDetails;
import it.syvelio.android.veer.widget.decoration.ColorStripeDecoration;

import java.util.List;

public class SettingsActivity extends VeerBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Runs before the settings fragment is created, since the fragment and its dialogs read
        // launch-mode values through VeerPreference's static getters.
        VeerPreference.initialize(this, false);

        // Only on first creation; afterwards the retained fragment is restored by the fragment
        // manager, and adding it here would create a duplicate.
        if (savedInstanceState == null) {
            SettingsFragment fragment = new SettingsFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.fragment, fragment, "settings").commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The collapsing toolbar shows its own title, so the action bar title is copied onto it
        // each time the activity resumes.
        CollapsingToolbarLayout collapsingToolbar =
                (CollapsingToolbarLayout) findViewById(R.id.collapsingToolbar);
        collapsingToolbar.setTitle(getSupportActionBar().getTitle());
    }

    /**
     * Assigns each non-group preference row a color by adapter position, taking the five sphere
     * colors in turn. colorAt returns null for group rows, null rows and positions outside the
     * list.
     */
    public static class ColoredPreferenceAdapter extends PreferenceGroupAdapter {

        final int[] sphereColors;

        public ColoredPreferenceAdapter(Context context, PreferenceGroup group) {
            super(group);

            // Sphere colors, cycled over the preference items.
            sphereColors = new int[]{
                    ContextCompat.getColor(context, R.color.veer_sphere_1),
                    ContextCompat.getColor(context, R.color.veer_sphere_2),
                    ContextCompat.getColor(context, R.color.veer_sphere_3),
                    ContextCompat.getColor(context, R.color.veer_sphere_4),
                    ContextCompat.getColor(context, R.color.veer_sphere_5),
            };

            refreshColors();
        }

        /**
         * Each of these callbacks can change which rows exist or where they sit, so the colors are
         * rebuilt after the superclass has updated its item list.
         */
        @Override
        public void onPreferenceChange(Preference preference) {
            super.onPreferenceChange(preference);
            refreshColors();
        }

        @Override
        public void onPreferenceHierarchyChange(Preference preference) {
            super.onPreferenceHierarchyChange(preference);
            refreshColors();
        }

        @Override
        public void onPreferenceVisibilityChange(Preference preference) {
            super.onPreferenceVisibilityChange(preference);
            refreshColors();
        }

        /**
         * Maps adapter position to color and is cleared and rebuilt from scratch on every refresh.
         */
        private SparseArrayCompat<Integer> colorCache = new SparseArrayCompat<>();

        /**
         * The color counter runs across the whole list and is not reset per group. For rows
         * [group, A, B, group, C, D, E, F] the colors are A=1, B=2, C=3, D=4, E=5 and F=1,
         * wrapping by modulo, and positions 0 and 3 stay unmapped.
         */
        private void refreshColors() {
            colorCache.clear();
            int nextSphereColor = 0;
            for (int i = 0; i < getItemCount(); i++) {
                Preference preference = getItem(i);
                if (preference == null)
                    continue;

                // Groups get no color
                if (preference instanceof PreferenceGroup)
                    continue;

                colorCache.put(i, sphereColors[nextSphereColor % sphereColors.length]);
                nextSphereColor++;
            }
        }

        /**
         * Returns a boxed color, or null where the position has none, so a caller must check
         * before unboxing.
         */
        public Integer colorAt(int position) {
            return colorCache.get(position);
        }
    }

    /**
     * Loads the settings XML, keeps a screen timer running while visible, and acts as both change
     * and click listener for the rows wired in onCreatePreferences.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat
            implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

        /**
         * Driven by the lifecycle below: started in onCreate with the arguments and saved state,
         * resumed and paused with the fragment, and stopped in onDestroy.
         */
        private Analytics.ScreenTimer analytics = new Analytics.ScreenTimer("TAG_204");

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            analytics.onCreate(getArguments(), savedInstanceState);
            // Because the fragment is retained, it and its timer survive configuration changes, so
            // onCreate and onDestroy run once per real lifetime rather than on each rotation.
            setRetainInstance(true);
        }

        @Override
        public void onResume() {
            super.onResume();
            analytics.resume();
        }

        @Override
        public void onPause() {
            super.onPause();
            analytics.pause();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            analytics.stopIfRunning();
        }

        @Override
        public RecyclerView onCreateRecyclerView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
            RecyclerView recyclerView = super.onCreateRecyclerView(inflater, parent, savedInstanceState);

            // Adds bottom padding of twice the vertical margin below the last row and attaches the
            // stripe decoration once per created list.
            recyclerView.setPadding(0, 0, 0, (int) getResources().getDimension(R.dimen.activity_vertical_margin_2x));
            recyclerView.addItemDecoration(new ColorStripeDecoration(getContext()));

            return recyclerView;
        }

        @Override
        protected RecyclerView.Adapter onCreateAdapter(PreferenceScreen preferenceScreen) {
            // Replaces the stock adapter so that rows get the position-to-color mapping held by
            // ColoredPreferenceAdapter.
            return new ColoredPreferenceAdapter(getContext(), preferenceScreen);
        }

        @Override
        public void onCreatePreferences(Bundle bundle, String rootKey) {
            addPreferencesFromResource(R.xml.settings);

            // The version row's summary shows the installed version name, or "0" when it cannot be
            // read.
            final Preference appVersion = findPreference(getString(R.string.preference_key_appversion));
            if (appVersion != null) {
                appVersion.setSummary(VeerApplication.getVersionName());
            }

            // These three switches mirror state held outside their stored value, namely the
            // analytics opt-out flag and two component enabled states. They are therefore resynced
            // each time the preferences load.
            final int[] keys = {
                    R.string.preference_key_usagestatistics,
                    R.string.preference_key_launchmodehome,
                    R.string.preference_key_launchmodeassistant
            };

            for (int key : keys) {
                final Preference preference = findPreference(getString(key));
                if (preference != null)
                    updatePreferenceState(preference);
            }

            PreferenceScreen screen = getPreferenceManager().getPreferenceScreen();

            // Listeners are wired one level deep, only on children of top-level groups. A
            // top-level row that is not a group gets no listener, and neither does a row inside a
            // nested group.
            for (int i = 0; i < screen.getPreferenceCount(); i++) {
                Preference topPreference = screen.getPreference(i);

                if (topPreference instanceof PreferenceGroup) {
                    PreferenceGroup group = (PreferenceGroup) topPreference;
                    for (int j = 0; j < group.getPreferenceCount(); j++) {
                        Preference pref = group.getPreference(j);

                        // Toggles and lists report through onPreferenceChange. Every other child,
                        // including a nested group, reports presses through onPreferenceClick.
                        if (pref instanceof TwoStatePreference || pref instanceof ListPreference) {
                            pref.setOnPreferenceChangeListener(this);
                        } else {
                            pref.setOnPreferenceClickListener(this);
                        }
                    }
                }
            }
        }

        /**
         * Sets a switch from the real system state rather than its saved value. Only the three
         * keys below are handled, and only when the preference is a TwoStatePreference; anything
         * else is left unchanged.
         */
        private void updatePreferenceState(Preference preference) {
            final String key = preference.getKey();

            if (getString(R.string.preference_key_usagestatistics).equals(key)
                    && preference instanceof TwoStatePreference) {
                ((TwoStatePreference) preference).setChecked(!Analytics.isOptedOut(getContext().getApplicationContext()));

            } else if (getString(R.string.preference_key_launchmodehome).equals(key)
                    && preference instanceof TwoStatePreference) {
                final ComponentName componentName =
                        new ComponentName("it.syvelio.android.veer",
                                "it.syvelio.android.veer.VeerPanelLauncher");
                // Home launch counts as on only when the component is explicitly enabled.
                int componentEnabledState =
                        getContext().getPackageManager().getComponentEnabledSetting(componentName);
                ((TwoStatePreference) preference).setChecked(componentEnabledState == PackageManager.COMPONENT_ENABLED_STATE_ENABLED);

            } else if (getString(R.string.preference_key_launchmodeassistant).equals(key)
                    && preference instanceof TwoStatePreference) {
                final ComponentName componentName =
                        new ComponentName("it.syvelio.android.veer",
                                "it.syvelio.android.veer.VeerPanelAssist");
                // Assistant launch also counts the default state as on, so it shows checked until
                // the component is explicitly disabled.
                int componentEnabledState =
                        getContext().getPackageManager().getComponentEnabledSetting(componentName);

                ((TwoStatePreference) preference).setChecked(
                        componentEnabledState == PackageManager.COMPONENT_ENABLED_STATE_ENABLED ||
                                componentEnabledState == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT);
            }
        }

        /**
         * Public so LaunchModeHandleDialog can refresh the summary after writing a new value. The
         * isAdded guard skips the work once the fragment is detached, since getString needs an
         * attached fragment.
         */
        public void updateLaunchModeSummary() {
            if (!isAdded())
                return;

            final Preference launchModeVisibilityPref =
                    findPreference(getString(R.string.preference_key_launchmodehandlevisibility));
            if (launchModeVisibilityPref != null) {
                String handleVisibility = VeerPreference.getLaunchModeHandleVisibility();
                // Maps the stored value to a summary: "0" shows visible, "4" invisible and "8"
                // disabled. Any other value leaves the summary as it was.
                switch (handleVisibility) {
                    case "0":
                        launchModeVisibilityPref
                                .setSummary(R.string.preference_valuename_launchmodehandlevisibility_visible);
                        break;
                    case "4":
                        launchModeVisibilityPref
                                .setSummary(R.string.preference_valuename_launchmodehandlevisibility_invisible);
                        break;
                    case "8":
                        launchModeVisibilityPref
                                .setSummary(R.string.preference_valuename_launchmodehandlevisibility_disabled);
                        break;
                }
            }
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            final String key = preference.getKey();

            if (newValue instanceof Boolean) {
                Analytics.sendEvent(getContext(), "configuration_ui_action", "setting_change", key, ((boolean) (Boolean) newValue) ? 1L : 0L);

                if (getString(R.string.preference_key_launchmodehome).equals(key)) {
                    if (!((boolean) (Boolean) newValue)) {
                        // Home launch turned off: make the handle visible.
                        ListPreference handlePreference =
                                (ListPreference) findPreference(getString(R.string.preference_key_launchmodehandlevisibility));
                        // ListPreference.setValue stores the value without calling the change
                        // listener, so this reset does not re-enter onPreferenceChange.
                        if (!handlePreference.getValue().equals("0"))
                            handlePreference.setValue("0");
                    } else {
                        // Turning home launch on shows the explanation dialog, unless the user has
                        // opted out of it.
                        showLaunchModeHomeDialog();
                    }
                }
            }

            if (newValue instanceof String) {
                String value = (String) newValue;
                // Force Home if Handle is disabled
                if (getString(R.string.preference_key_launchmodehandlevisibility).equals(key)
                        && value.equals("8")) {
                    TwoStatePreference launchModePreference =
                            (TwoStatePreference) findPreference(getString(R.string.preference_key_launchmodehome));
                    // Only an unchecked home switch is changed, so the dialog appears once per
                    // forced switch-on. setChecked bypasses the change listener, so no toggle
                    // event is logged for it.
                    if (!launchModePreference.isChecked()) {
                        launchModePreference.setChecked(true);
                        showLaunchModeHomeDialog();
                    }
                }
            }

            return true;
        }

        @Override
        public void onDisplayPreferenceDialog(Preference preference) {
            // The handle-visibility list opens the custom dialog in place of the standard list
            // dialog, which writes the value and hands it to the preference.
            if (getString(R.string.preference_key_launchmodehandlevisibility).equals(preference.getKey())) {
                new LaunchModeHandleDialog().show(getFragmentManager(), "explain_launchmodehandle");
            } else {
                super.onDisplayPreferenceDialog(preference);
            }
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            final String key = preference.getKey();

            Analytics.sendEvent(getContext(), "configuration_ui_action", "setting_press", key);

            if (getString(R.string.preference_key_appvote).equals(key)) {
                // Tries the store app's details page for this package first. If no activity
                // handles that URI, the web details page is opened instead.
                Intent storeIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + getContext().getPackageName()));

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    storeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET
                            | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                            | Intent.FLAG_ACTIVITY_NO_HISTORY);
                } else {
                    storeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET
                            | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                            | Intent.FLAG_ACTIVITY_NO_HISTORY);
                }

                try {
                    startActivity(storeIntent);
                } catch (ActivityNotFoundException e1) {
                    openUri("http://play.google.com/store/apps/details?id=" + getContext().getPackageName());
                }
            } else if (getString(R.string.preference_key_contactus).equals(key)) {
                sendSupportEmail();
            } else if (getString(R.string.preference_key_facebookpage).equals(key)) {
                // The installed-package lookup picks the URI. If the named package is present the
                // primary page URI is used; any exception, such as the package not being
                // installed, falls back to the alternate URI.
                try {
                    getContext().getPackageManager().
                            getPackageInfo("com.facebook.katana", 0);
                    openUriResource(R.string.uri_social_facebookpage);
                } catch (Exception e1) {
                    openUriResource(R.string.uri_social_facebookpage_alt);
                }
            } else if (getString(R.string.preference_key_twitteraccount).equals(key)) {
                openUriResource(R.string.uri_social_twitteraccount);
            } else if (getString(R.string.preference_key_googlepluspage).equals(key)) {
                openUriResource(R.string.uri_social_googlepluspage);
            } else if (getString(R.string.preference_key_openveerpanel).equals(key)) {
                // Unlike the first-run launch from RoutingActivity, this start of the walkthrough
                // carries the "e_dgh" extra set to true.
                Intent getStartedIntent = new Intent(getContext(), WalkthroughActivity.class);
                getStartedIntent.putExtra("e_dgh", true);
                startActivity(getStartedIntent);
            }
            return true;
        }

        private void openUriResource(int resourceId) {
            openUri(getString(resourceId));
        }

        private void openUri(String uri) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(uri));
            startActivity(i);
        }

        /**
         * Shown only while VeerPreference still asks for the explanation; ticking the checkbox in
         * LaunchModeHomeDialog turns that off.
         */
        private void showLaunchModeHomeDialog() {
            if (!VeerPreference.isExplainLaunchMode(getContext().getApplicationContext()))
                return;

            LaunchModeHomeDialog dialog = new LaunchModeHomeDialog();
            dialog.show(getFragmentManager(), "explain_launchmodehome");
        }

        /**
         * Builds the support email asynchronously. Billing setup runs first, and its callback
         * starts a background inventory query. onPostExecute then composes and starts the email on
         * the main thread and disposes the client, which is built on the application context.
         */
        private void sendSupportEmail() {
            final Context appContext = VeerApplication.getAppContext();
            final BillingClient billingClient =
                    new BillingClient(appContext, BillingHelper.getPublicKey());

            // Setup billingClient
            billingClient.startSetup(new BillingClient.OnSetupFinishedListener() {
                @Override
                public void onSetupFinished(final BillingResult billingResult) {
                    new AsyncTask<Void, Integer, BillingInventory>() {

                        @Override
                        protected BillingInventory doInBackground(Void... voids) {
                            // If we succeeded in negotiating billing, then retrieve purchase- and skuDetails.
                            BillingInventory billingInventory = null;
                            // If setup failed or the fragment is being removed, the query is
                            // skipped, the inventory stays null and the email omits the purchase
                            // list.
                            if (billingResult.isSuccess() && !isRemoving()) {

                                // Attempts run with triesLeft at 4, 3, 2 and 1. After the fourth,
                                // --triesLeft reaches 0 and the loop ends, so at most four
                                // attempts are made, stopping early on the first non-null
                                // inventory.
                                int triesLeft = 4;
                                do {
                                    try {
                                        billingInventory = billingClient.queryInventory(true, null);
                                    } catch (IabException e) {
                                        int response = e.getResult().getResponse();

                                        // Response 6 gets one immediate retry within the same
                                        // attempt, with false instead of true as the first
                                        // argument. Any other response is reported and the loop
                                        // moves on to its next attempt.
                                        if (response == 6) {
                                            try {
                                                billingInventory = billingClient.queryInventory(false, null);
                                            } catch (IabException e1) {
                                                ErrorReporting.PendingErrors.reportAndFlush(getContext(), "TAG_204", e1);
                                            }
                                        } else {
                                            ErrorReporting.PendingErrors.reportAndFlush(getContext(), "TAG_204", e);
                                        }
                                    }
                                } while (--triesLeft > 0 && billingInventory == null);
                            }
                            return billingInventory;
                        }

                        @Override
                        protected void onPostExecute(BillingInventory billingInventory) {
                            // No email is started once the fragment is no longer added (removed, or
                            // its activity finished). The billing client is still disposed below in
                            // either case.
                            if (isAdded()) {

                                // The body opens with five newlines, then a header line with the
                                // contact title between dashes, followed by tab-separated App,
                                // Device and OS lines.
                                StringBuilder sb = new StringBuilder();
                                sb.append("\n\n\n\n\n----- ");
                                sb.append(getString(R.string.preference_content_contactus));
                                sb.append(" -----\nApp:\t").append(VeerApplication.getAppLabel()).append(" ").append(VeerApplication.getVersionName());

                                // The manufacturer is prefixed only when the model does not
                                // already start with it. Manufacturer "Acme" with model "Acme X1"
                                // gives "Acme X1", and with model "X1" it also gives "Acme X1".
                                sb.append("\nDevice:\t")
                                        .append(Build.MODEL.startsWith(Build.MANUFACTURER) ?
                                                Build.MODEL : Build.MANUFACTURER + " " + Build.MODEL);

                                // From M on, a non-empty BASE_OS replaces the word "Android", and
                                // the release string follows in either case.
                                sb.append("\nOS:\t")
                                        .append(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Build.VERSION.BASE_OS.isEmpty() ? Build.VERSION.BASE_OS : "Android")
                                        .append(' ').append(Build.VERSION.RELEASE);

                                // Adds one line per SKU in the inventory: a tab, the order id or
                                // "<no purchase>", a tab, then the description or "<no
                                // skuDetails>". A null or empty inventory adds no section.
                                if (billingInventory != null && billingInventory.getSkus().size() > 0) {
                                    sb.append("\nIn-app purchases:\n");
                                    for (String skuId : billingInventory.getSkus()) {
                                        SkuDetails skuDetails = billingInventory.getSkuDetails(skuId);
                                        Purchase purchase = billingInventory.getPurchase(skuId);

                                        sb.append('\t');
                                        sb.append(purchase != null ? purchase.getOrderId() : "<no purchase>");

                                        sb.append('\t');
                                        sb.append(skuDetails != null ? skuDetails.getDescription() : "<no skuDetails>");

                                        sb.append('\n');
                                    }
                                }

                                // ACTION_SENDTO with a mailto URI targets email apps, and the
                                // support address is also placed in EXTRA_EMAIL.
                                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                                Uri uri = Uri.fromParts("mailto", getString(R.string.uri_email_support), null);
                                emailIntent.setData(uri);
                                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.uri_email_support)});
                                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.preference_subject_contactus));
                                emailIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());

                                // If no app handles the email intent, the failure is reported and
                                // the user sees nothing.
                                try {
                                    startActivity(emailIntent);
                                } catch (ActivityNotFoundException e) {
                                    ErrorReporting.PendingErrors.reportAndFlush(getContext(), "TAG_204", e);
                                }
                            }

                            // Disposal runs whether or not the email was started. A failure here
                            // is only queued, not flushed like the other reports.
                            try {
                                billingClient.dispose();
                            } catch (Exception e) {
                                ErrorReporting.PendingErrors.queue("TAG_204", e);
                            }
                        }
                    }.execute();
                }
            });
        }
    }

    /**
     * Radio dialog for the handle visibility, opened from onDisplayPreferenceDialog. Every radio
     * change is written to VeerPreference and saved at once, with no cancel step, and the OK
     * button only dismisses the dialog.
     */
    public static class LaunchModeHandleDialog extends DialogFragment {

        private VisibilityOptionsDialogBinding binding;
        private ObjectAnimator animator;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            binding = DataBindingUtil.inflate(inflater, R.layout.fragment_dialog_launchmodehandle, container, false);

            // The logo spins, one turn every 500 ms, until the view is destroyed.
            animator = ObjectAnimator
                    .ofFloat(binding.getRoot().findViewById(R.id.handleLogo), View.ROTATION, 0f, 360f);
            animator.setRepeatCount(ObjectAnimator.INFINITE);
            animator.setRepeatMode(ObjectAnimator.RESTART);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.setDuration(500L);
            animator.start();

            // Preselects the radio whose index matches the stored value's index in the values
            // array, so the radio group's children must be in the same order as that array. A
            // stored value missing from the array leaves nothing checked. Because this runs before
            // the change listener is attached, the preselection writes nothing.
            final String launchModeHandleVisibility = VeerPreference.getLaunchModeHandleVisibility();
            final String[] values =
                    getResources().getStringArray(R.array.preference_values_launchmodehandlevisibility);

            for (int i = 0; i < values.length; i++) {
                if (values[i].equals(launchModeHandleVisibility)) {
                    ((Checkable) binding.radioGroup.getChildAt(i)).setChecked(true);
                    break;
                }
            }

            binding.radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Unknown ids write nothing, but the summary refresh and the save below still
                    // run.
                    switch (checkedId) {
                        case R.id.radioVisible:
                            VeerPreference.setLaunchModeHandleVisibility("0");
                            break;
                        case R.id.radioInvisible:
                            VeerPreference.setLaunchModeHandleVisibility("4");
                            break;
                        case R.id.radioDisabled:
                            VeerPreference.setLaunchModeHandleVisibility("8");
                            break;
                        default:
                            break;
                    }
                    // Update settings summary
                    List<Fragment> fragments = getFragmentManager().getFragments();
                    // Iterates over an array copy of the fragment list. Each SettingsFragment
                    // found gets the summary refresh and then the value through
                    // callChangeListener, and setValue runs only if that returns true, which
                    // onPreferenceChange always does.
                    for (Fragment fragment : fragments.toArray(new Fragment[fragments.size()]))
                        if (fragment instanceof SettingsFragment) {
                            ((SettingsFragment) fragment).updateLaunchModeSummary();
                            // Hand the value to the list as its own dialog would, so the
                            // fragment's onPreferenceChange rules see it.
                            ListPreference handlePreference = (ListPreference) ((SettingsFragment) fragment)
                                    .findPreference(getString(R.string.preference_key_launchmodehandlevisibility));
                            // Reads back the stored value instead of using the radio id, so an
                            // unknown id replays the existing value. A "8" passed on here forces
                            // home launch on through onPreferenceChange.
                            String value = VeerPreference.getLaunchModeHandleVisibility();
                            if (handlePreference.callChangeListener(value))
                                handlePreference.setValue(value);
                        }
                    VeerPreference.saveConfiguration(null);
                }
            });

            // From O on, the notification option is hidden.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                binding.explanationText.setVisibility(View.GONE);
                binding.checkBox.setVisibility(View.GONE);
            } else {
                // Below O the checkbox starts from the stored notification flag, and each change
                // is saved immediately.
                binding.checkBox.setChecked(VeerPreference.isHandleNotificationEnabled());
                binding.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        VeerPreference.setHandleNotification(isChecked);
                        VeerPreference.saveConfiguration(null);
                    }
                });
            }

            binding.okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            return binding.getRoot();
        }

        @Override
        public void onDestroyView() {
            // Stops the infinite rotation before the view goes away; onCreateView builds a new
            // animator each time the view is recreated.
            animator.cancel();
            super.onDestroyView();
        }
    }

    /**
     * Explains home launch. With the checkbox ticked, OK turns the explanation off so
     * showLaunchModeHomeDialog stops showing it, while leaving the box unticked or closing without
     * OK changes nothing.
     */
    public static class LaunchModeHomeDialog extends DialogFragment {

        private CheckBox checkBox;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_dialog_launchmodehome, container, false);

            checkBox = (CheckBox) view.findViewById(R.id.checkBox);

            Button okButton = (Button) view.findViewById(R.id.button_ok);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (checkBox.isChecked()) {
                        VeerPreference.setExplainLaunchMode(getContext().getApplicationContext(), false);
                    }
                    dismiss();
                }
            });

            return view;
        }
    }
}
