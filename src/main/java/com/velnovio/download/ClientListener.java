/*
 * Callback that ClientManager invokes after its client data changes.
 */
package com.velnovio.download;

public interface ClientListener
{
    public abstract void onClientsChanged();
}
