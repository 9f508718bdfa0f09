/*
 * Callback that DownloadHistory invokes with a transfer and a status value.
 */
package com.velnovio.download;

import com.velnovio.model.Transfer;

public interface DownloadProgressListener
{
    void onProgress(Transfer transfer, int status);
}
