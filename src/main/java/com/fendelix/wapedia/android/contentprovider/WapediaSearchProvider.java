/*
 * Answers Android search-suggestion queries by fetching predictions from a remote search service.
 * query routes URIs through a matcher that is built once, and only suggestion URIs produce a
 * cursor; these require selectionArgs, whose first element is the typed text. getSuggestions
 * normalises that text, requests JSON for the site chosen by getDefaultSite, and copies each
 * result that has a title into a cursor with the four suggestion columns. onCreate loads the
 * preferences that getDefaultSite reads, so it must run before any query. Insert, update and
 * delete change nothing.
 */
package com.fendelix.wapedia.android.contentprovider;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;

import com.fendelix.wapedia.android.R;
import com.fendelix.wapedia.android.tools.WLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * provides search suggestions
 */
public class WapediaSearchProvider extends ContentProvider{
	private static final String LOG_TAG = "WapediaSearchProvider";
	private static final String AUTHORITY = "com.fendelix.wapedia.android.contentprovider."+LOG_TAG;
	private static final int SEARCH_WORDS = 0;
	private static final int GET_WORD = 1;
	private static final int SEARCH_SUGGEST = 2;
	private static final int REFRESH_SHORTCUT = 3;
	private static final UriMatcher sURIMatcher = buildUriMatcher();
	/**
	 * The order of these columns matches the order of the values in each row that getSuggestions
	 * adds.
	 */
	private static final String[] COLUMNS = {
		BaseColumns._ID,
		SearchManager.SUGGEST_COLUMN_TEXT_1,
		SearchManager.SUGGEST_COLUMN_TEXT_2,
		SearchManager.SUGGEST_COLUMN_INTENT_DATA
	};
	
	private static UriMatcher buildUriMatcher() {
		UriMatcher matcher =  new UriMatcher(UriMatcher.NO_MATCH);
		/* search for words and return the results as content */
		matcher.addURI(AUTHORITY, "dictionary", SEARCH_WORDS);
		/* get Word */
		matcher.addURI(AUTHORITY, "dictionary/#", GET_WORD);
		/* search suggest and return results in the suggestion format */
		matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH_SUGGEST);
		matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SEARCH_SUGGEST);
		/* refresh the most recently used shortcuts */
		matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_SHORTCUT, REFRESH_SHORTCUT);
		matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_SHORTCUT + "/*", REFRESH_SHORTCUT);
		return matcher;
	}
	
	private SharedPreferences app_preferences = null;

	public WapediaSearchProvider() {}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
	@Override
	public String getType(Uri uri) { return null; }
	@Override
	public Uri insert(Uri uri, ContentValues values) { return null; }
	@Override
	public boolean onCreate() {
		WLog.v(LOG_TAG, "onCreate");
		app_preferences = PreferenceManager.getDefaultSharedPreferences(this.getContext());
		
		return true;
	}
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		WLog.v(LOG_TAG,"tostring: " + uri.toString());
		WLog.v(LOG_TAG,"query: " + uri.getEncodedQuery());
		
		Cursor cursor = null;
		
		// GET_WORD and REFRESH_SHORTCUT are registered but fall to the default branch, so they
		// return null just as SEARCH_WORDS does.
		switch (sURIMatcher.match(uri)) {
			case SEARCH_WORDS:
				WLog.v(LOG_TAG,"search words");
				cursor = null;
				break;
			case SEARCH_SUGGEST:
				WLog.v(LOG_TAG,"search suggest");
				if (selectionArgs == null) {
					throw new IllegalArgumentException(
							"selectionArgs must be provided for the Uri: " + uri);
				}
				// Only the first selection argument is used as the query text.
				cursor = getSuggestions(selectionArgs[0], projection);
				break;
			default:
				cursor = null;
		}
		return cursor;
	}
	
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}
	
	

	
	/**
	 * handling search suggestions
	 */
	private Cursor getSuggestions(String query, String[] columns) {
		WLog.v(LOG_TAG,"getSuggestion: " + query);
		if(query == null )
			query = "";
		
		// Lowercasing uses the default locale; text that is empty after trimming returns null
		// without any network request.
		query = query.toLowerCase().trim();
		if(query.equals(""))
			return null;
		

		JSONArray results = null;
		try {
			URL searchurl = new URL("http://api.mobile-wiki.example/search/?method=androidpredict&site="
					+ getDefaultSite() + "&search="+ URLEncoder.encode(query,"utf-8"));
			searchurl.openConnection();
			
			InputStream resultstream = (InputStream)searchurl.getContent();				
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Copies the response one byte at a time until the stream ends; out.toString then
			// decodes the bytes with the platform's default charset.
			int previous = resultstream.read();
			while (previous != -1) 
			{	
				out.write(previous);
				previous = resultstream.read();
			}
			resultstream.close();
			JSONObject obj = new JSONObject(out.toString());				
	
			if (obj != null && obj.has("results")) {
				results = obj.getJSONArray("results");
				WLog.v("listsearch", "zero or more results: "
								+ results.length());
			}
			WLog.v(LOG_TAG,"got results: " + out.toString());
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
		}
		
		// results stays null when the URL, the network read or the JSON parsing fails, or when the
		// response has no "results" key; the method then returns null rather than an empty cursor.
		if(results !=null) {
			try
			{
				MatrixCursor cursor = new MatrixCursor(COLUMNS);
				int id = 0;
				// id counts only the rows that are kept, so IDs stay contiguous: if entries 0 and
				// 2 have titles and entry 1 has none, they get IDs 0 and 1. A title such as
				// "New_York" is shown as "New York".
				for(int i = 0 ; i<results.length() ; i++) {
					JSONObject datum = results.getJSONObject(i);
					if (datum != null && datum.has("title")){
						cursor.addRow(new Object[]{
								id++,
								datum.getString("title").replaceAll("_", " "),
								datum.getString("text"),
								"http://wiki-mirror.example" + datum.getString("link")
						});
					}
				}
				// If any kept entry lacks "text" or "link", getString throws and the whole cursor
				// is discarded, so the method returns null.
				return cursor;
			}
			catch(JSONException e){}
		}
		
		return null;
	}
	
	/**
	 * A stored language preference wins; otherwise the default_site resource is used, and "en" is
	 * the final fallback. For example, no preference with resource "de" gives "de", and no
	 * preference with resource "en" gives "en" through the second check.
	 */
	public String getDefaultSite()
	{
		String defaultsite = getContext().getResources().getString(R.string.default_site);
		String site = app_preferences.getString("default_language", "");
		if (site.equals("") && !defaultsite.equals("en")) 
			site = defaultsite;
		if (site.equals(""))
			site = "en";
		return site;
	}	
}
