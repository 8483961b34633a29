package com.fendelix.wapedia.android.license;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.fendelix.wapedia.android.WapediaConfig;
import com.fendelix.wapedia.android.tools.WLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks two license ids. "adfree" comes from the unlock plugin and is kept in shared preferences;
 * "mytaptu" holds while its package is installed. All timestamps are in seconds.
 */
public class LicenseManager {
	public static final int LICENSE_MISSING_PLUGIN = -1;
	public static final int LICENSE_UNLICENSED_PLUGIN = 0;
	public static final int LICENSE_LICENSED_PLUGIN = 1;
	public static final int LICENSE_ERROR = 2;

	private int licenseCode = LICENSE_MISSING_PLUGIN;
	private String licenseData = null;
	private String licenseSignature = null;
	private long licenseTimestampLast = 0;
	private long licenseTimestampFirst = 0;
	private int licenseRequestTryCounter = 0;
	Context context;
	private long now = 0;
	private boolean mytaptuInstalled = false;
	WapediaConfig wapediaconfig;


	public LicenseManager(Context context, WapediaConfig wapediaconfig) {
		this.context = context;
		this.wapediaconfig = wapediaconfig;
		// Captured once, so every age check in this instance compares against construction time,
		// not the current clock.
		now = System.currentTimeMillis() / 1000;
	}

	/**
	 * Only ever sets the flag, so once the package is seen it stays true for this instance.
	 */
	private void checkMytaptu() {
		try {
			PackageManager manager = context.getPackageManager();
			manager.getPackageInfo("com.fendelix.streams", PackageManager.GET_META_DATA);
			mytaptuInstalled = true;
		} catch (PackageManager.NameNotFoundException e) {
		}
	}


	/*
	 * Load license from app preferences. If a new license has been loaded
	 * reload == true else false.
	 */
	public boolean loadLicenseFromCache() {
		checkMytaptu();

		boolean reload = false;
		WLog.v("LicenseManager", "load license");
		SharedPreferences pref = wapediaconfig.getSharedPreferences();

		// Only a stored licensed code is restored; any other stored value leaves the in-memory
		// state as it is.
		int code = pref.getInt("license_code", LICENSE_MISSING_PLUGIN);

		if (code == LICENSE_LICENSED_PLUGIN) {
			if (licenseCode != 1)
				reload = true;

			licenseCode = 1;
			licenseData = pref.getString("license_data", null);
			licenseSignature = pref.getString("license_signature", null);
			licenseTimestampLast = pref.getLong("license_timestamp_last", 0);
			licenseTimestampFirst = pref.getLong("license_timestamp_first", 0);
			licenseRequestTryCounter = pref.getInt("license_request_try_counter", 0);

			// when we have a license, but our last update was over a month ago, we reset the license.
			if (now - licenseTimestampLast > 60 * 60 * 24 * 30) {
				WLog.v("LicenseManager", "license invalid: last update more than one month: " + (System.currentTimeMillis() - licenseTimestampLast));
				licenseCode = LICENSE_MISSING_PLUGIN;
			}
			// The counter grows with each broadcast in requestLicense and resets in setLicense, so
			// five unanswered requests in a row drop the license.
			if (licenseRequestTryCounter > 4) {
				WLog.v("LicenseManager", "license invalid: try counter: " + licenseRequestTryCounter);
				licenseCode = LICENSE_MISSING_PLUGIN;
			}

			WLog.v("LicenseManager", "load license data: code: " + licenseCode + "; data: " + licenseData + "; signature: " + licenseSignature);
		}

		return reload;
	}

	public boolean setLicense(int code, String licenseData, String licenseSignature) {
		WLog.v("LicenseManager", "set license data: " + code);

		boolean reload = false;

		SharedPreferences pref = wapediaconfig.getSharedPreferences();
		SharedPreferences.Editor editor = pref.edit();

		// Any reply from the plugin, whatever its code, clears the unanswered-request count.
		licenseRequestTryCounter = 0;
		editor.putInt("license_request_try_counter", 0);

		// Other codes only reset the counter; timestamps and license state stay unchanged.
		if (code == LICENSE_UNLICENSED_PLUGIN || code == LICENSE_LICENSED_PLUGIN) {
			if (code == LICENSE_UNLICENSED_PLUGIN) {
				licenseCode = LICENSE_UNLICENSED_PLUGIN;
			} else if (code == LICENSE_LICENSED_PLUGIN && licenseData != null && licenseSignature != null) {
				editor.putInt("license_code", LICENSE_LICENSED_PLUGIN);
				editor.putString("license_data", licenseData);
				editor.putString("license_signature", licenseSignature);

				// New license found  
				if (licenseCode != 1 || licenseTimestampFirst == 0) {
					WLog.v("LicenseManager", "found new license: so we should do a reload");
					reload = true;
					licenseTimestampFirst = now;
					editor.putLong("license_timestamp_first", licenseTimestampFirst);
				}
				licenseCode = 1;
				this.licenseData = licenseData;
				this.licenseSignature = licenseSignature;
			}
			licenseTimestampLast = now;
			editor.putLong("license_timestamp_last", licenseTimestampLast);

			editor.commit();

			WLog.v("LicenseManager", "set license data: code: " + licenseCode + "; data: " + this.licenseData + "; signature: " + this.licenseSignature);
		}

		editor.commit();

		return reload;
	}

	public boolean isLicensed(String filter) {
		// && binds tighter than ||, so each id is tested on its own. filter must not be null.
		return filter.equals("adfree") && licenseCode == LICENSE_LICENSED_PLUGIN || (filter.equals("mytaptu") && mytaptuInstalled);
	}

	public List<String> getLicenseIds() {
		List<String> list = new ArrayList<String>();
		if (licenseCode == LICENSE_LICENSED_PLUGIN) {
			list.add("adfree");
		}
		if (mytaptuInstalled) {
			list.add("mytaptu");
		}
		return list;
	}

	public boolean isUnlicensed() {
		return licenseCode == LICENSE_UNLICENSED_PLUGIN;
	}

	public String getLicenseData() {
		return licenseData;
	}

	public String getLicenseSignature() {
		return licenseSignature;
	}

	/*
	 * Sends a broadcast message to the unlock plugin.
	 * (The com.fendelix.wapedia.android.unlock.UnlockBroadcastReceiver reacts on the broadcast)
	 */
	public void requestLicense() {
		WLog.v("LicenseManager", "request new license from plugin");

		boolean adfree = false;
		try {
			PackageManager manager = context.getPackageManager();
			manager.getPackageInfo("com.fendelix.wapedia.android.unlock", PackageManager.GET_META_DATA);

			// if the unlock plugin is not installed, we should skip the rest
			adfree = true;
		} catch (PackageManager.NameNotFoundException e) {
		}

		checkMytaptu();

		// only request an update from the unlock plugin if it exists
		if (adfree) {
			SharedPreferences pref = wapediaconfig.getSharedPreferences();
			SharedPreferences.Editor editor = pref.edit();
			// Counted before sending, so a request the plugin never answers still counts toward
			// the limit in loadLicenseFromCache.
			licenseRequestTryCounter++;
			editor.putInt("license_request_try_counter", licenseRequestTryCounter);
			editor.commit();

			Intent i = new Intent();
			i.setAction("com.fendelix.wapedia.android.unlock.REQUEST_UNLOCK");
			// The explicit class name sends the broadcast only to that receiver.
			i.setClassName("com.fendelix.wapedia.android.unlock", "com.fendelix.wapedia.android.unlock.UnlockBroadcastReceiver");
			i.putExtra("return_action", "update_license");
			i.putExtra("return_package", "com.fendelix.wapedia.android");
			i.putExtra("return_class", "com.fendelix.wapedia.android.activity");
			context.sendBroadcast(i);
		}
	}

	/*
	 * Send a new license request to the unlock plugin if:
	 *   * we dont have a license yet
	 *   * we have a license, but the last license check is over a certain time ago
	 */
	public void requestLicenseIfNecessary() {

		WLog.v("LicenseManager", "requestLicenseIfNecessary");

		// Every state other than licensed requests at once; a license is rechecked on a schedule
		// that widens with its age.
		if (licenseCode == LICENSE_MISSING_PLUGIN) {
			WLog.v("LicenseManager", "update because: licenseCode==-1");
			requestLicense();
		} else if (licenseCode == LICENSE_UNLICENSED_PLUGIN) {
			WLog.v("LicenseManager", "update because: licenseCode==0");
			requestLicense();
		} else if (licenseCode == LICENSE_ERROR) {
			WLog.v("LicenseManager", "update because: licenseCode==2");
			requestLicense();
		} else if (licenseTimestampFirst != 0 && licenseTimestampLast != 0) {
			// check for update if license is under 28 hours
			if ((now - licenseTimestampFirst) < 60 * 60 * 28 /*28hours*/) {
				// check for update if last update was longer than an hour ago
				if ((now - licenseTimestampLast) > 60 * 60 /*hour*/) {
					WLog.v("LicenseManager", "update because: first update less than a day, last update more than a hour: " + (now - licenseTimestampLast));
					requestLicense();
				}
			} else if ((now - licenseTimestampFirst) < 60 * 60 * 24 * 7 /*7days*/) {
				// check for update if last update was longer than a day ago
				if ((now - licenseTimestampLast) > 60 * 60 * 24 /*day*/) {
					// Example: first licensed 2 days ago (172800 s, not under 100800) and last
					// updated 25 hours ago (90000 s, over 86400) lands here and requests.
					WLog.v("LicenseManager", "update because: first update less than 7 days, last update more than a day");
					requestLicense();
				}
			} else {
				// check for update if last update was longer than a week ago
				if ((now - licenseTimestampLast) > 60 * 60 * 24 * 7 /*week*/) {
					WLog.v("LicenseManager", "update because: first update more than 7 days, last update more than a week");
					requestLicense();
				}
			}
		} else {
			// Licensed, but a timestamp was never recorded, so the schedule cannot be applied.
			WLog.v("LicenseManager", "update because: timestamp is zero");
			requestLicense();
		}
	}
}
