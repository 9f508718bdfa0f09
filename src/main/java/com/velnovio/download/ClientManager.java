/*
 * Keeps one process-wide Clients collection and tells registered ClientListener objects when it
 * changes. Callers get the single instance through getInstance, then update or remove clients, or
 * report a numeric status for a uid. updateClient, removeClient and updateStatus call every
 * listener synchronously on the calling thread when they change something. clearClients does not
 * notify. A status of 100 or -3 also schedules a ResetStatusTask that later sets that client's
 * status back to -1.
 */
package com.velnovio.download;

import android.content.Context;

import com.velnovio.model.Client;
import com.velnovio.model.Clients;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public class ClientManager
{
    private static final String TAG = ClientManager.class.getSimpleName();


    private Context context;
    private static volatile ClientManager instance;

    private List listeners;

    private Clients clients;

    private ClientManager(Context context)
    {
        this.context = context;
        listeners = new ArrayList();
        clients = new Clients();
    }

    public static ClientManager getInstance(Context context)
    {
        // Double-checked locking: the volatile field makes the fully built instance visible to
        // other threads. Only the first caller's context is kept, and later context arguments are
        // ignored.
        if (instance == null)
        {
            synchronized (ClientManager.class)
            {
                if (instance == null)
                    instance = new ClientManager(context);
            }
        }

        return instance;
    }

    /**
     * Removing before adding keeps each listener in the list once. Registering again moves it to
     * the end of the notification order.
     */
    public void addListener(ClientListener listener)
    {
        listeners.remove(listener);
        listeners.add(listener);
    }

    public void removeListener(ClientListener listener)
    { listeners.remove(listener); }

    private void notifyListeners()
    {
        for (Object listener1 : listeners)
        {
            ClientListener listener = (ClientListener) listener1;
            listener.onClientsChanged();
        }
    }

    public synchronized Clients getClients()
    { return clients; }

    /**
     * Removing first and then adding puts the passed object in place of whatever removeClient
     * matches. Listeners are notified every time, even for a client that was not present before.
     */
    public synchronized void updateClient(Client client)
    {
        clients.removeClient(client);
        clients.addClient(client);

        notifyListeners();
    }

    public synchronized void removeClient(String uid)
    {
        // remove the client and notify listeners
        if (clients.removeClientByUid(uid))
            notifyListeners();
    }

    /**
     * Empties the collection without notifying listeners.
     */
    public synchronized void clearClients()
    { clients.clear(); }

    /**
     * Not synchronized as a whole; only getClients takes the lock. For example, status 100
     * schedules a reset 5000 ms later, and the reset calls this method with -1 on the Timer's
     * thread. That call sets progress to -1 and notifies, but schedules nothing further. The reset
     * is scheduled before the lookup, so it is queued even when the uid is currently unknown.
     */
    public void updateStatus(String uid, int status)
    {
        // clear statuses
        if (status == 100 || status == -3)
            new Timer().schedule(new ResetStatusTask(this, uid), 5000L);

        Client client = getClients().getClientByUid(uid);

        if (client != null)
        {
            client.setProgress(status);
            notifyListeners();
        }
    }
}
