/*
 * Writes the ServerListManager list to its file on an AsyncTask worker thread. writeServers'
 * boolean result is discarded, and no main-thread step follows.
 */
package com.velnovio.download;

import android.os.AsyncTask;

class SaveServersTask extends AsyncTask<Void, Void, Void>
{
    final ServerListManager manager;

    SaveServersTask(ServerListManager manager)
    {
        super();
        this.manager = manager;
    }

    protected Void saveInBackground(Void... params) {
        manager.writeServers();
        return null;
    }

    @Override
    protected Void doInBackground(Void... voids) { return saveInBackground(voids); }
}
