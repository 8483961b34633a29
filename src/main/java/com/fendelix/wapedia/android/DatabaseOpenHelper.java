/*
 * Creates and versions the SQLite file history.db with its single history table that Database
 * reads and writes. SQLiteOpenHelper calls onCreate for a new file and onUpgrade when the stored
 * version is below DATABASE_VERSION.
 */
package com.fendelix.wapedia.android;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseOpenHelper extends SQLiteOpenHelper
{
        private static final String DATABASE_NAME = "history.db";
        
        // update with new version increased by one after changing table structure:        
        private static final int DATABASE_VERSION = 4;

        DatabaseOpenHelper(Context context)
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }
        
        @Override
        public void onCreate(SQLiteDatabase db)
        {
                // unique index 
                String create_history = "create table history (_id integer primary key autoincrement, "
                        + "articleid text unique not null, "                        
                        + "title text not null, "
                        + "sitecode text not null, "
                        + "subtitle text not null, "
                        + "is_history integer key not null default 0, "
                        + "is_bookmark integer key not null default 0, "
                        + "history_timestamp integer key not null default 0, "
                        + "bookmarks_timetamp integer key not null default 0, "
                        + "url text not null)";

                db.execSQL(create_history);
        }

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			// Any version change drops the table, so every stored history entry and bookmark is
			// lost before the table is created again.
			db.execSQL("DROP TABLE IF EXISTS history");
			onCreate(db);
		}
}
