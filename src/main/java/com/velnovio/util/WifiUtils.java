/*
 * Treats Wi-Fi as connected when the WifiManager reports connection info with a non-null,
 * non-empty SSID other than "<unknown ssid>", which API 17 and later report when not connected.
 * One overload gets the WifiManager from the context and hands it to the other.
 */
package com.velnovio.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * This class assist user with the wifi.
 *
 */
public class WifiUtils {

    public static boolean isWifiConnected(Context context) {
        return isWifiConnected((WifiManager) context.getSystemService(Context.WIFI_SERVICE));
    }

    public static boolean isWifiConnected(WifiManager wifiManager) {
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        return wifiInfo != null && wifiInfo.getSSID() != null && wifiInfo.getSSID().length() > 0
                && !"<unknown ssid>".equals(wifiInfo.getSSID());
    }
}
