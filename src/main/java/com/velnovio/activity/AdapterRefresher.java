/*
 * Refreshes the main screen's download list: when the list view has an adapter set and the
 * activity holds a download adapter, that adapter is told its data changed.
 */
package com.velnovio.activity;

class AdapterRefresher implements Runnable {

    final ActivityMain activity;

    AdapterRefresher(ActivityMain activityMain) {
        this.activity = activityMain;
    }

    @Override
    public void run() {
        if (activity.downloadListView != null && activity.downloadListView.getAdapter() != null) {
            if (activity.downloadAdapter != null) {
                activity.downloadAdapter.notifyDataSetChanged();
            }
        }
    }
}
