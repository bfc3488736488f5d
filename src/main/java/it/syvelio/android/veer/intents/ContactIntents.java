/*
 * Both methods append the contact's lookup key to CONTENT_LOOKUP_URI and differ only in the
 * action, view or edit. A lookup URI still resolves after the contact's row id changes, which a
 * plain id URI would not.
 */
package it.syvelio.android.veer.intents;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;

import it.syvelio.android.veer.model.contact.Contact;

/**
 * Intents that open a contact in the system Contacts app.
 */
public class ContactIntents {

    public static final Uri CONTACTS_URI = ContactsContract.Contacts.CONTENT_URI;

    public static Intent forContact(Context context, Contact contact) {
        return new Intent(Intent.ACTION_VIEW, Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, contact.lookupKey));
    }

    public static Intent editContact(Context context, Contact contact) {
        return new Intent(Intent.ACTION_EDIT, Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, contact.lookupKey));
    }
}
