/*
 * Main configuration screen with two pager tabs, favorite contacts and favorite actions, whose
 * state lives in VeerPreference. The floating button opens a picker for the visible tab, or a
 * purchase dialog or alert once that list is at its maximum. Pickers add a choice by finding the
 * list fragment in the activity's fragment manager and calling its adapter. The contacts
 * permission is requested on every resume; once it is granted, the overlay permission is checked
 * and VeerService is told. Request codes 64, 65 and 66 route the contacts-permission,
 * overlay-settings and purchase results back into onActivityResult.
 */
package it.syvelio.android.veer;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract.Contacts;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FilterQueryProvider;
import android.widget.ListView;

import it.syvelio.android.veer.controller.VeerPreference;
import it.syvelio.android.veer.helper.permission.PermissionGrantListener;
import it.syvelio.android.veer.helper.permission.PermissionRequester;
import it.syvelio.android.veer.model.action.ShareAction;
import it.syvelio.android.veer.model.contact.Contact;
import it.syvelio.android.veer.util.Analytics;
import it.syvelio.android.veer.util.ErrorReporting;
import it.syvelio.android.veer.widget.ReferencingPagerAdapter;
import it.syvelio.android.veer.widget.ServiceViewPager;
import it.syvelio.android.veer.widget.adapter.ContactsCursorAdapter;
import it.syvelio.android.veer.widget.adapter.ThemeOptionAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class ConfigurationActivity extends VeerBaseActivity
        implements ActivityCompat.OnRequestPermissionsResultCallback, View.OnClickListener,
        PermissionGrantListener {

    private ServiceViewPager viewPager;
    /**
     * Requests READ_CONTACTS with a rationale string and a denial string. This activity, which
     * implements PermissionGrantListener, is passed in as the first argument.
     */
    private PermissionRequester permissionRequester =
            new PermissionRequester(this, new String[]{Manifest.permission.READ_CONTACTS},
                    R.string.dialog_message_contactspermission,
                    R.string.dialog_message_contactspermissiondenied);
//CHECKSTYLE:OFF
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_configuration);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        viewPager = (ServiceViewPager) findViewById(R.id.viewpager);
        final ConfigurationPagerAdapter adapter = new ConfigurationPagerAdapter(getSupportFragmentManager());
        viewPager.setPagerAdapter(adapter, 0);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tablayout);
        tabLayout.setupWithViewPager(viewPager);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(this);

        final Context applicationContext = getApplicationContext();
        // Clearing the flag here stops AppWidgetContactConfigurationActivity from sending the user
        // to the walkthrough afterwards.
        VeerPreference.setFirstRun(applicationContext, false);
        // The check runs only on a fresh start. An empty action list is refilled through
        // resetActions and persisted at once, before VeerService starts.
        if (savedInstanceState == null) {
            if (VeerPreference.getActions().size() == 0) {
                // reset actions when none are configured
                VeerPreference.resetActions();
                VeerPreference.saveConfiguration(this);
            }
        }
        // Started on every creation, including after recreation.
        VeerService.start(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on each resume, so the check repeats every time the user comes back to this screen.
        // 64 is the request code that onActivityResult routes back to permissionRequester.
        permissionRequester.request(this, 64);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        permissionRequester.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        // After the requester handles the result, the same result is forwarded to every attached
        // fragment. The list can hold null slots, which are skipped. The loop walks a copied array
        // rather than the live list.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        final Object[] objects = fragments.toArray(new Fragment[fragments.size()]);
        for (Object o : objects) {
            if (o != null) {
                Fragment fragment = (Fragment) o;
                fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 64: {
                // The requester's boolean result picks the analytics status label.
                String status = permissionRequester.onActivityResult(this, requestCode, resultCode, data) ?
                        "ab_authorized" : "ab_not_authorized";
                Analytics.sendEvent(this, "authorization", "address_book", status);
                break;
            }
            case 65: {
                // If overlay permission is still missing after returning from settings,
                // checkOverlayPermission shows the explaining dialog again.
                boolean permitted = checkOverlayPermission();
                String status = permitted ? "drawoverlay_authorized" : "drawoverlay_not_authorized";
                Analytics.sendEvent(this, "authorization", "draw_overlay", status);
                break;
            }
            case 66: {
                // The purchase dialog is looked up by the "purchaseDialog" tag every show call
                // uses. The billing result is handed to it only if it is still attached.
                final Fragment dialog = getSupportFragmentManager().findFragmentByTag("purchaseDialog");
                if (dialog instanceof PurchaseDialogFragment) {
                    ((PurchaseDialogFragment) dialog).handleBillingResult(requestCode, resultCode, data);
                }
            }
        }
    }

    @Override
    public void onPermissionsGranted() {
        VeerService.sendPermissionChanged(getApplicationContext());
        if (VeerPreference.getContacts().size() == 0) {
            WorkerService.startFavoritePick(this);
        }
        checkOverlayPermission();
    }

    /**
     * Returns true when overlays are allowed and notifies the service. Returns false after showing
     * the dialog. Below Android M denied stays false, so for example API 22 always returns true;
     * API 23 without the permission returns false.
     */
    private boolean checkOverlayPermission() {
        boolean denied = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            denied = true;
        }

        if (denied) {
            showOverlayPermissionDialog();
        } else {
            VeerService.sendPermissionChanged(getApplicationContext());
        }
        return !denied;
    }

    /**
     * Only reached from checkOverlayPermission when SDK is at least M, which is why the M-only
     * settings action may be used here.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void showOverlayPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_title_permissionrequired);
        builder.setMessage(R.string.dialog_message_overlaypermission);
        builder.setPositiveButton(R.string.dialog_action_okletsdoit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                try {
                    // 65 brings the user back to onActivityResult case 65. If no activity handles
                    // the settings intent, the error is reported. The finally block dismisses the
                    // dialog either way.
                    startActivityForResult(intent, 65);
                } catch (ActivityNotFoundException e) {
                    ErrorReporting.PendingErrors.reportAndFlush(ConfigurationActivity.this, "TAG_100", e);
                } finally {
                    dialog.dismiss();
                }
            }
        });
        // With cancel disabled and only a positive button, the user can leave the dialog only by
        // going to settings.
        builder.setCancelable(false);
        builder.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.settings, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        // Sends the final contact and action counts as long values. The configuration is then
        // saved before the activity is torn down.
        Analytics.sendEvent(this,
                "configuration_stats",
                "contact_count",
                null,
                (long) VeerPreference.getContacts().size());
        Analytics.sendEvent(this,
                "configuration_stats",
                "action_count",
                null,
                (long) VeerPreference.getActions().size());

        VeerPreference.saveConfiguration(null);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.fab) {
            // Tab 0 is contacts and tab 1 is actions, matching the positions in
            // ConfigurationPagerAdapter.
            final int currentItem = viewPager.getCurrentItem();
            if (currentItem == 0) {
                Analytics.sendEvent(this,
                        "configuration_ui_action",
                        "button_press",
                        "contact_addfavorite");
                final Boolean paidUser = VeerPreference.isFreeUser();
                // There are three outcomes. Below the maximum, the picker opens. At or above it,
                // the purchase dialog opens when isFreeUser() returns true. Otherwise, when it
                // returns false or null, a plain alert is shown. For example, with a maximum of 5
                // and 5 stored contacts, a true result opens the purchase dialog.
                if (VeerPreference.getContacts().size() < VeerPreference.getContactsMaxNumber()) {
                    ContactPickerDialog contactPicker = new ContactPickerDialog();
                    contactPicker.show(getSupportFragmentManager(), "pick_contact");
                } else if (paidUser != null && paidUser) {
                    PurchaseDialogFragment purchaseDialog = PurchaseDialogFragment
                            .newInstance(66);
                    purchaseDialog.show(getSupportFragmentManager(), "purchaseDialog");
                } else {
                    new AlertDialog.Builder(this)
                            .setTitle(getString(android.R.string.dialog_alert_title))
                            .setMessage(R.string.label_max_contacts_reached)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
            } else if (currentItem == 1) {
                // Same three-way choice as the contacts tab, but for actions, using
                // getActionsMaxNumber and the action picker.
                Analytics.sendEvent(this,
                        "configuration_ui_action",
                        "button_press",
                        "action_addfavorite");
                Boolean paidUser = VeerPreference.isFreeUser();
                if (VeerPreference.getActions().size() < VeerPreference.getActionsMaxNumber()) {
                    ActionPickerDialog actionPicker = new ActionPickerDialog();
                    actionPicker.show(getSupportFragmentManager(), "pick_action");
                } else if (paidUser != null && paidUser) {
                    PurchaseDialogFragment purchaseDialog = PurchaseDialogFragment
                            .newInstance(66);
                    purchaseDialog.show(getSupportFragmentManager(), "purchaseDialog");
                } else {
                    new AlertDialog.Builder(this)
                            .setTitle(getString(android.R.string.dialog_alert_title))
                            .setMessage(R.string.label_max_actions_reached)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            Analytics.sendEvent(this,
                    "configuration_ui_action",
                    "menuitem_press",
                    "settings");
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Lists every ShareAction not yet among the favorite actions. Between onCreate and onDestroy
     * it listens for configuration changes so its rows can refresh.
     */
    public static class ActionPickerDialog extends DialogFragment
            implements VeerPreference.ConfigurationListener {

        private ThemeOptionAdapter adapter;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Paired with the removal in onDestroy, so the listener is registered only while the
            // fragment exists.
            VeerPreference.addConfigurationListener(this);
        }

        @Override
        public View onCreateView(LayoutInflater inflater,
                                 ViewGroup container,
                                 Bundle savedInstanceState) {
            final Context context = getContext();
            View view = inflater.inflate(R.layout.fragment_dialog_pick_action, container, false);

            Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
            toolbar.setTitle(R.string.label_pick_action);
            Button button_cancel = (Button) view.findViewById(R.id.button_cancel);
            button_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActionPickerDialog.this.dismiss();
                }
            });
            List<String> favorites = VeerPreference.getActions();
            ArrayList<ShareAction> all = ShareAction.allActions(context);
            // Filters the list in place through the iterator, which avoids a
            // ConcurrentModificationException. For example, favorites ["a"] and actions [a, b]
            // leave only b to pick.
            for (Iterator<ShareAction> iterator = all.iterator(); iterator.hasNext(); ) {
                ShareAction action = iterator.next();
                if (favorites.contains(action.getName())) {
                    iterator.remove();
                }
            }
            adapter = new ThemeOptionAdapter(all, ContextCompat.getColor(context, R.color.veer_brand_accent));
            ListView listView = (ListView) view.findViewById(R.id.listView);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent,
                                        View view,
                                        int position,
                                        long id) {
                    ShareAction contact = (ShareAction) adapter.getItem(position);
                    if (contact == null) {
                        return;
                    }
                    FragmentActivity activity = getActivity();
                    // When actions are not unlocked and the chosen action supportsFavorite(), the
                    // purchase dialog opens instead. The early return skips dismiss, so the picker
                    // stays open underneath.
                    if (!VeerPreference.isUnlockedActions() && contact.supportsFavorite()) {
                        // ask for purchase of free user
                        PurchaseDialogFragment purchaseDialog = PurchaseDialogFragment
                                .newInstance(66);
                        purchaseDialog.show(getFragmentManager(), "purchaseDialog");
                        return;
                    } else {
                        // add action
                        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
                        final Iterator<Fragment> iterator = fragments.iterator();
                        while (iterator.hasNext()) {
                            Fragment fragment = iterator.next();
                            if (fragment instanceof ActionListFragment) {
                                ActionListFragment actionListFragment = (ActionListFragment) fragment;
                                actionListFragment.adapter.addAction(contact.getName());
                            }
                        }
                        // The action's key becomes the analytics event action and its name the
                        // label.
                        Analytics.sendEvent(activity,
                                "configuration_ui_action",
                                contact.getActionKey(),
                                contact.getName());
                    }
                    ActionPickerDialog.this.dismiss();
                }
            });

            return view;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            VeerPreference.removeConfigurationListener(this);
        }

        @Override
        public void onConfigurationChanged(int contactsMaxNumber, int actionsMaxNumber, boolean unlockedActions) {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onPreferenceChanged(SharedPreferences sharedPreferences, String s) {

        }

    }


    /**
     * Picks a contact from the contacts provider, leaving out current favorites. The search box
     * narrows the list by display name through this class's runQuery.
     */
    public static class ContactPickerDialog extends DialogFragment
            implements LoaderManager.LoaderCallbacks<Cursor>, SearchView.OnQueryTextListener,
            FilterQueryProvider {

        private ContactsCursorAdapter adapter;
        private final String selectionQuery;
        private final String[] selectionArgs;

        /**
         * The selection is built once, here, from the favorites present at construction. With
         * three favorites it ends in " AND <lookup key> NOT IN (?,?,?)" with three arguments. With
         * none, that clause is left out and the argument array is empty.
         */
        @SuppressLint("InlinedApi")
        public ContactPickerDialog() {
            // setup filter string
            final List<Contact> currentFavorites = VeerPreference.getContacts();
            final List<String> currentFavoriteStrings = new ArrayList<>();
            for (Contact favorite : currentFavorites) {
                currentFavoriteStrings.add(favorite.lookupKey);
            }
            final StringBuilder selection = new StringBuilder();
            // The number of placeholders must equal selectionArgs.length, because the provider
            // binds arguments by position.
            if (currentFavoriteStrings.size() > 0) {
                selection.append(" AND ")
                        .append(Contacts.LOOKUP_KEY)
                        .append(" NOT IN (?");

                // Starts at 1 because the first "?" was already appended together with the opening
                // parenthesis.
                for (int i = 1; i < currentFavoriteStrings.size(); i++) {
                    selection.append(",?");
                }
                selection.append(')');
            }
            this.selectionQuery = Contacts.DISPLAY_NAME_PRIMARY + " IS NOT NULL AND "
                    + Contacts.DISPLAY_NAME_SOURCE + " > 35" + selection.toString();
            this.selectionArgs = currentFavoriteStrings.toArray(
                    new String[currentFavoriteStrings.size()]);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            final FragmentActivity context = getActivity();
            // Starts without a cursor; the loader supplies one in onLoadFinished.
            adapter = new ContactsCursorAdapter(context, null, 1);
            adapter.setFilterQueryProvider(this);

            // 255 is the id that onLoadFinished and onLoaderReset check; onCreateLoader ignores
            // the id.
            getLoaderManager().initLoader(255, null, this);
        }

        @Override
        public View onCreateView(LayoutInflater inflater,
                                 ViewGroup container,
                                 Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_dialog_pick_contact, container, false);

            SearchView searchView = (SearchView) view.findViewById(R.id.searchView);
            searchView.setIconified(false);
            searchView.setIconifiedByDefault(false);
            searchView.setOnQueryTextListener(this);
            Button button_cancel = (Button) view.findViewById(R.id.button_cancel);
            button_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ContactPickerDialog.this.dismiss();
                }
            });
            ListView listView = (ListView) view.findViewById(R.id.listView);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent,
                                        View view,
                                        int position,
                                        long id) {
                    // add contact
                    List<Fragment> fragments = getActivity().getSupportFragmentManager().getFragments();
                    final Iterator<Fragment> iterator = fragments.iterator();
                    while (iterator.hasNext()) {
                        Fragment fragment = iterator.next();
                        if (fragment instanceof ContactListFragment) {
                            ContactListFragment contactListFragment = (ContactListFragment) fragment;
                            String lookUpKey = (String) view.getTag(R.id.tag_contact_lookupkey);
                            contactListFragment.adapter.addContact(lookUpKey);
                        }
                    }
                    ContactPickerDialog.this.dismiss();
                }
            });
            return view;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            applyFilter(query);
            // Both callbacks apply the filter. Submit returns true to mark the query handled; a
            // text change returns false.
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            applyFilter(newText);
            return false;
        }

        private void applyFilter(String query) {
            // The adapter's filter calls runQuery below to get the filtered cursor.
            adapter.getFilter().filter(query);
        }

        @Override
        public Cursor runQuery(CharSequence constraint) {
            final Activity activity = getActivity();
            // Once the dialog is detached there is no content resolver to query, so no cursor is
            // returned.
            if (activity == null) {
                return null;
            }

            String selection = selectionQuery;
            String[] args = selectionArgs;
            // A name filter appends one more placeholder after the NOT IN list, keeping argument
            // order. For example, search "an" with two favorites binds [key1, key2, "%an%"]. An
            // empty or null constraint runs the same query as the loader.
            if (constraint != null && constraint.length() > 0) {
                // the search text is passed as an argument, not inlined into the query
                selection += " AND " + Contacts.DISPLAY_NAME_PRIMARY + " LIKE ?";
                args = Arrays.copyOf(selectionArgs, selectionArgs.length + 1);
                args[selectionArgs.length] = "%" + constraint.toString() + "%";
            }

            return activity.getContentResolver().query(Contacts.CONTENT_URI,
                    ContactsCursorAdapter.PROJECTION,
                    selection,
                    args,
                    Contacts.SORT_KEY_PRIMARY + " ASC");
        }

        @Override
        @SuppressLint("InlinedApi")
        public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
            // The first load uses the base selection without a name filter, sorted by
            // SORT_KEY_PRIMARY like the filtered queries.
            return new CursorLoader(getContext(),
                    Contacts.CONTENT_URI,
                    ContactsCursorAdapter.PROJECTION,
                    selectionQuery,
                    selectionArgs,
                    Contacts.SORT_KEY_PRIMARY + " ASC");
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            if (loader.getId() == 255) {
                // swapCursor does not close the previous cursor, leaving its lifetime to the
                // loader that created it.
                adapter.swapCursor(data);
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            if (loader.getId() == 255) {
                // Drops the cursor the loader is about to release, so the list stops reading from
                // it.
                adapter.swapCursor(null);
            }
        }

    }

    // Adapter for the view pager
    private class ConfigurationPagerAdapter extends ReferencingPagerAdapter {

        // Constructor
        ConfigurationPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions outside 0 and 1 would return null; getCount keeps positions inside that
            // range.
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = ContactListFragment.newInstance();
                    break;
                case 1:
                    fragment = ActionListFragment.newInstance();
                    break;
            }
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles follow the same position order as getItem: contacts first, then actions.
            CharSequence charSequence = null;
            switch (position) {
                case 0:
                    charSequence = getString(R.string.label_favorite_contacts);
                    break;
                case 1:
                    charSequence = getString(R.string.label_favorite_actions);
                    break;
            }
            return charSequence;
        }

        @Override
        public int getCount() {
            // Must stay in line with the cases in getItem, the cases in getPageTitle and the tab
            // checks in onClick.
            return 2;
        }
    }
//CHECKSTYLE:ON
}
