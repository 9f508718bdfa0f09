package com.velnovio.download;

import java.util.TimerTask;

/**
 * One-shot timer task that resets a client's status to -1 through ClientManager.updateStatus.
 */
class ResetStatusTask extends TimerTask {
    final ClientManager manager;

    @Override
    public void run()
    {
        manager.updateStatus(clientName, -1);
    }

    private final String clientName;

    ResetStatusTask(ClientManager clientmanager, String s)
    {
        super();
        manager = clientmanager;
        clientName = s;
    }
}
