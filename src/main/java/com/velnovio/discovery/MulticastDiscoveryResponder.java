/*
 * Discovery responder in mode 0, which joins the multicast group and listens on port 60111.
 */
package com.velnovio.discovery;

import android.content.Context;
import android.os.Looper;

import com.velnovio.transfer.NetworkManager;

public class MulticastDiscoveryResponder extends DiscoveryResponder {

    public MulticastDiscoveryResponder(Looper looper, NetworkManager monitor, Context context) {
        super(looper, monitor, context, 0);
    }

}
