package com.fendelix.downloadlib;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Notes:
 * - this component does not check if it has access to the database directory.
 * 
 * 
 */
public class CacheDatabase
{
    private static final String DB_NAME = "cache.db";
    private static final int DATABASE_VERSION = 2;

    private SQLiteDatabase db = null;
    private String path;
    private CacheDatabaseOpenHelper dbOpenHelper;

    private int problemcounter = 0;
    private int delcounter = 0;
    private int db_location = 0;

    /**
     * Only DB_LOCATION_EXTERNAL is ever assigned in open.
     */
    private final static int DB_LOCATION_INTERNAL = 1;
    private final static int DB_LOCATION_EXTERNAL = 2;

    /**
     * Constructor.
     * 
     * @param dbpath
     */
    public CacheDatabase(String dbpath)
    {
        this.problemcounter = 0;
        this.path = dbpath;
    }

    /**
     * Open the database, creating it if required.
     * 
     * @param recreate
     */
    public void open(boolean recreate)
    {
        this.dbOpenHelper = new CacheDatabaseOpenHelper();

        // check if database already exists
        boolean createrequired = false;
        if (recreate == false) {
            createrequired = true;
            try {
                // Opening without create fails if the file is missing, which leaves createrequired
                // true.
                db = SQLiteDatabase.openDatabase(this.path + DB_NAME, null, SQLiteDatabase.OPEN_READWRITE);
                createrequired = false;
            } catch (SQLiteException e) {
                // just try this
            }
        } else {
            createrequired = true;
        }

        // check database version
        if (createrequired == false && db != null) {
            // A stored version equal to or above DATABASE_VERSION keeps the existing file.
            boolean versionvalid = checkIfDatabaseIsValid(DB_NAME, db);
            if (versionvalid == false)
                createrequired = true;
        }

        // database does not exist or is outdated - create database and tables
        if (createrequired) {
            try {
                // The old file is closed and removed first, so an outdated or broken schema is
                // never reused.
                this.close();
                new File(this.path + DB_NAME).delete();
                new File(this.path).mkdirs();
                db = SQLiteDatabase.openOrCreateDatabase(new File(this.path + DB_NAME), null);
                dbOpenHelper.createTables(db);
                // The version is written after the tables, so a failed create leaves no version
                // and the next open rebuilds.
                setStatus(DB_NAME, "version", "" + DATABASE_VERSION);
            } catch (Exception e) {
                // ignored
            }
        }

        // Set even if opening failed, so memory checks use external storage.
        this.db_location = DB_LOCATION_EXTERNAL;

        // delete if wanted
        this.clearIfWanted();
    }

    /**
     * Checks if database structure is ok - if database is valid.
     * 
     * @param db_name
     * @param adb
     * @return
     */
    private boolean checkIfDatabaseIsValid(String db_name, SQLiteDatabase adb)
    {
        boolean versionvalid = false;

        // check if version is valid
        String version = this.getStatus(db_name, "version");
        if (version != null) {
            try {
                int iversion = Integer.parseInt(version);
                // A newer stored version is accepted too.
                if (iversion >= DATABASE_VERSION)
                    versionvalid = true;
            } catch (NumberFormatException e) {
                versionvalid = false;
            }
        } else {
            // database version missing - will create new one
            versionvalid = false;
        }

        return versionvalid;
    }

    /**
     * Close the database.
     */
    public void close()
    {
        if (this.db != null)
            this.db.close();
    }

    /**
     * Clear the database if the user wants this.
     */
    public boolean clearIfWanted()
    {
        boolean cleared = false;

        // only an internal database gets its tables recreated
        if (this.db_location == DB_LOCATION_INTERNAL && this.db != null) {
            this.dbOpenHelper.recreateTables(this.db);
            cleared = true;
        }

        return cleared;
    }

    /**
     * Repair the database by closing and reopening it.
     * 
     * @param recreate
     */
    public void repair(boolean recreate)
    {
        this.close();
        // The recreate argument is ignored; reopening does its own version check.
        this.open(false);
    }

    /**
     * Delete a binary entry from the db.
     * 
     * @param _url
     */
    public void deleteBinaryItem(String _url)
    {
        // delete a old binary
        try {
            SQLiteStatement del = this.db.compileStatement("delete from urlcache where url=?");
            del.bindString(1, _url);
            del.execute();
            del.close();
        } catch (SQLiteDiskIOException e) {
            // A disk IO error closes and reopens the database; the delete is not retried.
            this.repair(true);
        } catch (Exception e) {
            // ignored
        }
    }

    /**
     * Delete a binary entry from the db.
     * 
     * @param id
     */
    public void deleteBinaryItem(int id)
    {
        // delete a old binary
        try {
            SQLiteStatement del = this.db.compileStatement("delete from urlcache where _id=?");
            del.bindString(1, id + "");
            del.execute();
            del.close();
        } catch (SQLiteDiskIOException e) {
            this.repair(true);
        } catch (Exception e) {
            // ignored
        }
    }

    /**
     * Add or update binary items in database
     * 
     * @param resitems (array with url => resource_item)
     */
    public boolean addBinaryItems(Map<String, ResourceItem> resitems)
    {
        boolean success = true;
        // Nothing is written below 200 MB free at the database location.
        if (this.canSaveBinaries() == false) {
            success = false;
            return success;
        }

        if (success == true) {
            try {
                this.db.beginTransaction();
                Collection<ResourceItem> c = resitems.values();
                Iterator<ResourceItem> itr = c.iterator();
                while (itr.hasNext()) {
                    ResourceItem resitem = itr.next();

                    // enter a new entry
                    ContentValues initialValues = new ContentValues();
                    // The row key is the original URL's ident, so reads must use the same ident.
                    initialValues.put("url", resitem.getOriginalUrl().getCacheIdent());
                    initialValues.put("content", resitem.getContentBytes());
                    initialValues.put("content_type", resitem.getContentType());
                    // Seconds since the epoch, cut to int.
                    initialValues.put("timestamp_insert", (int)(System.currentTimeMillis() / 1000L));
                    initialValues.put("timestamp_expire", resitem.getCacheExpireTimestamp());
                    // set
                    long replaced = this.db.replace("urlcache", null, initialValues);
                    if (replaced < 0) {
                        // error -> stop
                        success = false;
                        break;
                    }
                }
                if (success == true) {
                    this.db.setTransactionSuccessful();
                    this.db.endTransaction();
                    this.problemcounter = 0;
                } else {
                    // roll back the unfinished transaction
                    this.db.endTransaction();
                }
            } catch (Exception e) {
                success = false;
                // an exception inside the loop leaves the transaction open: roll it back
                if (this.db.inTransaction())
                    this.db.endTransaction();
            }
        }

        return success;
    }

    /**
     * Saves a single binary item.
     * 
     * @param resitem
     * @return
     */
    public boolean addBinaryItem(ResourceItem resitem)
    {
        HashMap<String, ResourceItem> tmp = new HashMap<String, ResourceItem>();
        // The map key is not used; only the values are saved.
        tmp.put("x", resitem);
        return this.addBinaryItems(tmp);
    }

    /**
     * Add or update any items in any type of database (binary).
     * 
     * @param resitems
     * @return
     */
    public boolean addAnyItems(Map<String, ResourceItem> resitems)
    {
        // Returns true even when the save failed.
        this.addBinaryItems(resitems);
        return true;
    }

    /**
     * Add or update a any item in any type of database (binary).
     * 
     * @param resitem
     * @return
     */
    public boolean addAnyItem(ResourceItem resitem)
    {
        return this.addBinaryItem(resitem);
    }

    /**
     * Delete entries that expired more than 14 days ago.
     * 
     * @return number of deleted entries
     */
    public int expireOldBinaries()
    {
        int num = 0;

        try {
            // The cutoff is now minus 1209600 seconds (14 days), so entries stay at least two
            // weeks past expiry.
            num = this.db.delete("urlcache", "timestamp_expire<?", new String[] {(int)(System.currentTimeMillis() / 1000 - 60 * 60 * 24 * 14) + ""});
        } catch (Exception e) {
            // ignored
        }

        return num;
    }

    /**
     * Get resource items (including content type and expire timestamp) and binary content from database by url.
     * 
     * @param requests
     * @return Map with cache ident => resitem(with contentbytes!), null for urls not found; null if nothing was found
     */
    public HashMap<String, ResourceItem> getBinaryItemsByUrl(List<CacheURL> requests)
    {
        if (requests.isEmpty())
            return null;

        int numurls = requests.size();
        String[] allurls = new String[numurls];
        // One placeholder per URL; three URLs give "?, ?, ?".
        String queryhelper = "?";
        HashMap<String, CacheURL> mapurlsofar = new HashMap<String, CacheURL>();

        String table = "urlcache";
        String[] columns = {"_id", "url", "content", "content_type", "timestamp_expire"};

        // get some infos and prepare for db query
        Iterator<CacheURL> itr = requests.iterator();
        for (int i = 0; itr.hasNext(); i++) {
            CacheURL url = itr.next();
            String urlstr = url.getCacheIdent();
            allurls[i] = urlstr;
            mapurlsofar.put(urlstr, url);

            // add another question mark to the string if this is not the last run
            if (i + 1 < numurls)
                queryhelper += ", ?";
        }

        Cursor c = null;
        try {
            // Long URL lists can exceed SQLite's limit on bound parameters.
            c = this.db.query(table, columns, "url in (" + queryhelper + ")", allurls, null, null, null, null);
            int found = c.getCount();
            if (found != 0) {
                // move to the first row
                if (c.moveToFirst() == false) {
                    c.close();
                    return null;
                }

                // go through results
                HashMap<String, ResourceItem> results = new HashMap<String, ResourceItem>();
                do {
                    String url = c.getString(1);
                    CacheURL curl = mapurlsofar.get(url);
                    if (curl != null) {
                        ResourceItem resitem = new ResourceItem();
                        resitem.setUrl(curl);
                        resitem.setContent(c.getBlob(2));
                        resitem.setContentType(c.getString(3));
                        resitem.setCacheExpireTimestamp(c.getInt(4));
                        results.put(url, resitem);
                    }
                } while (c.moveToNext());
                c.close();

                // urls not found map to null
                itr = requests.iterator();
                while (itr.hasNext()) {
                    String url = itr.next().getCacheIdent();
                    // Each missing URL gets an explicit null, so containsKey tells a miss from an
                    // unrequested URL.
                    if (results.containsKey(url) == false)
                        results.put(url, null);
                }

                return results;
            } else {
                c.close();
            }
        } catch (SQLiteDiskIOException e) {
            this.repair(true);
        } catch (Exception e) {
            // Any other failure also reopens the database and returns null.
            this.repair(false);
        } finally {
            if (c != null)
                c.close();
        }

        return null;
    }

    /**
     * Retrieve a binary file from database by request url.
     * 
     * @param url
     * @return ResItem (not including original url) or null if no entry found
     */
    public ResourceItem getBinaryItemByUrl(CacheURL url)
    {
        LinkedList<CacheURL> tmp = new LinkedList<CacheURL>();
        tmp.add(url);
        HashMap<String, ResourceItem> r = this.getBinaryItemsByUrl(tmp);
        ResourceItem result = null;
        if (r != null) {
            // The lookup uses getCacheIdent, the same key the query results are stored under.
            result = r.get(url.getCacheIdent());
        }
        return result;
    }

    /**
     * Set a status. used for database versioning.
     * 
     * @param dbname
     * @param objname
     * @param objvalue
     */
    private void setStatus(String dbname, String objname, String objvalue)
    {
        ContentValues initialValues = new ContentValues();
        initialValues.put("name", objname);
        initialValues.put("value", objvalue);
        try {
            // The name column is the primary key, so the old value is overwritten.
            db.replace("status", null, initialValues);
        } catch (Exception e) {
            // ignored
        }
    }

    /**
     * Get a status that is stored in the db. used for database versioning.
     * 
     * @param dbname
     * @param objname
     * @return
     */
    private String getStatus(String dbname, String objname)
    {
        try {
            Cursor c = db.query("status", new String[] {"name", "value"}, "name = ?", new String[] {objname}, null, null, null, "1");
            if (c.getCount() == 0) {
                c.close();
                return null;
            }

            // move to the first row
            if (c.moveToFirst() == false) {
                c.close();
                return null;
            }
            // return result
            String result = c.getString(1);
            c.close();
            return result;
        } catch (SQLiteDiskIOException e) {
            this.repair(true);
        } catch (Exception e) {
            // ignored
        }
        return null;
    }

    /**
     * Retrieve the current free internal memory in MB.
     * 
     * @return
     */
    public long getAvailableInternalMemory()
    {
        StatFs s = new StatFs(Environment.getDataDirectory().getPath());
        // The cast to long before multiplying avoids int overflow on large volumes.
        return ((long)s.getAvailableBlocks() * s.getBlockSize()) / (1024 * 1024);
    }

    /**
     * Retrieve the current free external memory (sdcard) in MB.
     * 
     * @return
     */
    public long getAvailableExternalMemory()
    {
        StatFs s = new StatFs(Environment.getExternalStorageDirectory().getPath());
        return ((long)s.getAvailableBlocks() * s.getBlockSize()) / (1024 * 1024);
    }

    /**
     * Retrieve the current free memory in MB at the database location.
     * 
     * @return
     */
    public long getAvailableMemory()
    {
        long memory = 0;

        if (db_location == DB_LOCATION_INTERNAL)
            memory = this.getAvailableInternalMemory();
        else if (db_location == DB_LOCATION_EXTERNAL)
            memory = this.getAvailableExternalMemory();

        return memory;
    }

    /**
     * Check if the database can be read.
     * 
     * @return
     */
    public boolean hasReadAccess()
    {
        return this.db != null;
    }

    /**
     * Check if the database can be written.
     * 
     * @return
     */
    public boolean hasWriteAccess()
    {
        if (this.db == null)
            return false;
        // Writing needs at least 100 MB free.
        if (this.getAvailableMemory() < 100)
            return false;
        return true;
    }

    /**
     * Check if sql can save binaries.
     * 
     * @return
     */
    public boolean canSaveBinaries()
    {
        if (this.hasWriteAccess() == false)
            return false;
        if (this.getAvailableMemory() < 200)
            return false;
        return true;
    }

    /**
     * Check if the database is locked by any thread.
     * 
     * @return boolean if the database is locked
     */
    public boolean isLocked()
    {
        if (this.db == null)
            return false;
        // Either holder counts as locked.
        return (this.db.isDbLockedByOtherThreads() || this.db.isDbLockedByCurrentThread());
    }


}
