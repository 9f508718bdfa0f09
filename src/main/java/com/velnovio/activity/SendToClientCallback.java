/*
 * Once a path has been resolved, points the activity's sharedUri at that file if it exists. It
 * then attaches sharedUri to the client and starts a transfer keyed by the client's uid.
 */
package com.velnovio.activity;

import android.net.Uri;

import com.velnovio.model.Client;
import com.velnovio.util.PathCallback;

import java.io.File;

class SendToClientCallback implements PathCallback {
    final ActivityDisplayClients activity;
    private final Client client;

    SendToClientCallback(final ActivityDisplayClients activity, final Client client) {
        this.activity = activity;
        this.client = client;
    }

    @Override
    public void onPathResolved(String outPath) {
        File file = new File(outPath);
        if (file.exists()) {
            activity.sharedUri = Uri.fromFile(file);
        }

        // Runs even when the file is missing, in which case the client gets the earlier sharedUri.
        client.setUri(activity.sharedUri);
        activity.serviceManager.startTransfer(client.getUid());
    }
}
