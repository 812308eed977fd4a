/*
 * Holds one shared full-mode Wi-Fi lock: getLock creates and acquires it, and releaseLock releases
 * it and drops the reference, so a second release does nothing.
 */
package com.raldavia.voipcall.model.utility;

import android.content.Context;
import android.net.wifi.WifiManager;

public class WiFiLocker {

	/**
	 * reference to the singleton for this class
	 */
	private static WiFiLocker wifiLocker;
	private Context mContext;
	private WifiManager.WifiLock lock;

	private WiFiLocker(Context context) {
		mContext = context;
	}

	/**
	 * The context from the first call is kept; contexts passed on later calls are ignored.
	 */
	public static WiFiLocker getInstance(Context context) {
		if (wifiLocker != null) {
			return wifiLocker;
		}
		wifiLocker = new WiFiLocker(context);
		return wifiLocker;
	}

	public void getLock() {
		WifiManager wm = (WifiManager) mContext
				.getSystemService(Context.WIFI_SERVICE);
		lock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "LockTag");
		if (!lock.isHeld()) {
			lock.acquire();
		}
	}

	public void releaseLock() {
		if (lock != null) {
			lock.release();
			lock = null;
		}

	}
}
