package com.ralnotor.troposphere.cache;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.ralnotor.troposphere.BaseApp;
import com.ralnotor.troposphere.utils.Logger;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.iab.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * WebCacheData
 * 
 * This class represents singleton class to work with database
 * 
 */
public class WebCacheData extends SQLiteOpenHelper {
    /**
     * DB_NAME Database name
     */
    private static final String DB_NAME = "webcache_data.db";

    /**
     * Payloads over 512000 bytes (500 KiB) go to a file instead of a BLOB row.
     */
    public static final int MAX_SQLITE_DATA_SIZE = 512000;

    /**
     * CREATE_TABLE Script for table creation
     */
    private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS content (url TEXT PRIMARY KEY, value BLOB)";

    /** inTransaction */
    private boolean inTransaction;

    /**
     * WebCacheData Default constructor
     */
    private WebCacheData() {
        // Takes the context from BaseApp, so BaseApp must exist before the holder class first
        // loads.
        super(BaseApp.getInstance(), DB_NAME, null, 2);
    }

    /**
     * onCreate
     * 
     * @param db
     * 
     *            Creates the content table
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
    }

    /**
     * onUpgrade
     * 
     * @param db
     *            SQLiteDatabase instance
     * @param oldVersion
     *            Old DB version
     * @param newVersion
     *            New DB version
     * 
     *            Migrates between database versions
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * init
     * 
     * Performs initialization of instance
     */
    private void init() {
        SQLiteDatabase database = getWritableDatabase();
        // NORMAL locking releases the file lock after each transaction; TRUNCATE empties the
        // rollback journal at commit instead of deleting it.
        database.rawQuery("PRAGMA locking_mode = NORMAL", null).close();
        database.rawQuery("PRAGMA journal_mode = TRUNCATE", null).close();
    }

    /**
     * put
     * 
     * @param url
     *            Unique url for every data value
     * @param data
     *            byte array with data
     * 
     *            Stores large data in a file, otherwise in the database
     */
    public static void put(String url, byte[] data) {
        // Null data throws NullPointerException here. Data stored as a file is only found again by
        // get with dataInFile set to true.
        if (data.length > MAX_SQLITE_DATA_SIZE) {
            saveFile(url, data);
        } else {
            // The write goes through WebCacheSQLiteHelper.DBThread, with this helper, the url and
            // the data as parameters.
            WebCacheSQLiteHelper.DBThread.make(WebCacheSQLiteHelper.OperationType.PUT_DATA, new Object[] {
                InstanceHolder.HELPER, url, data
            });
        }
    }

    /**
     * insert
     * 
     * @param url
     *            Unique url for every data value
     * @param data
     *            byte array with data
     * 
     *            Insert data to database with specific url
     */
    void insert(String url, byte[] data) {
        SQLiteDatabase database = null;
        boolean startedTransaction = false;
        try {
            database = getWritableDatabase();
            // While beginTransaction has an outer transaction open, the insert joins it and leaves
            // commit or rollback to finishTransaction; otherwise it commits on its own.
            if (!inTransaction) {
                database.beginTransactionNonExclusive();
                startedTransaction = true;
            }
            SQLiteStatement insertStatement = database
                    .compileStatement("INSERT OR REPLACE INTO content values (?,?)");
            try {
                insertStatement.bindString(1, url);
                insertStatement.bindBlob(2, data);
                insertStatement.executeInsert();
            } finally {
                insertStatement.close();
            }
            if (startedTransaction) {
                database.setTransactionSuccessful();
            }
        } catch (Exception e) {
            Logger.error("Incorrect insert", e, "Localstorage");
        } finally {
            if (startedTransaction) {
                // startedTransaction stays false if getWritableDatabase threw, so database is
                // never null here.
                database.endTransaction();
            }
        }
    }

    /**
     * get
     * 
     * @param url
     *            Unique url for every data value
     * @return byte array with data
     * 
     *         Perform select from database based on url
     */
    public static byte[] get(String url, boolean dataInFile) {
        if (dataInFile) {
            return readFile(url);
        } else {
            // Urls with this prefix are read from Localstorage, not from this database.
            if (url.startsWith("http://localstorage")) {
                return Localstorage.get(url);
            } else {
                WebCacheSQLiteHelper.DBParamHolder paramHolder = new WebCacheSQLiteHelper.DBParamHolder();
                paramHolder.param = new Object[] {
                    InstanceHolder.HELPER, url
                };
                // The result is read from paramHolder.value as soon as make returns.
                WebCacheSQLiteHelper.DBThread.make(WebCacheSQLiteHelper.OperationType.GET_DATA, paramHolder);
                return (byte[]) paramHolder.value;
            }
        }

    }

    /**
     * select
     * 
     * @param url
     *            Unique url for every data value
     * @return byte array with data
     * 
     *         Perform select from database based on url
     */
    byte[] select(String url) {
        Cursor cursor = null;
        try {
            SQLiteDatabase database = getWritableDatabase();
            cursor = database.rawQuery("SELECT value FROM content WHERE url=?",
                    new String[] {
                        url
                    });
            // At most one row, since url is the primary key; null means no row or an error.
            if (cursor.moveToNext()) {
                return cursor.getBlob(0);
            } else {
                return null;
            }
        } catch (Exception e) {
            Logger.error("Incorrect select", e, "Localstorage");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * getUrls
     * 
     * @return the urls of the entries kept in the database
     */
    public static ArrayList<String> getUrls() {
        ArrayList<String> urls = new ArrayList<String>();
        Cursor cursor = InstanceHolder.HELPER.getWritableDatabase().rawQuery("SELECT url FROM content", null);
        try {
            while (cursor.moveToNext()) {
                urls.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return urls;
    }

    /**
     * delete
     * 
     * @param url
     *            Unique url for every data value
     * 
     *            Remove data from database based on url
     */
    public static void delete(String url) {
        WebCacheSQLiteHelper.DBThread.make(WebCacheSQLiteHelper.OperationType.DELETE_DATA, new Object[] {
            InstanceHolder.HELPER, url
        });
    }

    /**
     * deleteItem
     * 
     * @param url
     *            Unique url for every data value
     * 
     *            Remove data from database based on url
     */
    void deleteItem(String url) {
        SQLiteDatabase database = null;
        boolean startedTransaction = false;
        try {
            database = getWritableDatabase();
            if (!inTransaction) {
                // Same rule as insert: this joins an open outer transaction rather than committing
                // alone.
                database.beginTransaction();
                startedTransaction = true;
            }
            database.execSQL("DELETE FROM content WHERE url=?", new Object[] {
                url
            });
            if (startedTransaction) {
                database.setTransactionSuccessful();
            }
        } catch (Exception e) {
            Logger.error("Incorrect select", e, "Localstorage");
        } finally {
            if (startedTransaction) {
                database.endTransaction();
            }
        }
    }

    /**
     * beginTransaction
     * 
     * Start the transaction
     */
    public static void beginTransaction() {
        // Must be paired with finishTransaction. While the flag is set, insert and deleteItem
        // never commit on their own.
        WebCacheData instance = InstanceHolder.HELPER;
        instance.getWritableDatabase().beginTransaction();
        instance.inTransaction = true;
    }

    /**
     * finishTransaction
     * 
     * @param success
     *            boolean success of transaction
     *            <P>
     *            Finish the transaction
     */
    public static void finishTransaction(boolean success) {
        WebCacheData instance = InstanceHolder.HELPER;
        SQLiteDatabase db = instance.getWritableDatabase();
        // Unless success is true, endTransaction rolls back every write made since
        // beginTransaction.
        if (success) {
            db.setTransactionSuccessful();
        }
        db.endTransaction();
        instance.inTransaction = false;
    }

    /** InstanceHolder Holds the WebCacheData singleton */
    private static class InstanceHolder {
        /** HELPER Singleton instance */
        public static WebCacheData HELPER = new WebCacheData();

        /**
         * static block
         * 
         * Initializes the singleton
         */
        static {
            // Runs once, when the holder class is first loaded on first use of HELPER.
            HELPER.init();
        }
    }

    /**
     * getDataFile
     * 
     * @param sourceUrl
     *            source url, encoded into the file name
     */
    private static File getDataFile(String sourceUrl) {
        // Base64 output can contain '/', which would act as a path separator. '_' is not in the
        // standard Base64 alphabet, so distinct urls still map to distinct names.
        String fileName = Base64.encode(sourceUrl.getBytes()).replace('/', '_');
        String rootDir = Utils.getOldDatabaseDir();
        // Plain concatenation, so the directory string must already end with a separator.
        String fullPath = rootDir + fileName;
        return new File(fullPath);
    }

    /**
     * readFile
     * 
     * @param sourceUrl
     *            source url
     * @return byte array with data
     */
    private static byte[] readFile(String sourceUrl) {
        // Returns null when the file is missing or unreadable, because IOExceptions are swallowed.
        byte[] data = null;
        try {
            FileInputStream is = new FileInputStream(getDataFile(sourceUrl));
            data = Utils.readDataFromStream(is);
        } catch (IOException e) {
        }
        return data;
    }

    /**
     * saveFile
     * 
     * @param sourceUrl
     *            source url
     * @param data
     *            byte array for saving
     */
    private static void saveFile(String sourceUrl, byte[] data) {
        try {
            // Overwrites any earlier file for the same url; write errors are silently dropped.
            FileOutputStream fos = new FileOutputStream(
                    getDataFile(sourceUrl));
            try {
                fos.write(data);
            } finally {
                fos.close();
            }
        } catch (IOException e) {
        }
    }

}
