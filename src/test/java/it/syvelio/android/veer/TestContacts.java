/*
 * Fills the contacts provider that install registers. add writes a Contacts row and reads the new
 * _id from the returned URI. addData attaches data rows to that id, and addWithPhoneAndEmail
 * combines the two. install must run before any insert, since all rows go through the
 * application's ContentResolver to that provider.
 */
package it.syvelio.android.veer;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.ContactsContract;

import com.android.providers.contacts.ContactsProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Registers the contacts-provider stand-in, as the device holds it, and stores contacts in it. */
public final class TestContacts {

    private TestContacts() {
    }

    public static void install() {
        // Registers ContactsProvider under its AUTHORITY, so the ContactsContract URIs below reach
        // it.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsProvider.AUTHORITY);
    }

    /** Stores a contact with the given lookup key and returns its _id. */
    public static long add(String lookupKey, String name, int timesContacted) {
        ContentValues values = new ContentValues();
        values.put("lookup", lookupKey);
        values.put("display_name", name);
        values.put("times_contacted", timesContacted);
        Uri uri = resolver().insert(ContactsContract.Contacts.CONTENT_URI, values);
        // Relies on the returned URI ending in the new row's id. A null URI or a non-numeric last
        // segment throws here.
        return Long.parseLong(uri.getLastPathSegment());
    }

    /** Stores a data row (a phone number, an email address, an app's row ...) of a contact. */
    public static void addData(long contactId, String mimeType, String data1, String data2, String data3, String data4) {
        ContentValues values = new ContentValues();
        values.put("contact_id", contactId);
        values.put("mimetype", mimeType);
        values.put("data1", data1);
        values.put("data2", data2);
        values.put("data3", data3);
        values.put("data4", data4);
        resolver().insert(ContactsContract.Data.CONTENT_URI, values);
    }

    /** A contact with a mobile phone number and an email address. */
    public static long addWithPhoneAndEmail(String lookupKey, String name, String phone, String email) {
        long id = add(lookupKey, name, 0);
        // In data2, type 2 is the platform's mobile phone type and type 1 is the home email type.
        addData(id, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, phone, "2", null, null);
        addData(id, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, email, "1", null, null);
        return id;
    }

    private static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }
}
