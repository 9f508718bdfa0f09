package com.velnovio.activity;

import android.database.DataSetObserver;

/**
 * Rebuilds the server list whenever the observed data set reports a change.
 */
class ServersDataObserver extends DataSetObserver {
    final ActivityManageServers servers;

    ServersDataObserver(ActivityManageServers servers) {
        this.servers = servers;
    }

    @Override
    public void onChanged() {
        super.onChanged();
        servers.updateEmptyView();
    }
}
