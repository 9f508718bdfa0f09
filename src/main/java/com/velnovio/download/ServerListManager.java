/*
 * Devices are kept in insertion order and found either by uid or by list position. addServer and
 * removeServer change the list under the object's lock and then queue a SaveServersTask that
 * rewrites the whole file on a worker thread. getServers returns a copy for iteration, while
 * readServers returns the live list. A later reload goes through loadServersAsync and a
 * LoadServersTask.
 */
package com.velnovio.download;

import android.content.Context;

import com.velnovio.Callback;
import com.velnovio.model.Device;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Singleton list of saved devices, persisted to the private file "serverslist" by Java
 * serialization and loaded on first use.
 */
public class ServerListManager
{
    private static final String TAG = ServerListManager.class.getSimpleName();
    private static volatile ServerListManager instance;

    private Context context;
    private LinkedList servers;



    /**
     * Starts with an empty list, so a missing file on first load leaves no devices rather than
     * null.
     */
    private ServerListManager(Context context)
    {
        this.context = context;
        servers = new LinkedList();
    }

    /**
     * Double-checked locking on a volatile field; only the first caller's context is kept.
     */
    public static ServerListManager getInstance(Context context)
    {
        if (instance == null)
        {
            synchronized (ServerListManager.class)
            {
                if (instance == null)
                {
                    instance = new ServerListManager(context);
                    // Read before the instance is handed out, so a device added at once is kept.
                    instance.readServers();
                }
            }
        }

        return instance;
    }

    /**
     * No duplicate check: adding the same device twice lists it twice. Each call queues its own
     * full rewrite of the file.
     */
    public synchronized void addServer(Device device)
    {
        servers.add(device);
        saveServersAsync();
    }

    public synchronized LinkedList getServers()
    { return new LinkedList(servers); }

    /**
     * Removes only the first equal element. A save is queued even when nothing was removed.
     */
    public synchronized void removeServer(Device device)
    {
        servers.remove(device);
        saveServersAsync();
    }

    /**
     * Returns the first device in list order whose uid equals the argument, or null when the list
     * holds no match.
     */
    public Device findServer(String uid)
    {
        Iterator iterator = servers.iterator();
        Device device;

        do
        {
            if (!iterator.hasNext())
                return null;

            device = (Device) iterator.next();
        } while (!device.getUid().equals(uid));

        return device;
    }

    /**
     * Out-of-range positions give null rather than an exception. For example, with three devices,
     * positions -1 and 3 both return null.
     */
    public Device getServer(int i)
    {
        if (i >= 0 && i < servers.size())
            return (Device) servers.get(i);
        else
            return null;
    }

    /**
     * Any read failure keeps the current list. A file holding something other than a LinkedList is
     * deleted. Returns the live list, not a copy.
     */
    public synchronized LinkedList readServers()
    {
        FileInputStream fileIn = null;
        ObjectInputStream objectIn = null;

        // instance is this object, so the synchronized methods cannot change the list mid-read.
        synchronized (instance)
        {
            try {
                fileIn = context.openFileInput("serverslist");
                objectIn = new ObjectInputStream(fileIn);
                servers = (LinkedList) objectIn.readObject();
            } catch (FileNotFoundException e) {
            } catch (StreamCorruptedException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (ClassCastException e) {
                context.deleteFile("serverslist");
            }

            if (objectIn != null)
            {
                try
                { objectIn.close(); }
                catch (IOException e)
                { e.printStackTrace(); }
            }

            if (fileIn != null)
            {
                try
                { fileIn.close(); }
                catch (IOException e)
                { e.printStackTrace(); }
            }
        }

        // Reached as null only when the file deserialized to a null object, since the constructor
        // and failed reads leave the field non-null.
        if (servers == null)
            servers = new LinkedList();

        return servers;
    }

    /**
     * Rereads the file on a worker thread and then calls the callback.
     */
    public void loadServersAsync(Callback callback)
    { new LoadServersTask(this, callback).execute(); }

    /**
     * Called on a worker thread by SaveServersTask. Holding the instance monitor keeps the
     * synchronized methods from changing the list during serialization. Returns false on any
     * IOException.
     */
    public boolean writeServers()
    {
        synchronized (instance) {
            try {
                FileOutputStream fileOut = context.openFileOutput("serverslist", Context.MODE_PRIVATE);
                try {
                    ObjectOutputStream objectOut = new ObjectOutputStream(fileOut);

                    objectOut.writeObject(servers);

                    objectOut.close();
                } finally {
                    fileOut.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        return true;
    }

    public synchronized void saveServersAsync()
    { new SaveServersTask(this).execute(); }
}
