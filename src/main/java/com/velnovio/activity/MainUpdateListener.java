/*
 * Holds an ActivityMain so that the startup callback triggers the activity's refresh, on whichever
 * thread calls onStartupReady.
 */
package com.velnovio.activity;

import com.velnovio.service.StartupListener;

/**
 * Forwards the service startup signal to ActivityMain.refreshServiceState.
 */
class MainUpdateListener implements StartupListener {
    final ActivityMain activity;

    MainUpdateListener(final ActivityMain activity) {
        this.activity = activity;
    }

    @Override
    public void onStartupReady() {
        activity.refreshServiceState();
    }
}
