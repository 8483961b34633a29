/*
 * A read-only content provider that serves bookmarks, history and recent wikis from the app
 * Database as cursors, with columns renamed to the live-folder names. onCreate opens one Database
 * and keeps it for every query. query picks a projection by matching the URI against three paths
 * under the wapedia authority. insert, delete and update change nothing and report no rows.
 */
package com.fendelix.wapedia.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.LiveFolders;

public class WapediaContentProvider extends ContentProvider {
	private static final String LOG_TAG = "BookmarksProvider";
	
	/**
	 * Column layout for the one-row placeholder cursor returned when there are no bookmarks.
	 */
	private static final String[] CURSOR_ERROR_COLUMNS = {
		BaseColumns._ID, LiveFolders.NAME, LiveFolders.DESCRIPTION
	};
	
	private static final String AUTHORITY = "wapedia";
	private static final int LIVE_FOLDER_BOOKMARKS  = 1;
	private static final int LIVE_FOLDER_HISTORY    = 2;
	private static final int LIVE_FOLDER_RECENTWIKIS      = 3;
	
	/**
	 * Unmatched URIs give NO_MATCH, which no case in query handles, so query returns null for
	 * them.
	 */
	private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		URI_MATCHER.addURI(AUTHORITY, "live_folders/bookmarks", LIVE_FOLDER_BOOKMARKS);
		URI_MATCHER.addURI(AUTHORITY, "live_folders/history"  , LIVE_FOLDER_HISTORY);
		URI_MATCHER.addURI(AUTHORITY, "live_folders/recentwikis"    , LIVE_FOLDER_RECENTWIKIS);
	}
	
	Database db = null;

	@Override
	public boolean onCreate() {
		db = new Database(getContext());
		db.open();
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor c = null;
		String[] p = null;
		
		// The caller's projection, selection, arguments and sort order are not used; each case
		// builds its own projection.
		switch (URI_MATCHER.match(uri)) {
		case LIVE_FOLDER_BOOKMARKS:
			
			if (db.bookmarksEmpty()) {
				Object[] error_message = new Object[3];
				// The id -1 marks the placeholder row. The description cell stays null because
				// only two of the three slots are filled.
				error_message[0] = -1;
				// bookmarks are empty: show a single message row instead
				error_message[1] = getContext().getResources().getString(R.string.livefolder_bookmarks_empty);
				
				MatrixCursor error_cursor = new MatrixCursor(CURSOR_ERROR_COLUMNS);
				error_cursor.addRow(error_message);
				c = error_cursor;
			}
			else {
				// The aliases map table columns onto the id, name and description columns that
				// live folders read.
				p = new String[] {		
					BaseColumns._ID + " as " + BaseColumns._ID,
					"title as " + LiveFolders.NAME,
					"subtitle as " + LiveFolders.DESCRIPTION,
				};
				c = db.getBookmarksCursor(p);
			}
			break;
			
		case LIVE_FOLDER_HISTORY:
			
			p = new String[] {		
				BaseColumns._ID + " as " + BaseColumns._ID,
				"title as " + LiveFolders.NAME,
				"subtitle as " + LiveFolders.DESCRIPTION,
			};
			c = db.getHistoryCursor(p);
			break;
			
		case LIVE_FOLDER_RECENTWIKIS:
			
			p = new String[] {		
				BaseColumns._ID + " as " + BaseColumns._ID,
				"subtitle as " + LiveFolders.NAME, // For recent wikis, subtitle stores the languages.
			};
			c = db.getRecentWikisCursor(p);
			break;
		}
		
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
        URI_MATCHER.match(uri);
		throw new IllegalArgumentException("Unknown URI " + uri);
	}

}
