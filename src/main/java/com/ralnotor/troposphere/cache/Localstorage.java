package com.ralnotor.troposphere.cache;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.ralnotor.troposphere.BaseApp;
import com.ralnotor.troposphere.utils.Logger;

/** Localstorage
 * 
 * This class represents singleton class to work with database
 * 
 */
public class Localstorage extends SQLiteOpenHelper {
	/** DB_NAME 
	 * 
	 * Database name
	 */
	private static final String DB_NAME = "localstorage.db";

	/** CREATE_TABLE
	 * 
	 * Script for table creation
	 */
	private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS content (url TEXT PRIMARY KEY, value BLOB)";
	
	/** database
	 * 
	 * Instance of SQLiteDatabase class
	 */
	private SQLiteDatabase database;
	
	/** insertStatement
	 * 
	 * Link to the SQLite Statement for INSERT operations
	 */
	private SQLiteStatement insertStatement;

	/** Localstorage
	 * 
	 * Default constructor
	 */
	private Localstorage() {
		// Takes the context from BaseApp, so BaseApp must exist before the holder class first
		// loads.
		super(BaseApp.getInstance(), DB_NAME, null, 1);
	}

	/** init
	 * 
	 * Performs initialization of instance
	 */
	private void init() {
		// Opens the database on first use only and compiles the insert statement once; later calls
		// reuse both.
		if (database == null) {
			database = getWritableDatabase();
			// OR REPLACE keeps one row per url, because url is the primary key.
			insertStatement = database
					.compileStatement("INSERT OR REPLACE INTO content values (?,?)");
		}
	}

	/** onCreate
	 * @param db 
	 * 
	 * Creates the content table
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE);
	}

	/** onUpgrade
	 * @param db SQLiteDatabase instance
	 * @param oldVersion Old DB version
	 * @param newVersion New DB version
	 * 
	 * Migrates between database versions
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	/** put
	 * @param url Unique url for every data value
	 * @param data byte array with data
	 * 
	 * Stores data for url, or removes it when data is null
	 */
	static public synchronized void put(String url, byte[] data) {
		// Null data means removal, not an empty value. All public methods lock the class, so the
		// single shared insert statement is never bound by two threads at once.
		if (data == null) {
			InstanceHolder.HELPER.delete(url);
		} else {
			InstanceHolder.HELPER.insert(url, data);
		}
	}

	/** insert
	 * @param url Unique url for every data value
	 * @param data byte array with data
	 * 
	 * Insert data to database with specific url
	 */
	private void insert(String url, byte[] data) {
		init();
		try {
			database.beginTransaction();
			insertStatement.bindString(1, url);
			insertStatement.bindBlob(2, data);
			insertStatement.executeInsert();
			database.setTransactionSuccessful();
		} catch (Exception e) {
			// Errors are only logged, so the caller cannot tell whether the write happened.
			Logger.error("Incorrect insert", e, "Localstorage");
		} finally {
			try {
				// Without setTransactionSuccessful having run, this rolls the transaction back.
				database.endTransaction();
			} catch (Exception e) {
				// do nothing
			}
		}
	}

	/** remove
	 * @param url Unique url for every data value
	 * 
	 * Remove data from database based on url
	 */
	static public synchronized void remove(String url) {
		InstanceHolder.HELPER.delete(url);
	}
	
	/** delete
	 * @param url Unique url for every data value
	 * 
	 * Remove data from database based on url
	 */
	private void delete(String url) {
		init();
		try {
			database.beginTransaction();
			database.delete("content", "url=?", new String[]{url});
			database.setTransactionSuccessful();
		} catch (Exception e) {
			Logger.error("Incorrect select", e, "Localstorage");
		} finally {
			try {
				database.endTransaction();
			} catch (Exception e) {
				// do nothing
			}
		}
		select(url);
	}

	/** get
	 * @param url Unique url for every data value
	 * @return byte array with data
	 * 
	 * Perform select from database based on url
	 */
	static public synchronized byte[] get(String url) {
		return InstanceHolder.HELPER.select(url);
	}

	/** select
	 * @param url Unique url for every data value
	 * @return byte array with data
	 * 
	 * Perform select from database based on url
	 */
	private byte[] select(String url) {
		init();
		Cursor cursor = null;
		try {
			cursor = database.rawQuery("SELECT value FROM content WHERE url=?",
					new String[] { url });
			// Url is the primary key, so there is at most one row; null means no entry or a failed
			// query.
			if (cursor.moveToNext()) {
				return cursor.getBlob(0);
			} else {
				return null;
			}
		} catch (Exception e) {
			Logger.error("Incorrect select", e, "Localstorage");
		} finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) {
					// do nothing
				}
			}
		}
		return null;
	}

	/** InstanceHolder
	 * 
	 * Holds the Localstorage singleton
	 */
	private static class InstanceHolder {
		/** HELPER
		 * 
		 * Singleton instance
		 */
		public static Localstorage HELPER;
		
		/** static block
		 * 
		 * Instantiate singleton
		 */
		static {
			// If construction throws, HELPER stays null and every later put, get or remove throws
			// NullPointerException.
			try {
				HELPER = new Localstorage();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
