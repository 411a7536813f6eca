// Host stand-in for the device's telephony SMS provider (content://sms/), which Robolectric lacks:
// an in-memory message table (_id, address, body, date) with query, bulkInsert and delete, where
// delete honours the selection "address = ?" and otherwise removes every row.
package hoststubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SmsProvider extends ContentProvider {
    private static final String[] COLUMNS = {"_id", "address", "body", "date"};
    private final List<Object[]> rows = new ArrayList<>();
    private long nextId = 1;

    /** Registers the provider with the running Robolectric host and returns it. */
    public static SmsProvider install() {
        return Robolectric.buildContentProvider(SmsProvider.class).create("sms").get();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        for (Object[] row : rows) cursor.addRow(row);
        return cursor;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        long id = nextId++;
        rows.add(new Object[]{id, values.getAsString("address"), values.getAsString("body"), values.getAsLong("date")});
        return Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = 0;
        for (Iterator<Object[]> it = rows.iterator(); it.hasNext(); ) {
            Object[] row = it.next();
            if ("address = ?".equals(selection) && !selectionArgs[0].equals(row[1])) continue;
            it.remove();
            count++;
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
