/*
 * Callback through which NetworkReceiver reports the WiFi state, a connection flag and the
 * connection info.
 */
package com.velnovio.receiver;

import android.net.wifi.WifiInfo;

public interface WifiStateListener {
	
	public abstract void onWifiStateChanged(int state, boolean connected, WifiInfo wifiInfo);
	
}
