/*
 * Builds the contact list a screen shows. getContacts picks the candidates, either every stored
 * favorite or one per lookup key, and turns the wanted actions into a set of MIME types.
 * loadContact then fills each Contact in place from two provider queries, first the contact row
 * and then its data rows. The Loader methods cache the last list in contacts, hand it back at once
 * on restart and reload only when content changed or nothing is cached. getContacts does the same
 * work on the calling thread, so it blocks on the queries.
 */
package it.syvelio.android.veer.controller;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;

import it.syvelio.android.veer.model.action.ShareAction;
import it.syvelio.android.veer.model.contact.Contact;
import it.syvelio.android.veer.model.target.VeerTarget;
import it.syvelio.android.veer.util.PhoneNumbers;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Loads contacts from the contacts provider: name, photo, nickname and organization, and the data
 * rows (targets) whose MIME type one of the given actions needs. The returned list is new, but its
 * items are the Contact instances VeerPreference holds.
 */
public class ActionLoader extends AsyncTaskLoader<List<Contact>> {

    /**
     * MIME type of the Hangouts rows; their DATA4 column tells chat ("10") from call ("14").
     */
    private static final String HANGOUTS_MIMETYPE = "vnd.android.cursor.item/vnd.googleplus.profile.comm";

    private static final String[] CONTACT_PROJECTION = new String[]{
            Contacts._ID,
            Contacts.DISPLAY_NAME_PRIMARY,
            Contacts.PHOTO_URI
    };

    /**
     * Column order sets the cursor indexes used below: 0 _ID, 1 MIMETYPE, 2 DATA1, 3 DATA2, 4
     * DATA3, 5 DATA4.
     */
    private static final String[] DATA_PROJECTION = new String[]{
            Data._ID,
            Data.MIMETYPE,
            Data.DATA1,
            Data.DATA2,
            Data.DATA3,
            Data.DATA4
    };

    /**
     * Null loads the favorite contacts.
     */
    private final List<String> lookupKeys;
    /**
     * Null loads no data rows and leaves the contacts' targets as they are.
     */
    private final List<String> actionNames;
    /**
     * Last delivered list, kept so a restarted loader can hand it back without querying again;
     * cleared on reset.
     */
    private List<Contact> contacts;

    /**
     * Loads the favorite contacts, up to the limit.
     */
    public ActionLoader(Context context, List<String> actionNames) {
        this(context, null, actionNames);
    }

    /**
     * Loads the contacts with the given lookup keys.
     */
    public ActionLoader(Context context, List<String> lookupKeys, List<String> actionNames) {
        super(context);
        this.lookupKeys = lookupKeys;
        this.actionNames = actionNames;
    }

    @Override
    protected void onStartLoading() {
        // The cached list goes out at once, and a reload still follows if the content changed
        // since.
        if (contacts != null) {
            deliverResult(contacts);
        }
        if (takeContentChanged() || contacts == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        onStopLoading();
        contacts = null;
    }

    @Override
    public void deliverResult(List<Contact> data) {
        contacts = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    public List<Contact> loadInBackground() {
        return getContacts();
    }

    /**
     * Loads synchronously.
     */
    public List<Contact> getContacts() {
        final List<Contact> candidates = new ArrayList<>();
        if (lookupKeys == null) {
            candidates.addAll(VeerPreference.getContacts());
        } else {
            for (String lookupKey : lookupKeys) {
                Contact contact = VeerPreference.findContactByLookupKey(lookupKey);
                // An unknown key still gets a blank Contact so loadContact can try it; it stays in
                // the result only if the provider knows the key.
                candidates.add(contact != null ? contact : new Contact(lookupKey));
            }
        }

        // The MIME types of the data rows the actions need, each once.
        LinkedHashSet<String> mimetypes = null;
        // An empty actionNames list differs from null: it gives an empty set, so each contact's
        // targets are cleared and none are read.
        if (actionNames != null) {
            mimetypes = new LinkedHashSet<>();
            for (String actionName : actionNames) {
                ShareAction action = ShareAction.forName(getContext(), actionName);
                // Unknown action names, and actions without a MIME type, add nothing.
                if (action != null && !TextUtils.isEmpty(action.getMimeType())) {
                    mimetypes.add(action.getMimeType());
                }
            }
        }

        // Every favorite stays, so positions match VeerPreference's list; a contact asked for by
        // lookup key is left out when the provider does not know it.
        final List<Contact> result = new ArrayList<>();
        for (Contact contact : candidates) {
            if (loadContact(contact, mimetypes) || lookupKeys == null) {
                result.add(contact);
            }
        }
        return result;
    }

    /**
     * Returns false when no contact has the lookup key.
     */
    private boolean loadContact(Contact contact, LinkedHashSet<String> mimetypes) {
        final ContentResolver resolver = getContext().getContentResolver();
        final long contactId;

        Cursor cursor = resolver.query(Contacts.CONTENT_URI,
                CONTACT_PROJECTION,
                Contacts.LOOKUP_KEY + " = ?",
                new String[]{contact.lookupKey},
                null);
        if (cursor == null) {
            return false;
        }
        try {
            if (!cursor.moveToFirst()) {
                return false;
            }
            // Only the first matching row is read; its _ID keys the data query below.
            contactId = cursor.getLong(0);
            contact.displayName = cursor.getString(1);
            contact.photoKey = cursor.getString(2);
        } finally {
            cursor.close();
        }

        // Nickname and organization are always read, the targets only for the given actions.
        final List<String> wanted = new ArrayList<>();
        wanted.add(Nickname.CONTENT_ITEM_TYPE);
        wanted.add(Organization.CONTENT_ITEM_TYPE);
        if (mimetypes != null) {
            wanted.addAll(mimetypes);
        }

        final StringBuilder selection = new StringBuilder();
        // Nickname and organization are always in wanted, so the IN list is never empty. With one
        // phone MIME type, wanted has three entries and the selection becomes "contact_id = ? AND
        // mimetype IN (?,?,?)"; the loop adds one ",?" for each entry after the first.
        selection.append(Data.CONTACT_ID).append(" = ? AND ").append(Data.MIMETYPE).append(" IN (?");
        for (int i = 1; i < wanted.size(); i++) {
            selection.append(",?");
        }
        selection.append(')');
        final List<String> args = new ArrayList<>();
        args.add(String.valueOf(contactId));
        // The argument order must match the placeholders: the contact id first, then the MIME
        // types in wanted's order.
        args.addAll(wanted);

        cursor = resolver.query(Data.CONTENT_URI,
                DATA_PROJECTION,
                selection.toString(),
                args.toArray(new String[args.size()]),
                null);

        // Cleared before reading, so a value removed from the contact since a previous load does
        // not stay on the shared instance.
        contact.nickName = null;
        contact.jobTitle = null;
        contact.company = null;
        // Targets are cleared only when they will be read again; with null mimetypes the old ones
        // are kept.
        if (mimetypes != null) {
            contact.clearData();
        }
        if (cursor == null) {
            // The contact exists, so the result is true even when its details could not be
            // queried.
            return true;
        }
        try {
            final Resources resources = getContext().getResources();
            while (cursor.moveToNext()) {
                final long id = cursor.getLong(0);
                final String mimetype = cursor.getString(1);
                final String data1 = cursor.getString(2);

                if (Nickname.CONTENT_ITEM_TYPE.equals(mimetype)) {
                    if (contact.nickName == null) {
                        contact.nickName = data1;
                    }
                } else if (Organization.CONTENT_ITEM_TYPE.equals(mimetype)) {
                    // Both fields come from one row, company from DATA1 and job title from DATA4.
                    // Once either is set, later organization rows are skipped.
                    if (contact.company == null && contact.jobTitle == null) {
                        contact.company = data1;
                        contact.jobTitle = cursor.getString(5);
                    }
                }

                // A nickname or organization row also becomes a target when an action needs that
                // MIME type; rows with no DATA1 never do.
                if (mimetypes == null || !mimetypes.contains(mimetype) || data1 == null) {
                    continue;
                }

                final VeerTarget target;
                if (Phone.CONTENT_ITEM_TYPE.equals(mimetype)) {
                    // DATA1 is kept as entered and also stripped to phone characters. The label
                    // comes from the type code in DATA2, or from the custom text in DATA3 when
                    // that code is the custom one.
                    target = new VeerTarget(mimetype, data1, PhoneNumbers.stripNonPhoneChars(data1), null,
                            Phone.getTypeLabel(resources, cursor.getInt(3), cursor.getString(4)).toString());
                } else if (Email.CONTENT_ITEM_TYPE.equals(mimetype)) {
                    target = new VeerTarget(mimetype, data1, data1, null,
                            Email.getTypeLabel(resources, cursor.getInt(3), cursor.getString(4)).toString());
                } else if (StructuredPostal.CONTENT_ITEM_TYPE.equals(mimetype)) {
                    target = new VeerTarget(mimetype, data1, data1, null,
                            StructuredPostal.getTypeLabel(resources, cursor.getInt(3), cursor.getString(4)).toString());
                } else if (Website.CONTENT_ITEM_TYPE.equals(mimetype)) {
                    // Website rows take DATA3 as their label without a type lookup.
                    target = new VeerTarget(mimetype, data1, data1, null, cursor.getString(4));
                } else {
                    // App rows: the target is the data row itself, shown by its summary text.
                    final String summary = cursor.getString(4);
                    // The value is Data.CONTENT_URI with the row's _ID appended. DATA4 is passed
                    // only for HANGOUTS_MIMETYPE rows and is null otherwise, and DATA2 goes last.
                    target = new VeerTarget(mimetype,
                            summary != null ? summary : data1,
                            ContentUris.withAppendedId(Data.CONTENT_URI, id).toString(),
                            HANGOUTS_MIMETYPE.equals(mimetype) ? cursor.getString(5) : null,
                            cursor.getString(3));
                }
                contact.addData(target);
            }
        } finally {
            cursor.close();
        }
        return true;
    }
}
