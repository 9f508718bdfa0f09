package com.velnovio.discovery;

import com.velnovio.download.ClientManager;
import com.velnovio.model.Client;
import com.velnovio.util.Installation;

/**
 * jmdns service listener: a resolved service updates the client list, a removed one drops it, and
 * an added one triggers resolution.
 */
class DiscoveryListener implements a.a.j {
    private final ResolveCallback timeout;
    final ServiceDiscoverer discoverer;

    DiscoveryListener(ServiceDiscoverer discoverer, ResolveCallback timeout) {
        this.discoverer = discoverer;
        this.timeout = timeout;
    }

    @Override
    public void a(a.a.g event) {
        // A resolved service without a uid property makes the equals call below throw.
        String uid = event.d().a("uid");
        String platform = event.d().a("type");
        String version = event.d().a("version");

        // Skips this device's own advertisement.
        if (!uid.equals(Installation.getInstallationId(discoverer.context))) {

            Client client = new Client(event.d().c(), platform, uid, version,
                    event.d().g(), event.d().i());

            ClientManager.getInstance(discoverer.context).updateClient(client);
            // Each new peer pushes the resolve timeout back by 3 s.
            discoverer.scheduleResolveTimeout(timeout);
        }
    }

    @Override
    public void b(a.a.g event) {
        String uid = event.d().a("uid");
        if (uid != null) {
            ClientManager.getInstance(discoverer.context).removeClient(uid);
        }
    }

    @Override
    public void c(a.a.g event) {
        // Asks for resolution of the added service, with a 1000 ms timeout.
        discoverer.jmdns.a(event.b(), event.c(), 1000L);
    }
}
