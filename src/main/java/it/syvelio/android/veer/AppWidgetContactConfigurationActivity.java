/*
 * Configures a contact widget on the home screen. The host launches the activity through
 * createIntent with the widget id. onCreate first sets a cancelled result, then sends first-run
 * users to the walkthrough or shows ContactPickerFragment. That dialog fills one spinner with
 * contacts from ActionLoader and another with style ids. OK hands the chosen style and contact
 * lookup key to saveSelection, which stores them under the widget id, persists them, asks the
 * provider to redraw that widget and returns RESULT_OK.
 */
package it.syvelio.android.veer;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import it.syvelio.android.veer.binding.AppWidgetContactConfigureDialogBinding;
import it.syvelio.android.veer.controller.ActionLoader;
import it.syvelio.android.veer.controller.VeerPreference;
import it.syvelio.android.veer.model.contact.Contact;
import it.syvelio.android.veer.model.ui.ContactWidgetConfiguration;

import java.util.List;

public class AppWidgetContactConfigurationActivity extends VeerBaseActivity {

    /**
     * The widget id goes into both the data URI and the standard extra. Intent.filterEquals
     * compares data but not extras, so widget 7 (".../configure/7") and widget 8 get intents that
     * do not compare equal. saveSelection reads the id back from the extra.
     */
    public static Intent createIntent(Context context, int appWidgetId) {
        Intent configIntent = new Intent(context, AppWidgetContactConfigurationActivity.class);
        configIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri data = Uri.parse("widget://" + context.getPackageName() + "/configure/" + appWidgetId);
        configIntent.setData(data);
        configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        return configIntent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cancelled stays the result unless saveSelection replaces it with RESULT_OK. Finishing
        // any other way, through the walkthrough redirect or the Cancel button, therefore reports
        // that no configuration was made.
        setResult(RESULT_CANCELED);
        if (VeerPreference.isFirstRun(getApplicationContext())) {
            Intent walkthrough = new Intent(this, WalkthroughActivity.class);
            startActivity(walkthrough);
            finish();
        } else {
            VeerPreference.setFirstRun(getApplicationContext(), false);
            // After a recreation the fragment manager restores the picker already shown.
            if (savedInstanceState == null) {
                ContactPickerFragment fragment = new ContactPickerFragment();
                fragment.show(getSupportFragmentManager(), "pick_veercontact");
            }
        }
    }

    /**
     * Called to finish the app widget configuration process.
     *
     * @param widgetTheme   id of the selected widget style
     * @param contactLookUp lookup key of the selected contact
     */
    public void saveSelection(int widgetTheme, String contactLookUp) {
        // When the extra is absent the id is INVALID_APPWIDGET_ID and nothing is stored. The
        // activity still finishes, keeping the cancelled result set in onCreate.
        final Bundle extras = getIntent().getExtras();
        int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            // The entry for this id is removed before the new one is added, so reconfiguring a
            // widget replaces its theme and contact.
            VeerPreference.removeWidgetConfiguration(appWidgetId);
            VeerPreference.addWidgetConfiguration(appWidgetId, widgetTheme, contactLookUp);
            VeerPreference.saveConfiguration(null);
            // Only this widget's id is broadcast, so other widgets are not redrawn. The saved
            // configuration is already persisted when the update runs.
            VeerContactAppWidgetProvider.sendUpdateBroadcast(this, new int[] {appWidgetId});
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            setResult(RESULT_OK, resultValue);
        }
        finish();
    }

    /**
     * A dialog that is shown only by the activity above. Its buttons act only when the host really
     * is AppWidgetContactConfigurationActivity.
     */
    public static final class ContactPickerFragment extends DialogFragment
            implements LoaderManager.LoaderCallbacks<List<Contact>>, View.OnClickListener {

        private IdLabelAdapter styleAdapter;
        private ContactListAdapter contactAdapter;
        private AppWidgetContactConfigureDialogBinding binding;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Back presses and outside touches do not dismiss it, so the two buttons are the only
            // way out.
            setCancelable(false);
            // Both adapters are built here, before initLoader, so onLoadFinished always has
            // contactAdapter to fill.
            contactAdapter = new ContactListAdapter();
            styleAdapter = new IdLabelAdapter();

            // Loader id 266 is the only id onCreateLoader builds a loader for and the only one
            // onLoadFinished accepts.
            getLoaderManager().initLoader(266, null, this);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            binding = AppWidgetContactConfigureDialogBinding.inflate(inflater, container, false);
            binding.cancelButton.setOnClickListener(this);
            binding.okButton.setOnClickListener(this);
            binding.contactSpinner.setAdapter(contactAdapter);
            binding.styleSpinner.setAdapter(styleAdapter);
            return binding.getRoot();
        }

        @Override
        public void onClick(View v) {
            final Activity activity = getActivity();
            switch (v.getId()) {
                case R.id.button_cancel: {
                    if (activity instanceof AppWidgetContactConfigurationActivity) {
                        activity.finish();
                    }
                    break;
                }
                case R.id.button_ok: {
                    if (activity instanceof AppWidgetContactConfigurationActivity) {
                        // The items come from the adapters' getItem: a Contact from
                        // ContactListAdapter and a boxed style id from IdLabelAdapter. An empty
                        // spinner yields null, for example before contacts arrive, so OK then does
                        // nothing and the dialog stays open.
                        Contact selectedContact = (Contact) binding.contactSpinner.getSelectedItem();
                        Integer selectedStyle = (Integer) binding.styleSpinner.getSelectedItem();
                        if (selectedContact != null && selectedStyle != null) {
                            ((AppWidgetContactConfigurationActivity) activity)
                                    .saveSelection(selectedStyle, selectedContact.lookupKey);
                        }
                    }
                    break;
                }
            }
        }

        @Override
        public Loader<List<Contact>> onCreateLoader(int id, Bundle args) {
            if (id != 266) {
                return null;
            }
            // Delivers the contact list shown in the contact spinner.
            return new ActionLoader(getContext(), null);
        }

        @Override
        public void onLoadFinished(Loader<List<Contact>> loader, List<Contact> data) {
            if (loader.getId() == 266) {
                contactAdapter.setItems(data);
            }
        }

        /**
         * After a reset the adapter keeps the last list it was given.
         */
        @Override
        public void onLoaderReset(Loader<List<Contact>> loader) {
        }
    }


    /**
     * Pairs two arrays by position: row i shows labels[i], and both its item and its item id are
     * ids[i]. labels must be at least as long as ids, because getCount uses ids.length.
     */
    private static final class IdLabelAdapter extends BaseAdapter {

        private int[] ids;
        private String[] labels;

        public IdLabelAdapter() {
            ids = ContactWidgetConfiguration.getStyleIds();
            labels = ContactWidgetConfiguration.getStyleNames();
        }

        @Override
        public int getCount() {
            return ids.length;
        }

        @Override
        public Object getItem(int position) {
            // Autoboxed to Integer, the type onClick casts the selected style to.
            return ids[position];
        }

        @Override
        public long getItemId(int position) {
            return ids[position];
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses convertView when possible and keeps the TextView lookup in a tag, so each row
            // is inflated only once.
            ContactViewHolder viewHolder;
            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                view = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
                viewHolder = new ContactViewHolder(view);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ContactViewHolder) view.getTag();
            }
            // set data
            viewHolder.label.setText(labels[position]);
            return view;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }
    }

    private static final class ContactListAdapter extends BaseAdapter {

        private List<Contact> items;

        /**
         * Keeps the given list itself. Null is allowed and makes getCount return 0.
         */
        public void setItems(List<Contact> contacts) {
            this.items = contacts;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items != null ? items.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the hash of the contact's lookup key as the id. A position past the end returns
            // 0 instead of throwing.
            try {
                return items.get(position).lookupKey.hashCode();
            } catch (IndexOutOfBoundsException ignore) {
            }
            return 0L;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ContactViewHolder viewHolder;
            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                view = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
                viewHolder = new ContactViewHolder(view);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ContactViewHolder) view.getTag();
            }
            // set data
            Contact contact = items.get(position);
            viewHolder.label.setText(contact.displayName);
            return view;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }
    }

    /**
     * Caches the android.R.id.text1 view of simple_list_item_1, which both adapters inflate.
     */
    private static final class ContactViewHolder {
        private TextView label;

        public ContactViewHolder(View itemView) {
            this.label = itemView.findViewById(android.R.id.text1);
        }
    }
}
