/*
 * Stand-in for the device's contacts provider (authority com.android.contacts), which
 * Robolectric, the app's host, does not have. It keeps contacts and their data rows in SQLite and
 * answers the queries the app makes on Contacts, Data and Phone with the caller's selection,
 * arguments and sort order. The start and the tests register it and fill it through insert; the
 * app reaches it only through its ContentResolver.
 */
package contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ContactsStore extends ContentProvider {
    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, lookup TEXT,"
                + " display_name TEXT, display_name_alt TEXT, in_visible_group INTEGER DEFAULT 1)");
        mDb.execSQL("CREATE TABLE data_rows (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                + " mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT)");
        // Data rows carry their contact's names, as the platform's data view does.
        mDb.execSQL("CREATE VIEW data AS SELECT data_rows.*, contacts.display_name, contacts.display_name_alt,"
                + " contacts.lookup FROM data_rows JOIN contacts ON data_rows.contact_id = contacts._id");
        return true;
    }

    /** contacts[/id], data, data/phones */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> segments = uri.getPathSegments();
        List<String> args = new ArrayList<>();
        StringBuilder where = new StringBuilder("1");
        String table = segments.get(0).equals("contacts") ? "contacts" : "data";
        if (table.equals("contacts") && segments.size() > 1) {
            where.append(" AND _id = ?");
            args.add(segments.get(1));
        } else if (segments.size() > 1 && segments.get(1).equals("phones")) {
            where.append(" AND mimetype = ?");
            args.add(Phone.CONTENT_ITEM_TYPE);
        }
        if (selection != null) {
            where.append(" AND (").append(selection).append(')');
            if (selectionArgs != null) {
                args.addAll(Arrays.asList(selectionArgs));
            }
        }
        return mDb.query(table, projection, where.toString(), args.toArray(new String[0]), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = uri.getPathSegments().get(0).equals("contacts") ? "contacts" : "data_rows";
        return ContentUris.withAppendedId(uri, mDb.insert(table, null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
