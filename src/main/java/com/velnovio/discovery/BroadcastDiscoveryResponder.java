/*
 * Discovery responder in mode 1, which listens for broadcast datagrams on port 60112.
 */
package com.velnovio.discovery;

import android.content.Context;
import android.os.Looper;

import com.velnovio.transfer.NetworkManager;

public class BroadcastDiscoveryResponder extends DiscoveryResponder {

    public BroadcastDiscoveryResponder(Looper looper, NetworkManager monitor, Context context) {
        super(looper, monitor, context, 1);
    }

}
