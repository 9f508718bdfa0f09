/*
 * Runs DownloadHistory.readHistory on an AsyncTask worker thread, then calls the optional Callback
 * on the main thread when reading has finished.
 */
package com.velnovio.download;

import android.os.AsyncTask;

import com.velnovio.Callback;

class LoadHistoryTask extends AsyncTask<Void, Void, Void>
{
    final DownloadHistory history;
    private Callback callback;

    public LoadHistoryTask(DownloadHistory history, Callback callback)
    {
        super();

        this.history = history;
        this.callback = callback;
    }

    protected Void loadInBackground(Void... params)
    {
        history.readHistory();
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
