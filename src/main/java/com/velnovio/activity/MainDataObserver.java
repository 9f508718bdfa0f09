/*
 * Keeps a reference to ActivityMain. onChanged runs the DataSetObserver base handling first and
 * then the activity's refresh, on the thread that delivered the notification.
 */
package com.velnovio.activity;

import android.database.DataSetObserver;

/**
 * Passes adapter data changes on to ActivityMain.updateEmptyView.
 */
class MainDataObserver extends DataSetObserver {
    final ActivityMain activity;

    MainDataObserver(final ActivityMain activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onChanged() {
        super.onChanged();
        activity.updateEmptyView();
    }
}
