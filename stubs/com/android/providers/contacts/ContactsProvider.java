// Stand-in for the device's contacts provider (authority com.android.contacts), which no registry
// serves: a plain SQLite-backed ContentProvider so the app's contact queries run here. It answers
// the Contacts, Data and photo URIs the app asks for, running the callers' own selections, from
// rows that a test or a run inserts (contacts: display_name, lookup, times_contacted, photo ...;
// data: contact_id, mimetype, data1 ...).
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ContactsProvider extends ContentProvider {

    public static final String AUTHORITY = "com.android.contacts";

    private static final int CONTACTS = 1;
    private static final int CONTACT_ID = 2;
    private static final int CONTACT_LOOKUP = 3;
    private static final int CONTACT_LOOKUP_ID = 4;
    private static final int CONTACT_DATA = 5;
    private static final int CONTACT_PHOTO = 6;
    private static final int DATA = 7;
    private static final int DATA_ID = 8;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI(AUTHORITY, "contacts", CONTACTS);
        MATCHER.addURI(AUTHORITY, "contacts/#", CONTACT_ID);
        MATCHER.addURI(AUTHORITY, "contacts/lookup/*", CONTACT_LOOKUP);
        MATCHER.addURI(AUTHORITY, "contacts/lookup/*/#", CONTACT_LOOKUP_ID);
        MATCHER.addURI(AUTHORITY, "contacts/#/data", CONTACT_DATA);
        MATCHER.addURI(AUTHORITY, "contacts/#/photo", CONTACT_PHOTO);
        MATCHER.addURI(AUTHORITY, "contacts/#/display_photo", CONTACT_PHOTO);
        MATCHER.addURI(AUTHORITY, "data", DATA);
        MATCHER.addURI(AUTHORITY, "data/#", DATA_ID);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // With a null name the database lives only in memory, so rows last as long as this
        // provider instance, unlike the device's contacts, which are stored on disk.
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, lookup TEXT,"
                        + " display_name TEXT, display_name_alt TEXT, display_name_source INTEGER DEFAULT 40,"
                        + " sort_key TEXT, photo BLOB, photo_uri TEXT, photo_thumb_uri TEXT, photo_id INTEGER,"
                        + " times_contacted INTEGER DEFAULT 0, last_time_contacted INTEGER DEFAULT 0,"
                        + " starred INTEGER DEFAULT 0, has_phone_number INTEGER DEFAULT 0,"
                        + " in_visible_group INTEGER DEFAULT 1)");
                StringBuilder columns = new StringBuilder();
                for (int i = 1; i <= 15; i++) columns.append(", data").append(i).append(i == 15 ? " BLOB" : " TEXT");
                db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                        + " mimetype TEXT, is_primary INTEGER DEFAULT 0, is_super_primary INTEGER DEFAULT 0"
                        + columns + ")");
                db.execSQL("CREATE VIEW view_data AS SELECT data.*, data.contact_id AS raw_contact_id,"
                        + " contacts.lookup AS lookup, contacts.display_name AS display_name,"
                        + " contacts.photo_uri AS photo_uri, contacts.photo_thumb_uri AS photo_thumb_uri"
                        + " FROM data JOIN contacts ON data.contact_id = contacts._id");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = "contacts";
        String where = null;
        String[] whereArgs = new String[0];
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                break;
            case CONTACT_ID:
                where = "_id = ?";
                whereArgs = new String[]{uri.getLastPathSegment()};
                break;
            case CONTACT_LOOKUP:
            case CONTACT_LOOKUP_ID:
                where = "lookup = ?";
                whereArgs = new String[]{uri.getPathSegments().get(2)};
                break;
            case CONTACT_DATA:
                table = "view_data";
                where = "contact_id = ?";
                whereArgs = new String[]{uri.getPathSegments().get(1)};
                break;
            case CONTACT_PHOTO:
                table = "contacts";
                where = "_id = ?";
                whereArgs = new String[]{uri.getPathSegments().get(1)};
                projection = new String[]{"photo AS data15"};
                break;
            case DATA:
                table = "view_data";
                break;
            case DATA_ID:
                table = "view_data";
                where = "_id = ?";
                whereArgs = new String[]{uri.getLastPathSegment()};
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (selection != null) {
            where = where == null ? selection : where + " AND (" + selection + ")";
            if (selectionArgs != null) {
                String[] all = new String[whereArgs.length + selectionArgs.length];
                System.arraycopy(whereArgs, 0, all, 0, whereArgs.length);
                System.arraycopy(selectionArgs, 0, all, whereArgs.length, selectionArgs.length);
                whereArgs = all;
            }
        }
        Cursor cursor = helper.getReadableDatabase().query(table, projection, where, whereArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        switch (MATCHER.match(uri)) {
            case CONTACTS: {
                long id = db.insert("contacts", null, values);
                ContentValues derived = new ContentValues();
                if (!values.containsKey("lookup")) derived.put("lookup", "lookup" + id);
                if (!values.containsKey("sort_key")) derived.put("sort_key", values.getAsString("display_name"));
                if (values.containsKey("photo")) {
                    String photoUri = ContentUris.withAppendedId(Uri.parse("content://" + AUTHORITY + "/contacts"), id) + "/photo";
                    derived.put("photo_uri", photoUri);
                    derived.put("photo_thumb_uri", photoUri);
                }
                db.update("contacts", derived, "_id = ?", new String[]{String.valueOf(id)});
                notifyChange(uri);
                return ContentUris.withAppendedId(uri, id);
            }
            case DATA: {
                long id = db.insert("data", null, values);
                if ("vnd.android.cursor.item/phone_v2".equals(values.getAsString("mimetype"))) {
                    ContentValues hasPhone = new ContentValues();
                    hasPhone.put("has_phone_number", 1);
                    db.update("contacts", hasPhone, "_id = ?", new String[]{values.getAsString("contact_id")});
                }
                notifyChange(uri);
                return ContentUris.withAppendedId(uri, id);
            }
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (MATCHER.match(uri) != CONTACT_PHOTO) throw new FileNotFoundException(uri.toString());
        Cursor cursor = query(uri, null, null, null, null);
        try {
            if (!cursor.moveToFirst() || cursor.isNull(0)) throw new FileNotFoundException(uri.toString());
            File file = new File(getContext().getCacheDir(), "contact_photo_" + uri.getPathSegments().get(1));
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(cursor.getBlob(0));
            } finally {
                out.close();
            }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        } finally {
            cursor.close();
        }
    }

    /**
     * Updates and deletes always throw here, while the platform provider accepts both for contacts
     * and data rows, so code that edits contacts cannot run against this stub.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only: " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only: " + uri);
    }

    @Override
    public String getType(Uri uri) {
        // As on the device, a data row's type is its MIME type.
        if (MATCHER.match(uri) != DATA_ID) return null;
        Cursor cursor = query(uri, new String[]{"mimetype"}, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }
}
