package com.velnovio.activity;

import android.net.Uri;

import com.velnovio.util.PathCallback;

import java.io.File;

/**
 * Writes the resolved file into the slot at index of sharedUris. A path that does not exist leaves
 * the slot unchanged.
 */
class SharedUriIndexCallback implements PathCallback {
    final ActivityDisplayClients activity;
    private final int index;

    SharedUriIndexCallback(final ActivityDisplayClients activity, final int index) {
        this.activity = activity;
        this.index = index;
    }

    @Override
    public void onPathResolved(String outPath) {
        File file = new File(outPath);
        if (file.exists()) {
            activity.sharedUris.set(index, Uri.fromFile(file));
        }
    }
}
