/*
 * Timer task that, when it fires, sets one client's status back to -1 through ClientManager.
 */
package com.velnovio.download;

import java.util.TimerTask;

class ResetStatusTask extends TimerTask {
    final ClientManager manager;

    @Override
    public void run()
    {
        // -1 is neither 100 nor -3, so updateStatus schedules no further reset.
        manager.updateStatus(clientUid, -1);
    }

    private final String clientUid;

    ResetStatusTask(ClientManager manager, String clientUid)
    {
        super();
        this.manager = manager;
        this.clientUid = clientUid;
    }
}
