/*
 * Lazily created singleton SQLiteOpenHelper for "image.db", holding one ImageCache table of Uri
 * and LastChecked with an index on Uri. GlobalContext.context must be set before the first
 * getInstance. releaseInstance closes the helper and clears it, so the next getInstance opens a
 * new one. Any version upgrade drops the table and recreates it, which discards every stored
 * timestamp.
 */
package com.galleno.common;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ImageDatabaseHelper extends SQLiteOpenHelper {
	private static ImageDatabaseHelper instance = null;

	private static final String createStatements[] = {
		"CREATE TABLE ImageCache\n" +
		"(\n" +
		"Uri TEXT,\n" +
		"LastChecked INTEGER\n" +
		");",
		"CREATE INDEX ImageCache_uri_idx ON ImageCache(Uri);"
	};
	
	private static final String dropStatements[] = {
		"DROP TABLE IF EXISTS ImageCache;"
	};
	
	
	private ImageDatabaseHelper() {
		super(GlobalContext.context, "image.db", null, 1);
	}
	
	public static ImageDatabaseHelper getInstance() {
		if (instance == null) {
			instance = new ImageDatabaseHelper();
			FileLog.Logd("DatabaseHelper", "DB helper created");
		}
		
		return instance;
	}
	
	public static void releaseInstance() {
		if (instance != null) {
			instance.close();
			instance = null;
			FileLog.Logd("DatabaseHelper", "DB helper released");
		}
	}
	
	@Override
	public void onCreate(SQLiteDatabase database) {
		for (String statement : createStatements)
			database.execSQL(statement);
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		for (String statement : dropStatements)
			database.execSQL(statement);

		onCreate(database);
	}
}
