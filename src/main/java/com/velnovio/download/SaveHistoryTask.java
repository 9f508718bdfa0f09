/*
 * Writes DownloadHistory to its file on an AsyncTask worker thread. writeHistory's boolean result
 * is discarded, and no main-thread step follows.
 */
package com.velnovio.download;

import android.os.AsyncTask;

class SaveHistoryTask extends AsyncTask<Void, Void, Void>
{
    final DownloadHistory history;

    SaveHistoryTask(DownloadHistory history)
    {
        super();
        this.history = history;
    }

    protected Void saveInBackground(Void... params) {
        history.writeHistory();
        return null;
    }

    @Override
    protected Void doInBackground(Void... voids) { return saveInBackground(voids); }
}
