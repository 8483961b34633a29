/*
 * Android service that holds a partial wake lock, opens the cache database and runs
 * expireOldBinaries on a background thread, but only when the database is unlocked and writable. A
 * locked database, missing write access or any exception during setup goes straight to
 * stopService, which closes the database, releases the wake lock and stops the service. onDestroy
 * repeats the close and the release, so both happen however the service ends.
 */
package com.fendelix.wapedia.android.wapediacache;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.PowerManager;
import android.os.RemoteException;
import android.util.Log;

import com.fendelix.downloadlib.CacheDatabase;

public class CacheExpireService extends Service {

    CacheDatabase db;

    NotificationManager mNM;
    private NotificationManager mNotificationManager;
    
    PowerManager pm;
    PowerManager.WakeLock wl;
    
    /**
     * Every transaction goes to the default Binder handling; onBind hands out this object.
     */
    private final IBinder mBinder = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply,
                int flags) throws RemoteException {
            return super.onTransact(code, data, reply, flags);
        }
    };

    @Override
    public void onCreate() {
        try {
            pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running while the screen may be off, so the expiry
            // can finish.
            wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Wapedia Cache Expire Service");   
            wl.acquire();
            
            mNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            db = new CacheDatabase(WapediaCache.getDatabasePath());
            db.open(false);
            
            // A locked database is not touched; the service stops at once.
            if (db.isLocked()) {
                stopService();
            } else if (db.hasWriteAccess()) {
                /* start cacheExpireTask to delete old binary data */
                Thread thr = new Thread(null, cacheExpireTask,
                        "Wapedia Cache Expire Task");
                // The deletion runs off the main thread, so onCreate returns while it is still in
                // progress.
                thr.start();
            } else {
                stopService();
            }
            
        } catch (Exception e) {
            stopService();
        }
    }

    @Override
    public void onDestroy() {
        try {
            // Any failure here, including a database that was never created, is ignored so that
            // the wake lock is still released.
            db.close();
        } catch (Exception e) {
        }
        // Calling release() on a lock that is not held throws, so release happens only while the
        // lock is held.
        if (wl.isHeld()) wl.release();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    Runnable cacheExpireTask = new Runnable() {
        public void run() {            
            wl.acquire();
            try {
                // The number of deleted items is only logged; a failure is swallowed, and the
                // service stops in either case.
                int count = db.expireOldBinaries();
                Log.v("Wapedia Cache Expire", "deleted " + count + " items");
            } catch (Exception e) {
            }
            stopService();
        }
    };

    private void stopService() {
        try {
            db.close();
        } catch (Exception e) {
        }
        if (wl.isHeld()) wl.release();
        stopSelf();
    }
    
    /**
     * Posts a notification with ticker "Wapedia Cache: " plus the message. Its intent names this
     * service class and is wrapped with PendingIntent.getActivity. It always uses id 1, so each
     * call replaces the previous notification.
     */
    private void showNotification(String message) {
        
        int icon = android.R.drawable.ic_dialog_email;
        CharSequence tickerText = "Wapedia Cache: " + message;
        long when = System.currentTimeMillis();
        Notification notification = new Notification(icon, tickerText, when);

        Context context = getApplicationContext();
        CharSequence contentTitle = "Wapedia Cache";
        CharSequence contentText = message;
        Intent notificationIntent = new Intent(this, CacheExpireService.class);
        PendingIntent contentIntent = PendingIntent
                .getActivity(this, 0, notificationIntent, 0);

        notification.setLatestEventInfo(context, contentTitle, contentText,
                contentIntent);
        mNotificationManager.notify(1, notification);
    }
}
