/*
 * Shows the stored bookmarks and history from Database in two tabs and returns the chosen row's id
 * to the caller as the activity result code. Optional intent extras describe the current article;
 * when a title is among them the bookmarks list gets an extra header row that saves it as a
 * bookmark. Context menus on each list open, delete or toggle bookmarks, and the options menu
 * clears the history. Every change requeries both cursors so the two tabs agree.
 */
package com.fendelix.wapedia.android;

import android.app.TabActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

public class Bookmarks extends TabActivity {
	public final static int MENU_CLEARHISTORY = 1;
	
	public final static int CONTEXTMENU_BOOKMARKS_OPEN = 1;
	public final static int CONTEXTMENU_BOOKMARKS_DEL = 2;
	
	public final static int CONTEXTMENU_HISTORY_OPEN = 3;
	public final static int CONTEXTMENU_HISTORY_DEL = 4;
	public final static int CONTEXTMENU_HISTORY_ADDBOOKMARK = 5;
	public final static int CONTEXTMENU_HISTORY_DELBOOKMARK = 6;

	Database db = null;
	
	/**
	 * Describe the article that may be bookmarked; a non-null addBookmarkTitle is what enables the
	 * header row and its click handling.
	 */
	String addBookmarkArticleId = null;
	String addBookmarkTitle = null;
	String addBookmarkSitecode = null;
	String addBookmarkSubtitle = null;
	String addBookmarkUrl = null;
	
	SimpleCursorAdapter historyAdapter;
	SimpleCursorAdapter bookmarksAdapter;
	SimpleCursorAdapter cacheAdapter;
	private ListView historyView, bookmarksView, cacheView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bookmarks);
		
		db = new Database(this);
		db.open();
		
		Intent intent = getIntent();
		
		addBookmarkArticleId = intent.getStringExtra("articleid");
		addBookmarkTitle = intent.getStringExtra("title");
		addBookmarkSitecode = intent.getStringExtra("sitecode");
		addBookmarkSubtitle = intent.getStringExtra("subtitle");
		addBookmarkUrl = intent.getStringExtra("url");
		
		Log.v("Wapedia", "addbookmark title: "+addBookmarkTitle+"; "+addBookmarkSitecode+"; "+addBookmarkSubtitle+"; "+addBookmarkUrl);
		
	    // Default result; a selection replaces it with a row id, so leaving without choosing
	    // yields RESULT_OK.
	    setResult(RESULT_OK);

		// open tabs
		historyView = (ListView) findViewById(R.id.history);
		bookmarksView = (ListView) findViewById(R.id.bookmarks);
		// Tab 0 is bookmarks and tab 1 history, matching the openhistory check below; any value
		// other than 1, including a missing extra, opens bookmarks.
		TabHost tabs = getTabHost();
		tabs.addTab(tabs.newTabSpec("tab_bookmarks")
				.setIndicator(getResources().getString(R.string.bookmarks_title),
					getResources().getDrawable(R.drawable.ic_tab_browser_bookmark_selected))
				.setContent(R.id.bookmarks));
		tabs.addTab(tabs.newTabSpec("tab_history")
				.setIndicator(getResources().getString(R.string.history_title),
					getResources().getDrawable(R.drawable.ic_tab_browser_history_selected))
				.setContent(R.id.history));
		
		if (intent.getIntExtra("openhistory", 0) == 1) {
			tabs.setCurrentTab(1);
		} else {
			tabs.setCurrentTab(0);
		}
		
		// Both adapters must exist before any handler runs, because reloadAdapters requeries both
		// cursors.
		showHistory();
		showBookmarks();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		db.close();
	}


	/**
	 * Both lists are refreshed after any change, since the history rows also carry the is_bookmark
	 * star.
	 */
	private void reloadAdapters() {
		bookmarksAdapter.getCursor().requery();
		historyAdapter.getCursor().requery();		
	}
	
	private void showBookmarks() {
		Cursor bookmarksCursor = db.getBookmarksCursor();
		startManagingCursor(bookmarksCursor);
		
		String[] from = { "title", "subtitle" };
		bookmarksAdapter =
			new SimpleCursorAdapter(this, R.layout.bookmarkitem, bookmarksCursor,
					from, new int[] { R.id.bookmark_text1, R.id.bookmark_text2 });
	    
		bookmarksView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Log.v("Wapedia", "listview onitemclick: "+position+"; "+id);
				
				// The header row shifts positions by one, so position 0 is the add row only when a
				// title was supplied; the header stays after adding and the list beneath it is
				// requeried.
				if (position == 0 && addBookmarkTitle != null) {
					// add bookmark item
					Log.v("Wapedia", "add bookmark");
					db.addBookmark(addBookmarkArticleId, addBookmarkTitle, addBookmarkSitecode, addBookmarkSubtitle, addBookmarkUrl);
					reloadAdapters();
				} else {
					// normal bookmark item
	
					String url = db.getUrlById((int)id);
					Log.v("Wapedia", "URL: "+url);
					
					// The row id becomes the result code; the URL lookup above only feeds the log.
					setResult((int)id); // return id of bookmark
					
					db.close();
					finish();
				}
			}
		});
		bookmarksView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {
				menu.add(Menu.NONE, CONTEXTMENU_BOOKMARKS_OPEN, Menu.NONE, R.string.bookmarks_open);
				menu.add(Menu.NONE, CONTEXTMENU_BOOKMARKS_DEL, Menu.NONE, R.string.bookmarks_del);
			}
		});
		
		// if we can add bookmarks, add a first item on top of the list
		if (addBookmarkTitle != null) {
			// add dummy view for adding a new bookmark
			View addBookmarksView = View.inflate(this, R.layout.add_bookmark, null);
			TextView text2 = (TextView)addBookmarksView.findViewById(R.id.addbookmark_text2);
			text2.setText(addBookmarkTitle);
			// Added before setAdapter, as ListView requires on older platforms; it shows the title
			// that would be saved.
			bookmarksView.addHeaderView(addBookmarksView);
		}

		bookmarksView.setAdapter(bookmarksAdapter);
	}
	
	private void showHistory() {
		Cursor historyCursor = db.getHistoryCursor();
		startManagingCursor(historyCursor);
		
		String[] from = { "title", "subtitle", "is_bookmark" };
		historyAdapter =
			new SimpleCursorAdapter(this, R.layout.bookmarkitem, historyCursor,
					from, new int[] { R.id.bookmark_text1, R.id.bookmark_text2, R.id.bookmark_indicator });

		historyAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				// Only the is_bookmark column is drawn here, as an on or off star for any non-zero
				// or zero value; returning false lets the adapter fill the two text columns
				// itself.
				int nCheckedIndex = cursor.getColumnIndexOrThrow("is_bookmark");
				if (columnIndex == nCheckedIndex) {
					ImageView bookmarkindicator = (ImageView)view;
					
					boolean bChecked = cursor.getInt(nCheckedIndex) != 0;

					bookmarkindicator.setVisibility(View.VISIBLE);
					if( bChecked ) {
						bookmarkindicator.setImageResource(android.R.drawable.btn_star_big_on);
					} else {
						bookmarkindicator.setImageResource(android.R.drawable.btn_star_big_off);
					}

					return true; //true because the data was bound to the view
				}

				return false;
			}
		});
	    
		historyView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Log.v("Wapedia", "listview onitemclick: "+position+"; "+id);

				String url = db.getUrlById((int)id);
				Log.v("Wapedia", "URL: "+url);
				
				// Same result contract as the bookmarks list; the database stays open until
				// onDestroy.
				setResult((int)id); // return id of item
				
				finish();
			}
		});
		
		historyView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {
				menu.add(Menu.NONE, CONTEXTMENU_HISTORY_OPEN, Menu.NONE, R.string.history_open);
				menu.add(Menu.NONE, CONTEXTMENU_HISTORY_DEL, Menu.NONE, R.string.history_del);
				
				// get the menu info
				AdapterView.AdapterContextMenuInfo contextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
				// The row id decides between the add and remove entries, so the menu shows the
				// bookmark state at the moment it opens.
				final int id = (int)contextMenuInfo.id;

				if (db.isBookmark(id)) {
					menu.add(Menu.NONE, CONTEXTMENU_HISTORY_DELBOOKMARK, Menu.NONE, R.string.bookmarks_del);
				} else {
					menu.add(Menu.NONE, CONTEXTMENU_HISTORY_ADDBOOKMARK, Menu.NONE, R.string.bookmarks_add);
				}
			}
		});

		historyView.setAdapter(historyAdapter);
	}
	
	@Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
               // Item 50 matches no case in onContextItemSelected and so reaches the default
               // branch.
               menu.add(0, 50, 0, getResources().getString(R.string.history_title));
    }
	
	@Override 
	public boolean onContextItemSelected(MenuItem item) {
	    // The six context item ids are distinct, so one switch serves both lists; open and
	    // delete-bookmark share branches across the two menus, each acting on the id of the row
	    // the menu was opened on.
	    switch (item.getItemId()) {
	    	case CONTEXTMENU_HISTORY_DEL: {
				AdapterView.AdapterContextMenuInfo contextMenuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
				db.delHistory((int)contextMenuInfo.id);				
				reloadAdapters();
				
	            return true;
	    	}
	    	
	    	case CONTEXTMENU_BOOKMARKS_OPEN:
	    	case CONTEXTMENU_HISTORY_OPEN: {
				AdapterView.AdapterContextMenuInfo contextMenuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
				setResult((int)contextMenuInfo.id); // return id of item
				finish();

	            return true;
	    	}
	    	
	    	case CONTEXTMENU_BOOKMARKS_DEL: 
	    	case CONTEXTMENU_HISTORY_DELBOOKMARK: {
				AdapterView.AdapterContextMenuInfo contextMenuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
				db.delBookmark((int)contextMenuInfo.id);
				reloadAdapters();
		
	            return true;
	    	}
	    
	    	case CONTEXTMENU_HISTORY_ADDBOOKMARK: {
				AdapterView.AdapterContextMenuInfo contextMenuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
				db.addBookmark((int)contextMenuInfo.id);
				reloadAdapters();
		
	            return true;
	    	}
	    
	    	default:
	    		return super.onContextItemSelected(item);
	    }
	}
		
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    menu.add(Menu.NONE, MENU_CLEARHISTORY, Menu.NONE, R.string.history_clear);
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	    	case MENU_CLEARHISTORY:
	    		db.clearHistory();
	    		
	    		reloadAdapters();
	    		
	    		Toast.makeText(getBaseContext(),
	    		getResources().getString(R.string.history_cleared),
	    		Toast.LENGTH_SHORT).show();
	    		
	            return true;
	    }
	    
	    // Returning false for unknown items leaves them to other handlers.
	    return false;
	}
}
