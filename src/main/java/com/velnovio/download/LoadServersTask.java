/*
 * Runs ServerListManager.readServers on an AsyncTask worker thread, then calls the optional
 * Callback on the main thread when reading has finished.
 */
package com.velnovio.download;

import android.os.AsyncTask;

import com.velnovio.Callback;

class LoadServersTask extends AsyncTask<Void, Void, Void>
{
    final ServerListManager manager;
    private Callback callback;

    public LoadServersTask(ServerListManager manager, Callback callback)
    {
        super();

        this.manager = manager;
        this.callback = callback;
    }

    protected Void loadInBackground(Void... params)
    {
        manager.readServers();
        return null;
    }

    protected void onLoaded(Void result)
    {
        // A null callback is allowed; the reload still happens.
        if (callback != null)
            callback.onComplete();
    }

    @Override
    protected Void doInBackground(Void... voids)
    { return loadInBackground(voids); }

    @Override
    protected void onPostExecute(Void result)
    { onLoaded(result); }
}
