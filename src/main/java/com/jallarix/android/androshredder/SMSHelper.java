/*
 * Static helpers that query, insert and delete rows through the content resolver for a message URI
 * passed in as a string. countMessages counts rows, createDummyMessage inserts one row, and
 * deleteDummyMessages removes rows by sender address. The class holds no state, so the calls can
 * be made in any order.
 */
package com.jallarix.android.androshredder;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

/**
 *
 * Provides helper functions to interact with the SMS provider
 *
 * @class SMSHelper
 * 
 */
public class SMSHelper {

	/**
	 * Returns -1 when the query yields no cursor or throws, and 0 when the cursor is empty.
	 * Otherwise the count starts at -1, rises once per row and gets one extra increment after the
	 * loop. For three rows that is -1 to 2, then 3.
	 */
	public static int countMessages(Context ctx, String uri) {
		int numSMS = -1;
		try {
			Uri uriSMSURI = Uri.parse(uri);
			Cursor cur = ctx.getContentResolver().query(uriSMSURI, null, null,
					null, null);
			if (cur != null) {
				if (!cur.moveToFirst()) {
					numSMS = 0;
				} else {
					do {
						numSMS++;
					} while (cur.moveToNext());
					cur.close();
                    numSMS++;
				}
			}
		} catch (Exception ex) {
			Log.i("Shredder", "Can't access URI: " + uri, ex);
		}
		return numSMS;
	}

    /**
     * Inserts one row with body, address and the current time in milliseconds, wrapping it in a
     * one-element array for bulkInsert; the returned row count is only logged.
     */
    public static void createDummyMessage(Context ctx, String uri, String address, String body) {
        Uri sms = Uri.parse(uri);
        ContentValues values = new ContentValues();
        values.put("body", body);
        values.put("address", address);
        values.put("date", System.currentTimeMillis());
        int count = ctx.getContentResolver().bulkInsert(sms, new ContentValues[] { values });
        Log.d("WIPE_SMS", "Inserted: " + count);
    }

    public static void deleteDummyMessages(Context ctx, String uri, String address) {
        Uri sms = Uri.parse(uri);
        // The where clause binds the literal sender AndroShredder, so rows are matched on that
        // value and the address argument is not read.
        int count = ctx.getContentResolver().delete(sms, "address = ?", new String[] { "AndroShredder" });
        Log.d("WIPE_SMS", "Deleted " + count + " records");

    }
}
