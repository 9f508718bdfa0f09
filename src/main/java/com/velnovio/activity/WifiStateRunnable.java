/*
 * Holds a Wi-Fi state and connected flag fixed at construction, so a later run applies exactly
 * those values through applyWifiState.
 */
package com.velnovio.activity;

/**
 * Forwards a Wi-Fi state change to the main activity.
 */
class WifiStateRunnable implements Runnable {

    private final boolean wifiConnected;
    final ActivityMain mainActivity;
    private final int wifiState;

    WifiStateRunnable(final ActivityMain mainActivity, final int wifiState, final boolean wifiConnected) {
        this.mainActivity = mainActivity;
        this.wifiState = wifiState;
        this.wifiConnected = wifiConnected;
    }

    @Override
    public void run() {
        mainActivity.applyWifiState(wifiState, wifiConnected);
    }
}
