/*
 * Lets the user search one wiki site for titles or full text. Typing schedules a title search
 * after a 500 ms pause, while the enter key, the search button or the full-text row start a
 * full-text search at once. Each search builds an API request, records its name in pendingSearch
 * and hands it to the cache, which answers with a message on messageHandler. showResults drops any
 * reply whose name no longer matches, then fills the ResultAdapter with rows of four kinds.
 * Picking an article row starts the main activity with its link and closes this one, while the
 * site popup and voice input answer through onActivityResult.
 */
package com.fendelix.wapedia.android.activities;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fendelix.downloadlib.CacheConfig;
import com.fendelix.downloadlib.DataRequest;
import com.fendelix.downloadlib.ResourceItem;
import com.fendelix.wapedia.android.R;
import com.fendelix.wapedia.android.Searchbar;
import com.fendelix.wapedia.android.WapediaConfig;
import com.fendelix.wapedia.android.activity;
import com.fendelix.wapedia.android.wapediacache.WapediaCache;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Searches the titles (while typing) or the full text of one wiki and opens a picked article in
 * the main activity.
 */
public class SearchActivity extends Activity {

	/**
	 * Request codes let onActivityResult tell which started activity is answering.
	 */
	private static final int REQUEST_CODE_SEARCHBARPOPUP = 1;
	private static final int REQUEST_CODE_VOICE = 2;

	/**
	 * Row kinds double as adapter view types, so they must stay within 0 to 3 to agree with
	 * getViewTypeCount.
	 */
	private static final int ROW_MESSAGE = 0;
	private static final int ROW_ARTICLE = 1;
	private static final int ROW_FULLTEXTBUTTON = 2;
	private static final int ROW_VOICE = 3;

	private WapediaConfig wapediaconfig = null;
	private WapediaCache cache = null;

	EditText searchbox = null;
	View spinner = null;
	ListView listview = null;
	ResultAdapter resultAdapter = new ResultAdapter();

	String site = null;
	String sitename = null;
	/**
	 * The mode last shown by the adapter, set only through ResultAdapter.show. showResults reads
	 * it to choose texts, and onActivityResult reads it to rerun a search after a site change.
	 */
	int searchmode = Searchbar.SEARCHMODE_NONE;
	// name of the request whose reply is awaited; replies for older texts are dropped
	String pendingSearch = null;

	/**
	 * Which fields count depends on type: message and voice rows use only title, article rows use
	 * all three, and the full-text button uses none.
	 */
	private class Row {
		int type;
		String title;
		String text;
		String link;

		Row(int type, String title, String text, String link) {
			this.type = type;
			this.title = title;
			this.text = text;
			this.link = link;
		}
	}

	public class ResultAdapter extends BaseAdapter {
		List<Row> rows = new ArrayList<Row>();

		public int getCount() {
			return rows.size();
		}

		public Object getItem(int position) {
			return rows.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// Must cover every Row type value, because getItemViewType returns the type unchanged
			// and the list recycles views per view type.
			return 4;
		}

		@Override
		public int getItemViewType(int position) {
			return rows.get(position).type;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			Row row = rows.get(position);
			View view = convertView;
			// convertView is reused only when it is non-null; because the list hands back a view
			// of the same view type, the recycled layout matches the row kind.
			switch (row.type) {
				case ROW_ARTICLE:
					if (view == null) view = View.inflate(SearchActivity.this, R.layout.search_result_list_article, null);
					((TextView) view.findViewById(R.id.search_result_list_article_title)).setText(row.title);
					((TextView) view.findViewById(R.id.search_result_list_article_description)).setText(row.text);
					break;
				case ROW_FULLTEXTBUTTON:
					if (view == null) view = View.inflate(SearchActivity.this, R.layout.search_result_list_fulltextsearch, null);
					break;
				case ROW_VOICE:
					if (view == null) view = View.inflate(SearchActivity.this, R.layout.search_result_list_voiceresult, null);
					((TextView) view.findViewById(R.id.search_result_list_voiceresult_title)).setText(row.title);
					break;
				// Message rows, and any type not listed above, use the message layout.
				default:
					if (view == null) view = View.inflate(SearchActivity.this, R.layout.search_result_list_message, null);
					((TextView) view.findViewById(R.id.message)).setText(row.title);
			}
			return view;
		}

		/**
		 * Replaces the whole row list and sets searchmode in the same step, so the mode and the
		 * rows shown always belong together.
		 */
		void show(int mode, List<Row> newRows) {
			searchmode = mode;
			rows = newRows;
			notifyDataSetChanged();
		}

		/**
		 * Each argument is a string resource id that becomes one message row; showHelp, for
		 * example, passes four ids and gets four rows.
		 */
		void showMessages(int mode, int... messages) {
			List<Row> newRows = new ArrayList<Row>();
			for (int message : messages) {
				newRows.add(new Row(ROW_MESSAGE, getResources().getString(message), null, null));
			}
			show(mode, newRows);
		}
	}

	/**
	 * Handles both the debounced typing search and the cache's reply, on the thread that created
	 * the activity.
	 */
	Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case Searchbar.MESSAGE_DELAYED_SEARCH:
					search(Searchbar.SEARCHMODE_PREDICT);
					break;
				case Searchbar.MESSAGE_SEARCH_RESULT:
					showResults((ResourceItem) msg.obj);
					break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.searchactivity_phone);

		// the cache is configured as the main activity configures its own (stealth mode included)
		wapediaconfig = new WapediaConfig(this, getWindowManager(), getResources());
		CacheConfig cacheConfig = new CacheConfig();
		cacheConfig.setUserAgent(wapediaconfig.getUserAgent());
		cacheConfig.setDatabaseDirectory(WapediaCache.getDatabasePath());
		wapediaconfig.updateCacheConfig(cacheConfig);
		// The cache belongs to this activity and is stopped in onDestroy.
		cache = new WapediaCache(this, cacheConfig);

		searchbox = (EditText) findViewById(R.id.searchactivity_searchbox);
		spinner = findViewById(R.id.searchactivity_progressbar_small);
		listview = (ListView) findViewById(R.id.searchactivity_listview);
		listview.setAdapter(resultAdapter);

		searchbox.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				// titles are searched after a short pause in typing
				messageHandler.removeMessages(Searchbar.MESSAGE_DELAYED_SEARCH);
				// Clearing the box shows the help at once, which also clears pendingSearch so that
				// any reply still on its way is ignored. Other text re-arms the 500 ms timer, so
				// only the last keystroke in a burst starts a search.
				if (s.toString().trim().equals("")) showHelp();
				else messageHandler.sendEmptyMessageDelayed(Searchbar.MESSAGE_DELAYED_SEARCH, 500);
			}
		});
		searchbox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// A hardware enter key sends both a down and an up event, so searching only on
				// ACTION_DOWN, or when the event is null, runs the search once; returning true
				// consumes both events.
				if (event != null && event.getAction() != KeyEvent.ACTION_DOWN) return true;
				search(Searchbar.SEARCHMODE_FULLTEXT);
				return true;
			}
		});
		findViewById(R.id.searchactivity_searchbutton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				search(Searchbar.SEARCHMODE_FULLTEXT);
			}
		});
		findViewById(R.id.searchactivity_logo_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openSearchbarPopup();
			}
		});

		View voicebutton = findViewById(R.id.searchactivity_voicebutton);
		// The voice button is made visible only when some activity can handle speech recognition.
		if (getPackageManager().queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0).size() > 0) {
			voicebutton.setVisibility(View.VISIBLE);
		}
		voicebutton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startVoiceSearch();
			}
		});

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Row row = (Row) resultAdapter.getItem(position);
				// Only article rows leave this activity; tapping a message row does nothing.
				if (row.type == ROW_ARTICLE) {
					Intent i = new Intent(SearchActivity.this, activity.class);
					i.putExtra("open_url", row.link);
					startActivity(i);
					finish();
				} else if (row.type == ROW_FULLTEXTBUTTON) {
					search(Searchbar.SEARCHMODE_FULLTEXT);
				} else if (row.type == ROW_VOICE) {
					// setText fires afterTextChanged, which queues a delayed search, but search
					// removes that message first, so the phrase is searched once, right away.
					searchbox.setText(row.title);
					search(Searchbar.SEARCHMODE_PREDICT);
				}
			}
		});

		// The site comes from the launching intent before any search can run. The extras
		// open_popup and open_voice_search can then start the site popup or voice input straight
		// away.
		handleIntent(getIntent());
		showHelp();

		Intent intent = getIntent();
		if (intent.getIntExtra("open_popup", 0) == 1) openSearchbarPopup();
		else if (intent.getIntExtra("open_voice_search", 0) == 1) startVoiceSearch();
	}

	@Override
	public void onDestroy() {
		// The null check covers the case where onCreate did not get as far as creating the cache.
		if (cache != null) cache.quit();
		super.onDestroy();
	}

	/**
	 * The site to search: the one being read, else the widget's, else the default site.
	 */
	public void handleIntent(Intent intent) {
		// When launched from a widget, the widget's saved preferences replace set_site; for
		// example, widget 7 reads "searchwidget_7_sitecode". A missing or empty site falls back to
		// the default site and drops the name, so the hint then shows the site code.
		String newSite = intent.getStringExtra("set_site");
		String newSitename = intent.getStringExtra("set_sitename");
		int widgetid = intent.getIntExtra("widgetid", AppWidgetManager.INVALID_APPWIDGET_ID);
		if (widgetid != AppWidgetManager.INVALID_APPWIDGET_ID) {
			SharedPreferences prefs = wapediaconfig.getSharedPreferences();
			newSite = prefs.getString("searchwidget_" + widgetid + "_sitecode", null);
			newSitename = prefs.getString("searchwidget_" + widgetid + "_sitename", null);
		}
		if (newSite == null || newSite.equals("")) {
			newSite = wapediaconfig.getDefaultSite();
			newSitename = null;
		}
		setSite(newSite, newSitename);
	}

	private void setSite(String newSite, String newSitename) {
		site = newSite;
		sitename = newSitename;
		// The hint reads, for example, "Search " followed by the site name, or by the site code
		// when no name is known.
		searchbox.setHint(getResources().getString(R.string.search) + " " + (sitename != null ? sitename : site));
	}

	private void showHelp() {
		// With pendingSearch cleared, showResults ignores any reply still outstanding.
		pendingSearch = null;
		spinner.setVisibility(View.INVISIBLE);
		resultAdapter.showMessages(Searchbar.SEARCHMODE_HELPMESSAGE, R.string.message_searchinfo,
				R.string.message_searchinfo_tip1, R.string.message_searchinfo_tip2, R.string.message_searchinfo_tip3);
	}

	void search(int mode) {
		// Cancels any scheduled title search, so a full-text search is not followed by a stale
		// prediction.
		messageHandler.removeMessages(Searchbar.MESSAGE_DELAYED_SEARCH);
		String text = searchbox.getText().toString().trim();
		if (text.equals("")) {
			showHelp();
			return;
		}
		// Every mode other than full text is sent as a prediction request.
		String method = (mode == Searchbar.SEARCHMODE_FULLTEXT ? "androidfulltext" : "androidpredict");
		try {
			// UTF-8 is a charset every Java platform must support; if encoding did fail, the text
			// would stay unencoded.
			text = URLEncoder.encode(text, "utf-8");
		} catch (java.io.UnsupportedEncodingException e) {
		}
		DataRequest request = new DataRequest(wapediaconfig.getApiAddress() + "/api/search/?method=" + method
				+ "&site=" + site + "&search=" + text);
		// The name joins method, site and encoded text, for example "androidpredict:en:River", so
		// the reply can be matched to it. A newer search overwrites the name and makes older
		// replies stale.
		pendingSearch = method + ":" + site + ":" + text;
		request.setName(pendingSearch);
		request.setPriority(WapediaCache.PRIORITY_SEARCH);
		request.setLoadMode(DataRequest.LOAD_NO_CACHE);
		cache.requestData(request, messageHandler.obtainMessage(Searchbar.MESSAGE_SEARCH_RESULT), WapediaCache.CLASS_SEARCH);

		spinner.setVisibility(View.VISIBLE);
		// While waiting, the list shows one loading message, and the new mode becomes searchmode.
		resultAdapter.showMessages(mode, mode == Searchbar.SEARCHMODE_FULLTEXT ? R.string.message_searchfulltext : R.string.message_searchloading);
	}

	private void showResults(ResourceItem resitem) {
		// A reply counts only if its name equals the awaited one. Null replies, and replies that
		// arrive after showHelp, voice results or a newer search, are dropped.
		if (resitem == null || pendingSearch == null || !pendingSearch.equals(resitem.getName())) {
			return; // a reply for an older text
		}
		pendingSearch = null;
		spinner.setVisibility(View.INVISIBLE);
		// searchmode was set by search through showMessages, so it tells which kind of search this
		// reply answers.
		boolean fulltext = searchmode == Searchbar.SEARCHMODE_FULLTEXT;
		List<Row> rows = new ArrayList<Row>();
		try {
			// Expects {"results":[{"title","text","link"}]}, where title and link are required and
			// text may be missing, giving an empty string. Underscores in titles are shown as
			// spaces, so "Lake_Geneva" becomes "Lake Geneva".
			JSONArray results = new JSONObject(resitem.getContentString()).getJSONArray("results");
			for (int i = 0; i < results.length(); i++) {
				JSONObject result = results.getJSONObject(i);
				rows.add(new Row(ROW_ARTICLE, result.getString("title").replace("_", " "),
						result.optString("text"), result.getString("link")));
			}
		} catch (Exception e) {
			// Any failure while parsing, such as content that is not JSON or a missing field,
			// replaces the list with one error message and discards the rows already parsed.
			resultAdapter.showMessages(searchmode, fulltext ? R.string.search_error_fulltext : R.string.search_error_titles);
			return;
		}
		// An empty result still gets a message row, so the list is never blank.
		if (rows.isEmpty()) {
			rows.add(new Row(ROW_MESSAGE, getResources().getString(fulltext ? R.string.search_nofulltext : R.string.search_titles_notitles), null, null));
		}
		// Title results always end with the full-text row, even when nothing was found.
		if (!fulltext) rows.add(new Row(ROW_FULLTEXTBUTTON, null, null, null));
		resultAdapter.show(searchmode, rows);
	}

	private void openSearchbarPopup() {
		Intent i = new Intent(this, SearchbarPopup.class);
		i.putExtra("mode", "main");
		startActivityForResult(i, REQUEST_CODE_SEARCHBARPOPUP);
	}

	private void startVoiceSearch() {
		Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		startActivityForResult(i, REQUEST_CODE_VOICE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != RESULT_OK || data == null) return;
		// A site picked in the popup reruns the shown search on the new site, but only for title
		// or full-text searches; help and voice lists are left as they are.
		if (requestCode == REQUEST_CODE_SEARCHBARPOPUP && data.getStringExtra("selected_sitecode") != null) {
			setSite(data.getStringExtra("selected_sitecode"), data.getStringExtra("description"));
			if (searchmode == Searchbar.SEARCHMODE_PREDICT || searchmode == Searchbar.SEARCHMODE_FULLTEXT) search(searchmode);
		} else if (requestCode == REQUEST_CODE_VOICE) {
			List<Row> rows = new ArrayList<Row>();
			ArrayList<String> phrases = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			if (phrases != null) {
				for (String phrase : phrases) rows.add(new Row(ROW_VOICE, phrase, null, null));
			}
			// Voice phrases replace the list and make any pending reply stale, so a late reply
			// cannot overwrite them. If there are no phrases, the list is left empty.
			pendingSearch = null;
			resultAdapter.show(Searchbar.SEARCHMODE_VOICE, rows);
		}
	}
}
