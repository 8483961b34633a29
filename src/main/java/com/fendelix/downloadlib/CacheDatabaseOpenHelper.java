package com.fendelix.downloadlib;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

/**
 * Helper to create and recreate the cache tables.
 * 
 * 
 */
public class CacheDatabaseOpenHelper
{
    public static final String DATABASE_NAME = "cache.db";
    public static final String DATABASE_PATH_EXTERNAL = "/CacheDemo/databases/";

    /**
     * Constructor.
     */
    CacheDatabaseOpenHelper()
    {

    }

    /**
     * @param db
     */
    public void createTables(SQLiteDatabase db) throws SQLiteException
    {
        // url is unique so replace in CacheDatabase updates rather than duplicates.
        String create_urlcache = "create table urlcache (_id integer primary key autoincrement, url text unique not null, content blob not null, content_type text not null, timestamp_expire integer key not null default 0, timestamp_insert integer key not null default 0 )";
        db.execSQL(create_urlcache);

        // status survives a recreate, so it is only created where it is missing.
        String create_status = "create table if not exists status (name text primary key, value text not null default '')";
        db.execSQL(create_status);
    }

    /**
     * @param db
     */
    public void deleteTables(SQLiteDatabase db) throws SQLiteException
    {
        // Only urlcache is dropped; status and its version row survive a recreate.
        db.execSQL("DROP TABLE IF EXISTS urlcache");
    }

    /**
     * Recreate the tables.
     * 
     * @param db
     */
    public void recreateTables(SQLiteDatabase db) throws SQLiteException
    {
        try {
            db.beginTransaction();

            // recreate
            this.deleteTables(db);
            this.createTables(db);

            // commit
            db.setTransactionSuccessful();
        } catch (Exception e) {
            // Passed on after finally has ended the transaction without committing.
            throw e;
        } finally {
            // always end the transaction
            db.endTransaction();
        }

    }

}
