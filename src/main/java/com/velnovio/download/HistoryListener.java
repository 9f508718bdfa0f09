/*
 * Callback that DownloadHistory invokes when entries are added or removed.
 */
package com.velnovio.download;

public interface HistoryListener
{
    void onHistoryChanged();
}
