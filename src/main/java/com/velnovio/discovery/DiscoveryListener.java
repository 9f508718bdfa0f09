/*
 * Handles jmdns events for the discovery service type: an added service is asked to resolve, a
 * resolved one becomes a Client in the ClientManager and restarts the resolve timeout, and a
 * removed one is dropped from the manager by its uid.
 */
package com.velnovio.discovery;

import com.velnovio.download.ClientManager;
import com.velnovio.model.Client;
import com.velnovio.util.Installation;

class DiscoveryListener implements javax.jmdns.ServiceListener {
    private final ResolveCallback callback;
    final ServiceDiscoverer discoverer;

    DiscoveryListener(ServiceDiscoverer discoverer, ResolveCallback callback) {
        this.discoverer = discoverer;
        this.callback = callback;
    }

    @Override
    public void serviceResolved(javax.jmdns.ServiceEvent event) {
        String uid = event.getInfo().getPropertyString("uid");
        String platform = event.getInfo().getPropertyString("type");
        String version = event.getInfo().getPropertyString("version");

        // Skips this device's own advertisement, and a service without a uid property.
        if (uid != null && !uid.equals(Installation.getInstallationId(discoverer.context))) {

            // The client takes the service name, the type and version TXT properties, all resolved
            // addresses and the port.
            Client client = new Client(event.getInfo().getName(), platform, uid, version,
                    event.getInfo().getInetAddresses(), event.getInfo().getPort());

            ClientManager.getInstance(discoverer.context).updateClient(client);
            // Restarted for each resolved peer, so the timeout fires 3 seconds after the last one.
            discoverer.scheduleResolveTimeout(callback);
        }
    }

    @Override
    public void serviceRemoved(javax.jmdns.ServiceEvent event) {
        String uid = event.getInfo().getPropertyString("uid");
        if (uid != null) {
            ClientManager.getInstance(discoverer.context).removeClient(uid);
        }
    }

    @Override
    public void serviceAdded(javax.jmdns.ServiceEvent event) {
        // Waits up to 1000 ms; a successful resolve arrives through serviceResolved.
        discoverer.jmdns.requestServiceInfo(event.getType(), event.getName(), 1000L);
    }
}
