package com.velnovio.activity;

import android.database.DataSetObserver;

/**
 * Updates the empty view of the server list whenever the observed data set reports a change.
 */
class ServersDataObserver extends DataSetObserver {
    final ActivityManageServers activity;

    ServersDataObserver(ActivityManageServers activity) {
        this.activity = activity;
    }

    @Override
    public void onChanged() {
        super.onChanged();
        activity.updateEmptyView();
    }
}
