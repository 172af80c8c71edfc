/*
 * Stand-in for the Android host's contacts provider (authority "com.android.contacts": ContactsContract
 * Contacts, RawContacts, Data and Groups), which Robolectric does not have. A small SQLite-backed
 * ContentProvider with the columns the app uses: each raw contact is its own aggregate contact with a lookup
 * key; a raw contact's version goes up whenever it or its data rows change; the Data URI reads a view that
 * adds the contact's id, lookup key and display name; the display name (and a missing StructuredName
 * display name) is made from the name parts, else the first phone or e-mail; photos are the Photo.PHOTO
 * blob. applyBatch runs in one transaction with back references. Every change notifies Contacts.CONTENT_URI.
 * register() installs it in the running Robolectric host, as Android has it installed on a device.
 */
package hoststubs;

import static hoststubs.HostProviders.and;
import static hoststubs.HostProviders.concat;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class ContactsProvider extends ContentProvider {

    public static final String AUTHORITY = ContactsContract.AUTHORITY;

    private static final int CONTACTS = 1, CONTACT_ID = 2, LOOKUP_ID = 3, LOOKUP = 4, RAW = 5, RAW_ID = 6,
            DATA = 7, DATA_ID = 8, GROUPS = 9, GROUP_ID = 10;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI(AUTHORITY, "contacts", CONTACTS);
        MATCHER.addURI(AUTHORITY, "contacts/#", CONTACT_ID);
        MATCHER.addURI(AUTHORITY, "contacts/lookup/*/#", LOOKUP_ID);
        MATCHER.addURI(AUTHORITY, "contacts/lookup/*", LOOKUP);
        MATCHER.addURI(AUTHORITY, "raw_contacts", RAW);
        MATCHER.addURI(AUTHORITY, "raw_contacts/#", RAW_ID);
        MATCHER.addURI(AUTHORITY, "data", DATA);
        MATCHER.addURI(AUTHORITY, "data/#", DATA_ID);
        // In this stub data/emails reads every data row, whereas on Android this Email.CONTENT_URI
        // gives only e-mail rows.
        MATCHER.addURI(AUTHORITY, "data/emails", DATA);
        MATCHER.addURI(AUTHORITY, "groups", GROUPS);
        MATCHER.addURI(AUTHORITY, "groups/#", GROUP_ID);
    }

    private SQLiteOpenHelper mHelper;
    private boolean mInBatch = false;

    /** Installs a fresh contacts provider in the running Robolectric host (the host's part on a device). */
    public static void register() {
        HostProviders.register(new ContactsProvider(), AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), "hoststub_contacts.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, lookup TEXT,"
                        + " display_name TEXT, has_phone_number INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                        + " account_type TEXT, account_name TEXT, sourceid TEXT, version INTEGER DEFAULT 1,"
                        + " deleted INTEGER DEFAULT 0)");
                StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " raw_contact_id INTEGER, mimetype TEXT, is_primary INTEGER DEFAULT 0");
                for (int i = 1; i <= 14; i++) {
                    data.append(", data").append(i).append(" TEXT");
                }
                db.execSQL(data.append(", data15 BLOB)").toString());
                db.execSQL("CREATE VIEW data_view AS SELECT d.*, r.contact_id AS contact_id, c.lookup AS lookup,"
                        + " c.display_name AS display_name FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id"
                        + " LEFT JOIN contacts c ON r.contact_id = c._id");
                db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, account_type TEXT,"
                        + " account_name TEXT, sourceid TEXT, notes TEXT, system_id TEXT,"
                        + " group_visible INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table;
        String where = null;
        String[] args = null;
        switch (MATCHER.match(uri)) {
            case CONTACTS: table = "contacts"; break;
            case CONTACT_ID: table = "contacts"; where = "_id=?"; args = new String[] {uri.getLastPathSegment()}; break;
            case LOOKUP_ID:
            case LOOKUP: table = "contacts"; where = "lookup=?"; args = new String[] {uri.getPathSegments().get(2)}; break;
            case RAW: table = "raw_contacts"; break;
            case RAW_ID: table = "raw_contacts"; where = "_id=?"; args = new String[] {uri.getLastPathSegment()}; break;
            case DATA: table = "data_view"; break;
            case DATA_ID: table = "data_view"; where = "_id=?"; args = new String[] {uri.getLastPathSegment()}; break;
            case GROUPS: table = "groups"; break;
            case GROUP_ID: table = "groups"; where = "_id=?"; args = new String[] {uri.getLastPathSegment()}; break;
            default: throw new IllegalArgumentException("Unknown URI " + uri);
        }
        Cursor c = mHelper.getReadableDatabase().query(table, projection, and(where, selection),
                concat(args, selectionArgs), null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        ContentValues v = values != null ? new ContentValues(values) : new ContentValues();
        Uri result;
        switch (MATCHER.match(uri)) {
            // Each new raw contact gets its own contact row and is never joined with others,
            // unlike Android's provider, which aggregates raw contacts that look like the same
            // person into one contact.
            case RAW: {
                long contactId = db.insert("contacts", "lookup", new ContentValues());
                v.put("contact_id", contactId);
                long rawId = db.insert("raw_contacts", null, v);
                ContentValues lookup = new ContentValues();
                lookup.put("lookup", "0r" + rawId);
                db.update("contacts", lookup, "_id=?", new String[] {String.valueOf(contactId)});
                result = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawId);
                break;
            }
            case DATA: {
                long id = db.insert("data", null, v);
                changed(db, v.getAsLong("raw_contact_id"));
                result = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id);
                break;
            }
            case GROUPS:
                result = ContentUris.withAppendedId(ContactsContract.Groups.CONTENT_URI, db.insert("groups", null, v));
                break;
            default:
                throw new UnsupportedOperationException("Cannot insert into " + uri);
        }
        notifyChange();
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        int match = MATCHER.match(uri);
        String where = selection;
        String[] args = selectionArgs;
        if (match == RAW_ID || match == DATA_ID || match == GROUP_ID) {
            where = and("_id=?", selection);
            args = concat(new String[] {uri.getLastPathSegment()}, selectionArgs);
        }
        int count;
        if (match == DATA || match == DATA_ID) {
            List<Long> raws = ids(db, "data", "raw_contact_id", where, args);
            count = db.update("data", values, where, args);
            for (Long raw : raws) {
                changed(db, raw);
            }
        } else if (match == RAW || match == RAW_ID) {
            List<Long> raws = ids(db, "raw_contacts", "_id", where, args);
            count = db.update("raw_contacts", values, where, args);
            for (Long raw : raws) {
                changed(db, raw);
            }
        } else if (match == GROUPS || match == GROUP_ID) {
            count = db.update("groups", values, where, args);
        } else {
            throw new UnsupportedOperationException("Cannot update " + uri);
        }
        notifyChange();
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        int match = MATCHER.match(uri);
        String where = selection;
        String[] args = selectionArgs;
        if (match == CONTACT_ID || match == RAW_ID || match == DATA_ID || match == GROUP_ID) {
            where = and("_id=?", selection);
            args = concat(new String[] {uri.getLastPathSegment()}, selectionArgs);
        }
        int count = 0;
        switch (match) {
            case CONTACTS:
            case CONTACT_ID:
                for (Long contact : ids(db, "contacts", "_id", where, args)) {
                    for (Long raw : ids(db, "raw_contacts", "_id", "contact_id=?", new String[] {String.valueOf(contact)})) {
                        deleteRaw(db, raw);
                    }
                    count++;
                }
                break;
            case RAW:
            case RAW_ID:
                for (Long raw : ids(db, "raw_contacts", "_id", where, args)) {
                    deleteRaw(db, raw);
                    count++;
                }
                break;
            case DATA:
            case DATA_ID: {
                List<Long> raws = ids(db, "data", "raw_contact_id", where, args);
                count = db.delete("data", where, args);
                for (Long raw : raws) {
                    changed(db, raw);
                }
                break;
            }
            case GROUPS:
            case GROUP_ID:
                count = db.delete("groups", where, args);
                break;
            default:
                throw new UnsupportedOperationException("Cannot delete " + uri);
        }
        notifyChange();
        return count;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        db.beginTransaction();
        mInBatch = true;
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            mInBatch = false;
            db.endTransaction();
            notifyChange();
        }
    }

    @Override
    public String getType(Uri uri) {
        // This stub always returns null; Android's provider returns the directory or item MIME
        // type of each contacts URI.
        return null;
    }

    /** A raw contact or its data changed: version up, its contact's display name and phone flag again. */
    private void changed(SQLiteDatabase db, Long rawId) {
        if (rawId == null) {
            return;
        }
        String[] raw = {String.valueOf(rawId)};
        db.execSQL("UPDATE raw_contacts SET version = version + 1 WHERE _id = ?", raw);
        Cursor names = db.query("data", new String[] {"_id", "data1", "data4", "data2", "data5", "data3", "data6"},
                "raw_contact_id=? AND mimetype=?", new String[] {raw[0], ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE},
                null, null, "_id");
        try {
            while (names.moveToNext()) {
                // A display name is only built from the parts here; Android's provider also splits
                // a given display name into given, family and other parts, which this stub never
                // does.
                if (names.isNull(1)) {
                    List<String> parts = new ArrayList<String>();
                    for (int i = 2; i <= 6; i++) {
                        if (!TextUtils.isEmpty(names.getString(i))) {
                            parts.add(names.getString(i));
                        }
                    }
                    if (!parts.isEmpty()) {
                        ContentValues v = new ContentValues();
                        v.put("data1", TextUtils.join(" ", parts));
                        db.update("data", v, "_id=?", new String[] {names.getString(0)});
                    }
                }
            }
        } finally {
            names.close();
        }
        String name = null;
        // Only name, phone and e-mail are tried, in that order; Android's provider also ranks
        // nickname, organisation and phonetic name above phone and e-mail.
        for (String mime : new String[] {ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE}) {
            List<String> values = values(db, "data", "data1", "raw_contact_id=? AND mimetype=? AND data1 IS NOT NULL", new String[] {raw[0], mime});
            if (!values.isEmpty()) {
                name = values.get(0);
                break;
            }
        }
        ContentValues v = new ContentValues();
        v.put("display_name", name);
        v.put("has_phone_number", values(db, "data", "_id", "raw_contact_id=? AND mimetype=?",
                new String[] {raw[0], ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE}).isEmpty() ? 0 : 1);
        db.update("contacts", v, "_id IN (SELECT contact_id FROM raw_contacts WHERE _id = ?)", raw);
    }

    /**
     * Rows are removed at once in this stub; on Android a delete not made as a sync adapter only
     * marks the raw contact deleted, and the row stays until its sync adapter removes it.
     */
    private void deleteRaw(SQLiteDatabase db, long rawId) {
        String[] raw = {String.valueOf(rawId)};
        db.delete("data", "raw_contact_id=?", raw);
        db.delete("contacts", "_id IN (SELECT contact_id FROM raw_contacts WHERE _id = ?)", raw);
        db.delete("raw_contacts", "_id=?", raw);
    }

    private void notifyChange() {
        if (!mInBatch) {
            getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        }
    }

    private static List<Long> ids(SQLiteDatabase db, String table, String column, String where, String[] args) {
        List<Long> ids = new ArrayList<Long>();
        for (String value : values(db, table, column, where, args)) {
            ids.add(Long.valueOf(value));
        }
        return ids;
    }

    private static List<String> values(SQLiteDatabase db, String table, String column, String where, String[] args) {
        List<String> values = new ArrayList<String>();
        Cursor c = db.query(table, new String[] {column}, where, args, null, null, "_id");
        try {
            while (c.moveToNext()) {
                if (!c.isNull(0)) {
                    values.add(c.getString(0));
                }
            }
        } finally {
            c.close();
        }
        return values;
    }
}
