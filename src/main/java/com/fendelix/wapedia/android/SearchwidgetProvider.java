/*
 * Home-screen search widget provider that draws each widget with its site name and makes every
 * part of it open SearchActivity. On each update it reads the site name and code for every widget
 * id from the default shared preferences, under keys built from that id, and passes them to
 * updateAppWidget. updateAppWidget is static and takes the site values as arguments, so it can
 * refresh one widget without a provider instance.
 */
package com.fendelix.wapedia.android;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;

import com.fendelix.wapedia.android.activities.SearchActivity;

public class SearchwidgetProvider extends AppWidgetProvider {
    private SharedPreferences app_preferences = null;

    
	@Override
	public void onReceive(Context context, Intent intent){
		Log.v("Wapedia", "contentprovider " + "INTENTTEST");
		super.onReceive(context, intent);
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        final int count = appWidgetIds.length;
        Log.v("Wapedia", "searchwidget " + "ONUPDATE");
        app_preferences = PreferenceManager.getDefaultSharedPreferences(context);

        for (int i = 0; i < count; i++) {
            int appWidgetId = appWidgetIds[i];
            
            String sitename = null;
            String sitecode = null;

            // An empty stored string is treated as absent, so null is passed on and the layout's
            // default text stays.
            if(!app_preferences.getString("searchwidget_" + appWidgetId + "_sitename" , "").equals("")){
            	sitename = app_preferences.getString("searchwidget_" + appWidgetId + "_sitename" , "");
            }
            if(!app_preferences.getString("searchwidget_" + appWidgetId + "_sitecode" , "").equals("")){
            	sitecode = app_preferences.getString("searchwidget_" + appWidgetId + "_sitecode" , "");
            }
            updateAppWidget(context, appWidgetManager, appWidgetId, sitecode, sitename);
        }
	}

    public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, String sitecode, String sitename) {
        // Create an Intent to launch SearchActivity
    	RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.searchwidget_mini);
        Intent i = new Intent(context, SearchActivity.class);
        Log.v("searchwidget","set pending site infos: " + appWidgetId + " " + sitecode + " " + sitename);

    	i.putExtra("widgetid", appWidgetId);
    	// A distinct data URI for each widget id makes the intents differ under
    	// Intent.filterEquals. Since every PendingIntent uses the same request code 0x11, this
    	// keeps separate widgets from sharing one PendingIntent and its extras.
    	i.setData(Uri.withAppendedPath(Uri.parse("wapediawidget://widget/id/"), String.valueOf(appWidgetId)));
        if(sitename != null){
        	// Splits names of the form "Name (xx)": the first '(' must come after the first
        	// character and the first ')' must be the last character. For "Example (de)" the
        	// language text is "de" and the main text is "Example " with its trailing space kept.
        	if(sitename.indexOf('(') > 0 &&  sitename.indexOf(')') == sitename.length() -1){

        		views.setTextViewText(R.id.searchwidget_langtext,sitename.substring(sitename.indexOf('(') + 1 ,sitename.length() -1));
        		views.setTextViewText(R.id.searchwidget_text,sitename.substring(0, sitename.indexOf('(')));
        	}else{
        		views.setTextViewText(R.id.searchwidget_text, sitename);
        	}
        }
        
        // Attach the on-click intent to the widget views
        PendingIntent p =  PendingIntent.getActivity(context, 0x11, i, 0);
        // The same PendingIntent is attached to all four views, so a tap anywhere on the widget
        // opens the search.
        views.setOnClickPendingIntent(R.id.searchwidget_text, p);
        views.setOnClickPendingIntent(R.id.searchwidget_langtext, p);
        views.setOnClickPendingIntent(R.id.searchwidget_logo, p);
        views.setOnClickPendingIntent(R.id.searchwidget_clickarea, p);

        // Tell the AppWidgetManager to perform an update on the current app widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
        
    }
}
