/*
 * Keeps browsing history and bookmarks in one SQLite table named history, where a single row can
 * be a history entry, a bookmark or both, marked by the is_history and is_bookmark flags. open()
 * must run first: it gets the writable handle through DatabaseOpenHelper and leaves db null on
 * failure, and methods without a null check assume it succeeded. addItem inserts a fresh row, and
 * addHistory and addBookmark fall back to updating the existing row's flag and timestamp when that
 * insert fails. The list readers copy cursor rows into ContentValues and call repair() when a
 * query or read throws, while the cursor getters hand an open cursor to the caller, who must close
 * it.
 */
package com.fendelix.wapedia.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Database {

        /**
         * Null before open() and after a failed open(); addItem, addHistory, getHistory and
         * getRecentWikis check for null, the other methods do not.
         */
        private SQLiteDatabase db;
        private DatabaseOpenHelper dbOpenHelper;
        private final Context context;
        
        /**
         * Reset to zero after a successful addItem, getHistory or getRecentWikis.
         */
        private int problemcounter = 0;
        /**
         * Counts addItem calls since the last purge of old history rows, so the purge runs on the
         * 21st call and the counter then restarts at zero.
         */
        private int delcounter = 0;
        
        public Database(Context context)
        {
        	problemcounter = 0;
            this.context = context;
        }

        public void open()
        {
            // A new helper is built on every open(), so repair() also gets a fresh one;
            // getWritableDatabase lets the helper create or upgrade the table.
            dbOpenHelper = new DatabaseOpenHelper(context);
            try
            {
            	db = dbOpenHelper.getWritableDatabase();
            }
            catch (Exception e)
            {
            	db = null;
            }
        }

        public void close()
        {
           	if(db != null)	db.close();
        }
        
        public void repair()
        {
        	// Closing before reopening drops the old handle; the readers call this after a failed
        	// query so the next call works on a new connection.
        	close();
        	open();
        }
        
        
        public void deleteItem(String title, String sitecode)
        {
        	// Removes the whole row, so an entry that was both history and bookmark loses both.
        	SQLiteStatement del = db.compileStatement("delete from history where title=? and sitecode=?");
        	del.bindString(1, title);
        	del.bindString(2, sitecode);
        	del.execute();
        	del.close();
        }
        
        public void deleteItem(int id)
        {
        	SQLiteStatement del = db.compileStatement("delete from history where _id=?");
        	// The id is bound as text; the row is matched by _id.
        	del.bindString(1, ""+id);
        	del.execute();
        	del.close();
        }

        public boolean addItem(String articleid, String title, String sitecode, String subtitle, String url, boolean is_bookmark)
        {
        	// Returns false without inserting when the database could not be opened; callers treat
        	// false as "row already exists".
        	if(db == null)return false;
        	
        	ContentValues initialValues = new ContentValues();

            initialValues.put("articleid", articleid);
        	
        	initialValues.put("title", title);
            initialValues.put("sitecode", sitecode);
            initialValues.put("subtitle", subtitle);
            initialValues.put("url", url);
            
            if(is_bookmark)
            {
            	initialValues.put("is_bookmark", 1);		        	
            	// The column name is spelled bookmarks_timetamp in the schema and must be written
            	// the same way here.
            	initialValues.put("bookmarks_timetamp", (int)(System.currentTimeMillis()/1000));
            }
            else
            {
            	initialValues.put("is_bookmark", 0);
            }
            
            initialValues.put("is_history", 1);
            // Timestamps are seconds since the epoch cast to int, the unit the purge cutoff and
            // the sort orders compare against.
            initialValues.put("history_timestamp", (int)(System.currentTimeMillis()/1000));
            
            // purge old history entries every few inserts
            try
            {                            
                delcounter++;

	            // The cutoff is now minus 1209600 seconds (14 days); with a current time of
	            // 2000000000 it deletes non-bookmark rows whose history_timestamp lies between 1
	            // and 1998790399, while rows with a zero timestamp are never purged.
	            if(delcounter > 20)
	            {
	            	// dont allow history to be longer than 14 days
	            	db.delete("history", "is_bookmark=0 and history_timestamp>0 and history_timestamp<"+((int) (System.currentTimeMillis()/1000) - (24*60*60*14)), null);	            			
		        	delcounter = 0;
	            }
            }
            catch (Exception e)
            {
            	// allow exception
            }
            
            // Failures of the purge are swallowed so that the insert below still runs.
            try
            {                          
            	// insertOrThrow throws when the unique articleid already exists, which ends in the
            	// catch and returns false.
            	if (db.insertOrThrow("history", null, initialValues) < 0)
            	{
            		return false;
            	}
            }
            catch (Exception e)
            {
            	return false;	            	
            }
            problemcounter = 0;
            return true;
        }
        
        
        public void addHistory(String articleid, String title, String sitecode, String subtitle, String url)
        {
        	if(db == null)return;
        	// A false result covers both a duplicate articleid and any other insert failure; in
        	// either case the existing row is marked as history and its timestamp renewed, matched
        	// on articleid and sitecode.
        	if(!addItem(articleid, title, sitecode, subtitle, url, false)){
        		// already exists, just update history - flag!
            	ContentValues values = new ContentValues();
            	values.put("history_timestamp", (int)(System.currentTimeMillis()/1000));
            	values.put("is_history", 1);
            	
            	try
                {
                	db.update("history", values, "articleid=? and sitecode=?", new String[]{articleid,sitecode});
                }
                catch (Exception e)
                {
                	// exception allowed
                }
        	} 
        }
        
        /**
         * Only the is_history flag is cleared, so rows stay in the table and bookmarks survive;
         * cleared rows that are not bookmarks are later deleted by the purge in addItem once older
         * than 14 days.
         */
        public void clearHistory()
        {
        	// unmark all entries flagged with "is_history"
        	try
            {  
	        	ContentValues values = new ContentValues();
	        	values.put("is_history", 0);
        		db.update("history", values, "is_history=?", new String[]{"1"});        		
            }
            catch (Exception e)
            {
            	// allow exception
            }
        }
        
        /**
         * Unlike clearHistory, exceptions from the update are not caught here.
         */
        public void delHistory(int id)
        {
            ContentValues values = new ContentValues();
            values.put("is_history", 0);            
            db.update("history", values, "_id=?", new String[]{""+id});
        }

        
        public Cursor getHistoryCursor()
        {
        	return getHistoryCursor(new String[] {"_id","title","sitecode","subtitle","url","is_bookmark"});
        }
        
        public Cursor getHistoryCursor(String[] what)
        {
        	// At most 200 rows, newest history_timestamp first.
        	Cursor c = db.query("history", what, "is_history=1", null, null, null, "history_timestamp desc", "200");
            return c;
        }
        

        
        public void addBookmark(String articleid, String title, String sitecode, String subtitle, String url)
        {
        	// If the insert fails the row already exists, so only its bookmark flag and bookmark
        	// timestamp are set.
        	if(!addItem(articleid, title, sitecode ,subtitle, url, true))
        	{
        		// already exists, just make bookmark - flag!
            	ContentValues values = new ContentValues();
            	values.put("is_bookmark", 1);
            	values.put("bookmarks_timetamp", (int)(System.currentTimeMillis()/1000));
            	try
                {
            		db.update("history", values, "articleid=? and sitecode=?", new String[]{articleid,sitecode});
                }
                catch (Exception e)
                {
                }
        	} 
        }
        
        public void addBookmark(int id)
        {
            ContentValues values = new ContentValues();
            values.put("is_bookmark", 1);
            values.put("bookmarks_timetamp", (int)(System.currentTimeMillis()/1000));
            db.update("history", values, "_id=?", new String[]{""+id});
        }
        
        public void delBookmark(int id)
        {
            ContentValues values = new ContentValues();
            values.put("is_bookmark", 0);
            db.update("history", values, "_id=?", new String[]{""+id});
        }
        
        
        /**
         * getItemById stores is_bookmark as a string, and getAsInteger parses "1" to 1; a missing
         * row or value throws inside the try and yields false.
         */
        public boolean isBookmark(int id)
        {
        	try
            {  
	        	ContentValues values = getItemById(id);
	        	Log.v("Wapedia", "is-bookmark-id: "+id);
	        	
	        	return values.getAsInteger("is_bookmark") == 1;
            }
            catch (Exception e)
            {
            	// allow exception
            }
        	return false;
        }
        
        public boolean bookmarksEmpty()
        {
        	try
        	{
	        	// The limit of 1 makes the count either 0 or 1; any query error counts as empty.
	        	Cursor c = db.query("history", new String[] {"_id","title","sitecode","subtitle","url"},
	    					"is_bookmark=1", null, null, null, null, "1");
	        	int num = c.getCount();
	        	c.close();
	        	if(num > 0)
	        	{
	        		return false;
	        	}
	        	else
	        	{
	        		return true;
	        	}
        	}
        	catch (Exception e)
        	{
        		// allow exception
        	}
        	return true;
        }
        
       
        public Cursor getBookmarksCursor()
        {
        	return getBookmarksCursor(new String[] {"_id","title","sitecode","subtitle","url"});
        }

        
        public Cursor getBookmarksCursor(String[] what)
        {
            // At most 200 bookmarks, newest bookmarks_timetamp first.
            Cursor c = db.query("history", what,
        					"is_bookmark=1", null, null, null, "bookmarks_timetamp desc", "200");
            return c;
        }
        
        
        
        public List<ContentValues> getHistory()
        {
        	List<ContentValues> ret = new ArrayList<ContentValues> ();
        	if(db == null)
        	{
        		return ret;
        	}
        	
        	Cursor c;
        	try
            {    
	             // Reads every row, bookmarks included, newest first by _id.
	             c = db.query("history", new String[] {"_id","title","sitecode","subtitle","url"},
	        					null, null, null, null, "_id desc", "200");
        	}
        	catch (Exception e)
        	{
        		// A failed query gives an empty list after the connection is reopened.
        		repair();
        		return ret; // empty history when query fails
        	}    
        	int num = c.getCount();
        	if(num == 0 || !c.moveToFirst())
        	{
        		c.close();
        		return ret;
        	}
            
            try
            {                               
            	do
            	{
                	ContentValues row = new ContentValues();
                	
                	row.put("title", c.getString(1));
                	row.put("sitecode", c.getString(2));
                	row.put("subtitle", c.getString(3));
                	row.put("url", c.getString(4));
                	ret.add(row);
                }           
                while(c.moveToNext());
            }
            catch (Exception e)
            {
            	// A failure while reading rows discards the rows read so far and returns an empty
            	// list.
            	c.close();
            	repair();
        		return ret; // empty history when query fails
            }    
            c.close();
            problemcounter = 0;
            return ret;
        }
        
        public Cursor getRecentWikisCursor(String[] what)
        {
        	// Returns distinct rows grouped by sitecode, at most 30, newest history_timestamp
        	// first.
        	Cursor c = db.query(true, "history", what,
        			"is_history=1", null, "sitecode", null, "history_timestamp desc", "30");
        	return c;
        }
        
        public List<ContentValues> getRecentWikis()
        {
        	List<ContentValues> ret = new ArrayList<ContentValues> ();
        	Cursor c;
        	
        	if(db == null)
        	{
        		return ret;
        	}
        	
        	try
        	{
	        	// Groups history rows by sitecode and keeps each group's newest timestamp as
	        	// maxtime; with SQLite's max() the bare subtitle column comes from the row holding
	        	// that maximum, and the empty sitecode is left out.
	        	c = db.query(false,"history",
	        			new String[] {"sitecode", "subtitle", "max(history_timestamp) as maxtime"},
	        			"is_history=1 and sitecode!=''",
	        			null, "sitecode", null, "maxtime desc", "30");
	
	        	if(c == null)return ret;
        	}
        	catch (Exception e)
        	{
        		repair();
        		return ret; // return empty recent wiki 
        	}
        	
        	int num = c.getCount();
        	if(num == 0)
        	{
        		c.close();
        		return ret;
        	}
        	if (!c.moveToFirst())
        	{
        		c.close();
        		return ret;
        	}
        	

        	try
            {  
                do
                {                    	
                	ContentValues row = new ContentValues();
                	// Indices follow the projection: 0 is sitecode, 1 is subtitle.
                	row.put("sitecode", c.getString(0));
                	row.put("subtitle", c.getString(1));
                	ret.add(row);
                }           
                while(c.moveToNext());
            }
            catch(Exception e)
            {
        		repair();
        		return ret; // return empty recent wiki 
            }
            problemcounter = 0;
            c.close();         
            return ret;
        }
        
        
        
        
        /**
         * Looks up a history entry by its id
         * @param id
         * @return the entry, or null if not found
         */
        public ContentValues getItemById(int id)
        {
        	ContentValues row = null;
        	
        	Cursor c;
        	try
        	{
            	// The id is passed as a text argument and the result is limited to one row.
            	c = db.query("history", new String[] {"_id","title","sitecode","subtitle","url", "is_bookmark"},
            			"_id = ?", new String[]{id+""}, null, null, null, "1");
            	if(c == null)return null;
        	}
            catch (Exception e)
            {
            	// A failed query returns null without reopening the connection.
            	return row;	
            }
            
        	int num = c.getCount();
            if(num == 0)
            {
            	row = null;
            	c.close();
            }
            else
            {
            	if (!c.moveToFirst())
                {
            		row = null;
            		c.close();
                }            	
	            else
	            {
		        	try
		        	{
	                	row = new ContentValues();
	                	row.put("title", c.getString(1));
	                	row.put("sitecode", c.getString(2));
	                	row.put("subtitle", c.getString(3));
	                	row.put("url", c.getString(4));
	                	// is_bookmark is read as a string, so callers get "0" or "1" rather than
	                	// an int.
	                	row.put("is_bookmark", c.getString(5));
	                					
	                	c.close();
		        	}
	                catch (Exception e)
	                {
	                	// A read error gives null and reopens the connection.
	                	row = null;
	                	repair();
	                }
	            }
            }
            
        	return row;
        }
        
        /**
         * 
         * @param id
         * @return url of the entry, or null if not found
         */
        public String getUrlById(int id)
        {
            ContentValues row = getItemById(id);
            
            // Null covers an unknown id as well as any query or read failure in getItemById.
            if(row == null)return null;
            
            // return Url
            return row.getAsString("url");
        }

        /**
         * 
         * @param id
         * @return site path of the entry, or null if not found
         */
        public String getSiteUrlById(int id)
        {
            ContentValues row = getItemById(id);
            
            if(row == null)return null;
            
            // return site path built from the sitecode
            return "/"+row.getAsString("sitecode")+"/";
        }
        
        //-------------------------------------------------------------
        public SQLiteDatabase getDbHandle()
        {
        	// May be null when open() failed or was never called.
        	return db;
        }
}
