/*
 * Extends the download library's Cache with class and priority constants, a database path on
 * external storage, and a way to schedule the cache expiry service. setExpireTimer sets one alarm,
 * for 04:10 on the following day, that starts CacheExpireService. The constructor only passes
 * context and config on to Cache.
 */
package com.fendelix.wapedia.android.wapediacache;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;

import com.fendelix.downloadlib.Cache;
import com.fendelix.downloadlib.CacheConfig;

import java.util.Calendar;
import java.util.Date;

public class WapediaCache extends Cache {

    /**
     * Class codes rise with how visible the content is, from a prefetched article at 10 to a
     * visible article at 100.
     */
    public static final int CLASS_UNKNOWN                           = 0;
    public static final int CLASS_PREFETCH_ARTICLE                  = 10;      // non-visible article
    public static final int CLASS_IMAGE_IN_SEARCH                   = 70;      // image in search result
    public static final int CLASS_IMAGE_PREFETCH_IN_VISIBLE_ARTICLE = 80;      // prefetched image in visible article
    public static final int CLASS_IMAGE_IN_VISIBLE_ARTICLE          = 90;      // image in visible article
    public static final int CLASS_SEARCH                            = 95;
    public static final int CLASS_VISIBLE_ARTICLE                   = 100;     // visible article

    /**
     * Search and visible article share priority 2000, and the two image values are named as
     * offsets rather than full priorities.
     */
    public static final int PRIORITY_PREFETCH_ARTICLE = 100;
    public static final int PRIORITY_OFFSET_IMAGE_IN_SEARCH = 900;
    public static final int PRIORITY_OFFSET_IMAGE_IN_VISIBLE_ARTICLE = 1000;
    public static final int PRIORITY_SEARCH = 2000;
    public static final int PRIORITY_VISIBLE_ARTICLE = 2000;


    public static String getDatabasePath() {
        // The result is the external storage root followed by /Wapedia/databases/, ending in a
        // slash.
        StringBuilder sb = new StringBuilder(Environment.getExternalStorageDirectory().getPath());
        sb.append("/Wapedia/databases/");
        return sb.toString();
    }
       
    public WapediaCache(Context context, CacheConfig config) {
        super(context, config);
    }

    public static void setExpireTimer(Context context) {
        // schedule the cache expire service for tomorrow at 04:10
        Intent intent = new Intent(context, CacheExpireService.class);
        PendingIntent mAlarmSender = PendingIntent.getService(context,0,intent,0);   
        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Calendar calendar = Calendar.getInstance();
        Date date = new Date();
        calendar.setTime(date);
        // The day is added before the time is set, so a call at 02:00 targets tomorrow's 04:10,
        // 26h10m away, not today's 04:10.
        calendar.add(Calendar.DAY_OF_YEAR, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 4);
        calendar.set(Calendar.MINUTE, 10);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // The wall-clock distance is added to elapsedRealtime because ELAPSED_REALTIME alarms
        // count time since boot. At 22:00 the offset is 6h10m.
        long triggertime = calendar.getTimeInMillis() - System.currentTimeMillis();
        long firsttime = SystemClock.elapsedRealtime() + triggertime;
        alarmMgr.set(AlarmManager.ELAPSED_REALTIME, firsttime, mAlarmSender);
    }
}
