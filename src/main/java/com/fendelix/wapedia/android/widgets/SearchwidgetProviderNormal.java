/*
 * Runs a home-screen search widget. On each update it reads the site name and code stored for
 * every widget id and then rebuilds that widget's views. updateAppWidget shows the site name,
 * hides the voice button when no app handles speech recognition, and links the text, logo and
 * voice button to SearchActivity through per-widget intents.
 */
package com.fendelix.wapedia.android.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.fendelix.wapedia.android.R;
import com.fendelix.wapedia.android.activities.SearchActivity;

import java.util.List;

public class SearchwidgetProviderNormal extends AppWidgetProvider {

    /**
     * Holds the default shared preferences, fetched again on each onUpdate before the loop reads
     * them.
     */
    private SharedPreferences app_preferences = null;
    
    @Override
    public void onReceive(Context context, Intent intent) {
      Log.v("Wapedia", "contentprovider INTENTTEST");
      super.onReceive(context, intent);
    }
    
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.v("Wapedia", "searchwidget ONUPDATE");
        
        final int N = appWidgetIds.length;
        this.app_preferences = PreferenceManager.getDefaultSharedPreferences(context);
        
        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int i=0; i<N; i++) {
            int appWidgetId = appWidgetIds[i];
    
            // set initial language/full
            String sitename = null;
            String sitecode = null;

            // check if preferences exist
            if (!app_preferences.getString("searchwidget_" + appWidgetId + "_sitename", "").equals("")) {
                sitename = app_preferences.getString("searchwidget_" + appWidgetId + "_sitename", "");
            }
            if (!app_preferences.getString("searchwidget_" + appWidgetId + "_sitecode", "").equals("")) {
                sitecode = app_preferences.getString("searchwidget_" + appWidgetId + "_sitecode", "");
            }
            updateAppWidget(context, appWidgetManager, appWidgetId, sitecode, sitename);
        }
    }

    public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, String sitecode, String sitename) {
        // Construct the RemoteViews object
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.searchwidget_normal);

        // A null name keeps whatever text the searchwidget_normal layout defines.
        if(sitename != null)
            views.setTextViewText(R.id.searchwidget_text, sitename);

        // check if voice search supported by phone
        // check if functions exist
        final PackageManager pm = context.getPackageManager();
        final List<ResolveInfo> activityList = pm.queryIntentActivities( new Intent("android.speech.action.RECOGNIZE_SPEECH"), 0);
        // An empty list means no installed activity accepts the speech recognition action. The
        // button is then removed with GONE, so it takes no space.
        if (activityList.size() == 0) {
            views.setViewVisibility(R.id.searchwidget_voicebutton, View.GONE);
        }

        Intent i = new Intent(context, SearchActivity.class);
        i.putExtra("widgetid", appWidgetId);
        i.setData(Uri.withAppendedPath(Uri.parse("wapediawidget://widget_search_normal/id/"), String.valueOf(appWidgetId)));
        PendingIntent pending = PendingIntent.getActivity(context, 17, i, 0);
        views.setOnClickPendingIntent(R.id.searchwidget_text, pending);

        Intent i2 = new Intent(context, SearchActivity.class);
        // SearchActivity tells the actions apart by the open_popup and open_voice_search extras,
        // and each intent carries widgetid.
        i2.putExtra("open_popup", 1);
        i2.putExtra("widgetid", appWidgetId);
        i2.setData(Uri.withAppendedPath(Uri.parse("wapediawidget://widget_search_normal_popup/id/"), String.valueOf(appWidgetId)));
        PendingIntent pending2 = PendingIntent.getActivity(context, 17, i2, 0);
        views.setOnClickPendingIntent(R.id.searchwidget_logo, pending2);

        Intent i3 = new Intent(context, SearchActivity.class);
        i3.putExtra("open_voice_search", 1);
        i3.putExtra("widgetid", appWidgetId);
        i3.setData(Uri.withAppendedPath(Uri.parse("wapediawidget://widget_search_normal_voice/id/"), String.valueOf(appWidgetId)));
        PendingIntent pending3 = PendingIntent.getActivity(context, 17, i3, 0);
        views.setOnClickPendingIntent(R.id.searchwidget_voicebutton, pending3);
            
        // Replaces this widget's whole view state with the views built above.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }
}
