/*
 * Reads and writes the per-URI LastChecked timestamp in the ImageCache table through
 * ImageDatabaseHelper. getLastChecked yields 0 when there is no row or the query fails, which
 * ImageDownloader treats as never checked.
 */
package com.galleno.common;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

public class ImageCacheDataAdapter {
	
	private ImageCacheDataAdapter() {}
	
	public static long getLastChecked (String uri) {
		long res = 0;
		SQLiteStatement statement = ImageDatabaseHelper.getInstance().getWritableDatabase().compileStatement(
				"SELECT [LastChecked] FROM ImageCache WHERE [Uri]=?");
		
		try {
			statement.bindString(1, uri);
			res = statement.simpleQueryForLong();
		} catch (Exception ex) {

		}
		statement.close();
		
		return res;
	}

	
	public static void setLastChecked (String uri, long lastChecked) {
		SQLiteDatabase db = ImageDatabaseHelper.getInstance().getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("LastChecked", lastChecked);
		// An update that touches no rows means the URI is new, so a row is inserted with both
		// columns.
		if (db.update("ImageCache", values, "[Uri]=?", new String[] { uri }) == 0) {
			values.put("Uri", uri);
			db.insert("ImageCache", null, values);
		}
	}
}
