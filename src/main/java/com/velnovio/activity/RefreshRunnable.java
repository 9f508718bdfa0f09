package com.velnovio.activity;

/**
 * Runs showClients on ActivityDisplayClients, for use by a Handler or runOnUiThread.
 */
class RefreshRunnable implements Runnable {
    final ActivityDisplayClients activity;

    RefreshRunnable(final ActivityDisplayClients activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.showClients();
    }
}
