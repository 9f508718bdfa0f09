/*
 * Callback fired when a resolve wait ends without being renewed for 3 seconds.
 */
package com.velnovio.discovery;

public interface ResolveCallback {
    public void onResolveTimeout();
}
