/*
 * Shows a grid of wikis to choose from, either as a popup that returns the pick to its caller or
 * as the configuration screen for a home-screen search widget. onCreate reads the mode from the
 * intent and sizes the grid from the screen width. readRecentWikis then fills the shared wikis map
 * (position to type, sitecode and subtitle), which both ImageAdapter and the click listener read.
 * ImageAdapter builds one tile per position and asks the Cache for each tile's icon; the Cache
 * answers through messageHandler, which hands the bytes back to the adapter so the tile is
 * rebuilt. A pick either finishes with a result or, for the last tile, opens the main activity.
 */
package com.fendelix.wapedia.android.activities;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fendelix.downloadlib.Cache;
import com.fendelix.downloadlib.CacheConfig;
import com.fendelix.downloadlib.DataRequest;
import com.fendelix.downloadlib.ResourceItem;
import com.fendelix.wapedia.android.Database;
import com.fendelix.wapedia.android.R;
import com.fendelix.wapedia.android.SearchwidgetProvider;
import com.fendelix.wapedia.android.WapediaConfig;
import com.fendelix.wapedia.android.activity;
import com.fendelix.wapedia.android.tools.WLog;
import com.fendelix.wapedia.android.widgets.SearchwidgetProviderNormal;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

public class SearchbarPopup extends Activity {

	private static final String LOG_TAG = "SearchbarPopup";

	private static final int MESSAGE_SET_IMAGE = 1;
	private static final int MESSAGE_SHOW_GRID = 2;

	/**
	 * Stays false until the delayed MESSAGE_SHOW_GRID arrives; until then setImage stores icon
	 * bytes without refreshing the grid.
	 */
	private boolean loadImages = false;

	private WapediaConfig wapediaconfig = null;

	GridView grid = null;
	View background = null;
	ImageAdapter imageAdapter = null;
	Cache cache = null;
	
	/**
	 * Keyed by grid position starting at 0 with no gaps, because getCount uses its size and clicks
	 * look up the clicked position directly; built by readRecentWikis.
	 */
	HashMap<Integer, HashMap<String, String>> wikis = null;
	/**
	 * Marks sitecodes whose icon was already requested, so rebuilding a tile never queues a second
	 * request for the same icon during this activity.
	 */
	HashMap<String, Boolean> requestedImages = new HashMap<String, Boolean>();
	
	String mode = null;

	/**
	 * These are defaults only; onCreate recomputes both from the screen width before the wiki list
	 * is built.
	 */
	int columns = 4;
	int max_items = 8;
	
	/**
	 * Set only when the intent carries an app widget id; it becomes part of the preference keys
	 * and is returned to the widget host.
	 */
	int widgetid = 0;
	
	public class ImageAdapter extends BaseAdapter {

		/**
		 * Icon bytes by sitecode, created on the first setImage call.
		 */
		HashMap<String, byte[]> images = null;
		/**
		 * Built tiles cached by position; a tile stays in emptyImageViews until its icon arrives,
		 * then is dropped so getView builds it again with the bitmap.
		 */
		HashMap<Integer, View> emptyImageViews = new HashMap<Integer, View>();
		HashMap<Integer, View> fullImageViews = new HashMap<Integer, View>();

		public ImageAdapter(Context c) {
			context = c;
		}

		private Context context;

		public int getCount() {
			return wikis.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}
		
		/**
		 * Matching empty tiles are removed rather than edited, so getView falls through to
		 * createView, which now finds the bytes. Several positions can share a sitecode, so every
		 * match is collected first and removed after the loop, keeping the map unchanged while it
		 * is iterated.
		 */
		public void setImage(String key, byte[] image) {
			if (images == null) {
				images = new HashMap<String, byte[]>();
			}
			images.put(key, image);
			
			LinkedList<Integer> delete = new LinkedList<Integer>();
			Iterator<Map.Entry<Integer, View>> itr = emptyImageViews.entrySet().iterator();
			while (itr.hasNext()) {
				Map.Entry<Integer, View> item = itr.next();
				
				HashMap<String, String> wikiInfo = wikis.get(item.getKey());
				WLog.v(LOG_TAG, "test empty view: " + item.getKey() + " " + wikiInfo.get("sitecode"));
				if (wikiInfo.get("sitecode").equals(key)) {
					delete.add(item.getKey());
					WLog.v(LOG_TAG, "delete empty on position: " + item.getKey());
				}
			}
			
			Iterator<Integer> delItr = delete.iterator();
			while (delItr.hasNext()) {
				emptyImageViews.remove(delItr.next());
			}
			
			if (loadImages) {
				notifyDataSetChanged();
			}
		}

		/**
		 * Returns null when the position has no entry in wikis.
		 */
		public View createView(int position) {
			
			// make layout for one wiki
			LinearLayout linear = new LinearLayout(context);
			linear.setOrientation(LinearLayout.VERTICAL);
	
			HashMap<String, String> wikiInfo = wikis.get(new Integer(position));
			
			if (wikiInfo == null) {
				WLog.v(LOG_TAG, "WIKI NOT FOUND");
				linear = null;
			}
			else {
				String sitecode = wikiInfo.get("sitecode");
			
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.FILL_PARENT);
				lp.weight = 1;
				
				ImageView imageview = new ImageView(getApplicationContext());
				// Sizes are density-independent units scaled by getResDensity; at density 1.5 the
				// icon is 60 px high with 15 px side margins.
				LinearLayout.LayoutParams lpImage = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT,
						(int)(40 * wapediaconfig.getResDensity()));
				lpImage.setMargins((int)(10 * wapediaconfig.getResDensity()),
						           (int)(6 * wapediaconfig.getResDensity()),
						           (int)(10 * wapediaconfig.getResDensity()),
						           (int)(3 * wapediaconfig.getResDensity()));
				lpImage.weight = 1;
				imageview.setScaleType(ImageView.ScaleType.FIT_CENTER);
				
				// check if we have an image for this wiki
				boolean noImage = true;
				if (images != null && images.get(sitecode) != null) {
					noImage = false;
					byte[] image = images.get(sitecode);
					Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
		            imageview.setImageBitmap(bitmap);
				}
				else {
					// no image - show empty bgcolor
					imageview.setBackgroundColor(0xffeeeeee);
					
					// request image from cache
					if (requestedImages.get(sitecode) == null) {
						requestedImages.put(sitecode, new Boolean(true));
						
						DataRequest request = null;
						// The "_more" tile gets a fixed image instead of a site icon.
						if (sitecode.equals("_more")) {
							request = new DataRequest(wapediaconfig.getServerAddress() +
									"/thumb/androidapp/wapedia/max/100/100/c%252C%252C%252Cdots.svg?format=png");
						}
						else {
							request = new DataRequest(wapediaconfig.getServerAddress() +
									"/thumb/androidapp/_favicons/max/60/60/" + sitecode + ".ico?transparent=1");
						}
						
						// The name comes back on the ResourceItem and setImage uses it as the
						// sitecode key.
						request.setName(sitecode);
						cache.requestData (request,
								messageHandler.obtainMessage(MESSAGE_SET_IMAGE));
					}
				}

				linear.addView(imageview, lpImage);
				
				TextView text = new TextView(context);
				text.setGravity(Gravity.CENTER_HORIZONTAL);
				text.setText(wikiInfo.get("subtitle"));
				text.setTextColor(Color.BLACK);
				text.setTextSize(13);
				text.setLines(2);
				
				linear.addView(text, lp);
				
				
				// Empty tiles are kept separately so setImage can find and discard them once their
				// icon arrives.
				if (noImage) {
					emptyImageViews.put (position, linear);
				}
				else {
					fullImageViews.put (position, linear);
				}
			}
			return linear;
		}
		

		/**
		 * convertView is ignored; each position keeps its own tile, so view recycling never shows
		 * one wiki's tile at another position.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = fullImageViews.get (position);
			if (view == null) {
				view = emptyImageViews.get (position);
			}
			if (view == null) {
				view = createView (position);
			}
			return view;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		// Must run before setContentView because the chosen layout depends on mode.
		handleIntent(intent);

		if (mode != null && mode.equals("widgetconfig")) {
			setContentView(R.layout.searchwidget_configure);
		}
		else {
			setContentView(R.layout.searchbarpopup);
		}

		// Needed before the column count and readRecentWikis, which read the density and the
		// default site.
		wapediaconfig = new WapediaConfig(this, getWindowManager(), getResources());

		grid = (GridView)findViewById(R.id.searchbarpopup_gridview);
		background = findViewById(R.id.searchbarpopup_background);
		imageAdapter = new ImageAdapter(this);
		cache = new Cache(this, new CacheConfig());
		
		DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int resx = dm.widthPixels;
		// Each column gets about 80 density-independent units: a 480 px wide screen at density 1.5
		// gives 480 / 1.5 / 80 = 4 columns, so 8 tiles in the popup or 40 in widget configuration.
		columns = (int)Math.floor(resx / wapediaconfig.getResDensity() / 80f);
		max_items = columns *("widgetconfig".equals(mode) ? 10 : 2);
		
		// Runs only after max_items is set, since the list is capped by it.
		readRecentWikis();
		
		background.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		if ("widgetconfig".equals(mode)) {
			((TextView)findViewById(R.id.searchbarpopup_title)).setText(getResources().getString(R.string.widget_name));
		}
		else {
			((TextView)findViewById(R.id.searchbarpopup_title)).setText(getResources().getString(R.string.menu_wikis));
		}
		
		// The grid is shown at once and again about 10 ms later with loadImages set; from then on
		// each arriving icon refreshes the grid.
		messageHandler.sendEmptyMessageDelayed(MESSAGE_SHOW_GRID, 10);
		
		showGrid();
	}
	
	private void showGrid() {
		grid.setNumColumns(columns);
		grid.setAdapter(imageAdapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, View v, int position, long id) {
				HashMap<String, String> wikiInfo = wikis.get(new Integer(position));
				if (wikiInfo != null && wikiInfo.get("type") != null) {
					if (wikiInfo.get("type").equals("wiki")) {
						returnOpenSite(wikiInfo.get("sitecode"), wikiInfo.get("subtitle"));
					}
					else if (wikiInfo.get("type").equals("more")) {
						sendOpenMoreIntent();
					}
				}
			}
		});
		
	}
	
	@Override
	public void onDestroy() {
		// Stops the Cache created in onCreate before the activity is destroyed.
		if (cache != null) {
			cache.quit();
		}
		super.onDestroy();
	}
	
	/**
	 * A "mode" extra wins; otherwise a valid app widget id switches to widget configuration. The
	 * return value is always false.
	 */
	public boolean handleIntent(Intent intent) {
		if (intent != null) {
			if (intent.getStringExtra("mode") != null) {
				mode = intent.getStringExtra("mode");
			}
			else {
				Bundle extras = intent.getExtras();
				if (extras != null) {
					widgetid = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 
							AppWidgetManager.INVALID_APPWIDGET_ID);
					
					if (widgetid != AppWidgetManager.INVALID_APPWIDGET_ID) {
						mode = "widgetconfig";
					}
				}
			}
		}
		return false;
	}
	
	private HashMap<String, HashMap<String,String>> readStaticWikis() {
		HashMap<String, HashMap<String,String>> staticWikis = new HashMap<String, HashMap<String,String>>();
		
		String[] staticWikisCodes = getResources().getStringArray(R.array.wikis_codes);
		String[] staticWikisNames = getResources().getStringArray(R.array.wikis_names);

		// Codes without a matching name at the same index are skipped. The result is keyed by
		// sitecode so readRecentWikis can remove codes already present in the recent list.
		for (int i=0; i<staticWikisCodes.length; i++) {
			if (i < staticWikisNames.length) {
				HashMap<String, String> wiki = new HashMap<String, String>();
				wiki.put("type", "wiki");
				wiki.put("sitecode", staticWikisCodes[i]);
				wiki.put("subtitle", staticWikisNames[i]);
				
				staticWikis.put(staticWikisCodes[i], wiki);
			}
		}
		
		return staticWikis;
	}
	
	private void readRecentWikis() {
		Database db = new Database(this);
		db.open();
		
		Iterator<ContentValues> itr = db.getRecentWikis().iterator();
		
		String defaultWiki = wapediaconfig.getDefaultSite();
		
		HashMap<String, String> defaultWikiInfo = null;
		wikis = new HashMap<Integer, HashMap<String, String>>();
		
		HashMap<String, HashMap<String, String>> staticWikis = readStaticWikis();

		LinkedList<HashMap<String, String>> wikistmp = new LinkedList<HashMap<String, String>>();

		while (itr.hasNext()) {
			ContentValues w = itr.next();
			HashMap <String, String> wikiinfo = new HashMap<String, String>();
			String sitecode = w.getAsString("sitecode");
			String subtitle = w.getAsString("subtitle");
			
			// Entries with a missing or blank sitecode or subtitle, or a subtitle of just "()",
			// are skipped.
			if (sitecode != null && subtitle != null && 
					!sitecode.trim().equals("") && !subtitle.trim().equals("") && !subtitle.equals("()")) {
					
				// if subtitle ends with "(something)" we need to check and potentially cut it off
				if (subtitle.indexOf('(') > 0 && subtitle.indexOf(')') == subtitle.length() - 1) {
					// we found '(' - get substring starting from '(' to before ')'
					String language = subtitle.substring(subtitle.indexOf('(') + 1, subtitle.length() - 1);
					// A subtitle such as "Foo ()" drops the whole entry. A subtitle such as
					// "Wikipedia (en)" with default site "en" is cut to "Wikipedia ", keeping the
					// space before the parenthesis; any other language in parentheses stays.
					if (language.equals("")) {
						continue;
					}
					else if (language.equals(defaultWiki)) {
						// this is default wiki - throw out the language
						subtitle = subtitle.substring(0, subtitle.indexOf('('));
					}
					// if the found substring wasn't default wiki - just leave it there
				}
				
				// Removes the recent wiki from the static set so it cannot appear twice in the
				// grid.
				staticWikis.remove(sitecode);
				wikiinfo.put("type", "wiki");
				wikiinfo.put("sitecode", sitecode);
				wikiinfo.put("subtitle", subtitle);
				wikistmp.add(wikiinfo);
				
				if (sitecode.equals(defaultWiki)) {
					defaultWikiInfo = wikiinfo;
				}
			}
		}
		
		// When the default site is not among the recent wikis it still gets position 0, with a
		// generic subtitle.
		if (defaultWikiInfo == null) {
			defaultWikiInfo = new HashMap<String, String>();
			defaultWikiInfo.put("type", "wiki");
			defaultWikiInfo.put("sitecode", defaultWiki);
			defaultWikiInfo.put("subtitle", "Wikipedia");
		}
		
		wikis.put(new Integer(0), defaultWikiInfo);
		
		Iterator<HashMap <String, String>> wikiItr = wikistmp.iterator();
		// Stopping at max_items - 1 leaves one slot for the "more" tile: with max_items 8,
		// positions 0 to 6 hold wikis and 7 holds "more". The default site is skipped because it
		// already sits at position 0.
		while (wikiItr.hasNext() && wikis.size() < max_items - 1) {
			HashMap<String, String> wikiInfo = wikiItr.next();
			if (!wikiInfo.get("sitecode").equals(defaultWiki)) {
				wikis.put (new Integer(wikis.size()), wikiInfo);
			}
		}
		

		// Static wikis fill the remaining slots in HashMap iteration order, which does not follow
		// the resource array order.
		Iterator<String> wikiItr2 = staticWikis.keySet().iterator();
		while (wikiItr2.hasNext() && wikis.size() < max_items - 1) {
			HashMap<String, String> wikiInfo = staticWikis.get(wikiItr2.next());
			if (wikiInfo != null && !wikiInfo.get("sitecode").equals(defaultWiki)) {
				wikis.put(new Integer(wikis.size()), wikiInfo);
			}
		}

		// button for "more"
		HashMap<String, String> moreButton = new HashMap<String, String>();
		moreButton.put("sitecode", "_more");
		moreButton.put("subtitle", getResources().getString(R.string.recentwikis_more));
		moreButton.put("type", "more");
		
		// Always placed at the last position, whatever number of wikis was found.
		wikis.put(new Integer(wikis.size()), moreButton);
		
		db.close();
	}

	/**
	 * In widget configuration the choice is saved per widget id, the widget is redrawn by the
	 * provider that matches its initial layout, and the widget id is returned; otherwise the
	 * caller receives the sitecode and, when present, the description.
	 */
	private void returnOpenSite(String sitecode, String description) {
		if ("widgetconfig".equals(mode)) {
			
			SharedPreferences.Editor editor = wapediaconfig.getSharedPreferences().edit();
			editor.putString("searchwidget_" + widgetid + "_sitecode", sitecode);
			editor.putString("searchwidget_" + widgetid + "_sitename", description);
			editor.commit();

			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
			if (appWidgetManager.getAppWidgetInfo(widgetid).initialLayout == R.layout.searchwidget_mini)
				SearchwidgetProvider.updateAppWidget(this, appWidgetManager,
						widgetid, sitecode, description);
			if (appWidgetManager.getAppWidgetInfo(widgetid).initialLayout == R.layout.searchwidget_normal)
				SearchwidgetProviderNormal.updateAppWidget(this, appWidgetManager,
						widgetid, sitecode, description);

			// Make sure we pass back the original appWidgetId
			Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetid);
			setResult(RESULT_OK, resultValue);
			finish();
			
		}
		else {
			Intent i = new Intent();
			i.putExtra("selected_sitecode", sitecode);
			if (description != null) {
				i.putExtra("description", description);
			}
			setResult(RESULT_OK, i);
			finish();
		}
	}
	
	// user pushed "more" button - open main activity with "more" action
	private void sendOpenMoreIntent() {
		// Starts the main activity instead of returning a result, then closes the popup.
		Intent i = new Intent(this, activity.class);
		i.putExtra("action", "searchbarpopup_response");
		i.putExtra("more_button", "1");
		startActivity(i);
		finish();
	}

	/**
	 * Runs on the main thread; the Cache replies to MESSAGE_SET_IMAGE with a ResourceItem in
	 * msg.obj.
	 */
	Handler messageHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			WLog.v("cachedwebview", "incoming message:" + msg.what);
			switch (msg.what) {
				case MESSAGE_SET_IMAGE:
					ResourceItem resitem = (ResourceItem) msg.obj;
					WLog.v(LOG_TAG, "handler: got image: "+	resitem.getContentType());
					
					if (resitem != null &&
							resitem.hasData() && 
							resitem.getContentType() != null) {
						// Only image responses reach the adapter, keyed by the request name, which
						// is the sitecode; the item is then stored in the cache.
						if (resitem.getContentType().startsWith("image")) {
							imageAdapter.setImage(resitem.getName(), resitem.getContentBytes());
							cache.cacheResourceItem(resitem);
						}
					}
					break;
					
				case MESSAGE_SHOW_GRID:
					// Set before showGrid so icons arriving afterwards trigger
					// notifyDataSetChanged.
					loadImages = true;
					showGrid();
					break;
			}
		}
		
	};

}
