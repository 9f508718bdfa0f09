/*
 * Forwards WiFi broadcasts to a WifiStateListener as a state, a connected flag and the current
 * connection info. The owning service registers it and calls clearListener when unregistering,
 * after which onReceive ignores broadcasts.
 */
package com.velnovio.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.velnovio.util.WifiUtils;

/**
 * Broadcast receiver for WIFI network change intent
 */
public class NetworkReceiver extends BroadcastReceiver {
	
	@SuppressWarnings("unused")
	private static final String logTag = NetworkReceiver.class.getSimpleName();
	
	private WifiStateListener listener;
	
	public NetworkReceiver(WifiStateListener listener) {
		this.listener = listener;
	}
	
	public void clearListener() {
		listener = null;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		if (listener != null) {
			
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			
			if(intent != null) {
				
				// Falls back to WifiManager's current state when the broadcast has no
				// EXTRA_WIFI_STATE, as with the network-state and supplicant actions.
				int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, wifiManager.getWifiState());
				WifiInfo  wifiInfo = wifiManager.getConnectionInfo();
				// Counts as connected when the supplicant extra says so or WifiUtils reports a
				// connection, so broadcasts without that extra still count.
				boolean connected = intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false) || WifiUtils.isWifiConnected(wifiManager);
				
				listener.onWifiStateChanged(state, connected, wifiInfo);
				
			}
			
		}
		
	}

}
