/*
 * Keeps recent transfers newest first, in memory and in the private file "downloadhistory" via
 * Java serialization. The singleton reads the file once when it is first created. addToHistory and
 * removeEntry change the list under the object's lock, notify HistoryListener objects, and queue a
 * SaveHistoryTask that rewrites the whole file on a worker thread. Status changes go separately to
 * DownloadProgressListener objects. getInstanceAndReload also queues a LoadHistoryTask that
 * rereads the file and then runs a callback.
 */
package com.velnovio.download;

import android.content.Context;

import com.velnovio.Callback;
import com.velnovio.model.Transfer;
import com.velnovio.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class DownloadHistory
{
    private static final String TAG = DownloadHistory.class.getSimpleName();
    private static volatile DownloadHistory instance;

    private Context context;
    private List listeners;
    private List progressListeners;

    /**
     * Null until readHistory first runs. readHistory always leaves it non-null, and both
     * getInstance variants call it before returning.
     */
    private LinkedList history;

    private DownloadHistory(Context context)
    {
        this.context = context;
        listeners = new ArrayList();
        progressListeners = new ArrayList();
    }

    public static DownloadHistory getInstance(Context context)
    {
        if (instance == null)
        {
            synchronized (DownloadHistory.class)
            {
                if (instance == null)
                {
                    instance = new DownloadHistory(context);
                    // Read before the instance is handed out, so history is there for the first
                    // caller and nothing added meanwhile is replaced by a later load.
                    instance.readHistory();
                }
            }
        }

        return instance;
    }

    /**
     * Same creation path as getInstance, plus an asynchronous reread whose callback runs after the
     * reread finishes.
     */
    public static DownloadHistory getInstanceAndReload(Context context, Callback callback)
    {
        if (instance == null)
        {
            synchronized (DownloadHistory.class)
            {
                if (instance == null)
                {
                    instance = new DownloadHistory(context);
                    instance.readHistory();
                }
            }
        }

        // Runs on every call, including the first one, so on creation the file is read once
        // synchronously and then again on a worker thread.
        instance.loadHistoryAsync(callback);
        return instance;
    }

    public void addListener(HistoryListener listener)
    {
        listeners.remove(listener);
        listeners.add(listener);
    }

    public void removeListener(HistoryListener listener)
    { listeners.remove(listener); }

    private void notifyListeners()
    {
        for (Object listener1 : listeners)
        {
            HistoryListener listener = (HistoryListener) listener1;
            listener.onHistoryChanged();
        }
    }

    public void addProgressListener(DownloadProgressListener progressListener)
    {
        progressListeners.remove(progressListener);
        progressListeners.add(progressListener);
    }

    public void removeProgressListener(DownloadProgressListener progressListener)
    { progressListeners.remove(progressListener); }

    private void notifyProgress(Transfer transfer, int progress)
    {
        for (Object listener1 : progressListeners)
        {
            DownloadProgressListener listener = (DownloadProgressListener) listener1;
            listener.onProgress(transfer, progress);
        }
    }

    /**
     * Returns a copy so callers can iterate without holding this lock while other threads change
     * the list.
     */
    public synchronized LinkedList getHistory()
    { return new LinkedList(history); }

    /**
     * Steps: an older entry for the same file name is removed first (this notifies and queues a
     * save on its own), then the oldest entry is dropped if adding would exceed 20, then the
     * transfer goes to the front. Example: with 20 entries and no name match, 20 + 1 > 20, so the
     * last entry is dropped and the size stays 20.
     */
    public synchronized void addToHistory(Transfer transfer)
    {
        // drop an older entry for the same file
        if (transfer.hasFile())
            removeFile(transfer.getFile());

        // we have too much history, delete the oldest
        if (history.size() + 1 > 20)
            history.removeLast();

        // add this one to the top
        history.addFirst(transfer);
        // Listeners run synchronously while the lock is held; the save below only queues a task.
        notifyListeners();

        // A transfer added with status -1 is also reported to progress listeners with that value.
        if (transfer.getStatus() == -1)
            notifyProgress(transfer, -1);

        saveHistoryAsync();
    }

    /**
     * Not synchronized; forwards the transfer's own current status to progress listeners.
     */
    public void reportProgress(Transfer transfer)
    { notifyProgress(transfer, transfer.getStatus()); }

    /**
     * Matches by file name only, so the newest entry with that name is removed whatever its
     * directory. If nothing matches, removeEntry receives null and does nothing.
     */
    public synchronized void removeFile(File file)
    { removeEntry(findByFileName(file.getName())); }

    /**
     * A null item is ignored. An item not in the list still triggers a notification and a save.
     */
    public synchronized void removeEntry(Transfer item)
    {
        if (item != null)
        {
            history.remove(item);
            notifyListeners();
            saveHistoryAsync();
        }
    }

    public synchronized boolean deleteFile(File file)
    { return deleteEntry(findByFileName(file.getName())); }

    /**
     * The entry leaves the history first, then its file is deleted from disk. Returns true only
     * when an existing plain file was present and File.delete succeeded.
     */
    public synchronized boolean deleteEntry(Transfer item)
    {
        removeEntry(item);

        if (item != null && item.getFile() != null && item.getFile().exists())
        {
            if (item.getFile().isDirectory())
            {
                FileUtils.deleteRecursively(item.getFile());
                return false;
            }
            else
            {
                return item.getFile().delete();
            }
        }
        else
            return false;
    }

    /**
     * Returns the first entry, newest first, whose hasFile() is true and whose file name equals
     * name, or null when none matches.
     */
    public synchronized Transfer findByFileName(String name)
    {
        Iterator iterator = history.iterator();
        Transfer item;

        do
        {
            if (!iterator.hasNext())
                return null;

            item = (Transfer) iterator.next();
        } while (!item.hasFile() || !item.getFile().getName().equals(name));

        return item;
    }

    /**
     * On the first load, a missing, unreadable or wrong-typed file yields an empty list. On a
     * later reload a failed read leaves the current in-memory list in place. A file holding
     * something other than a LinkedList is deleted. Returns the live list, not a copy.
     */
    public synchronized LinkedList readHistory()
    {
        FileInputStream fileIn = null;
        ObjectInputStream objectIn = null;

        // instance is this object, so this is the same monitor the synchronized methods use.
        synchronized (instance)
        {
            try
            {
                fileIn = context.openFileInput("downloadhistory");
                objectIn = new ObjectInputStream(fileIn);
                history = (LinkedList) objectIn.readObject();
            }
            catch (FileNotFoundException e)
            { }
            catch (StreamCorruptedException e)
            { e.printStackTrace(); }
            catch (IOException e)
            { e.printStackTrace(); }
            catch (ClassNotFoundException e)
            { e.printStackTrace(); }
            catch (ClassCastException e)
            { context.deleteFile("downloadhistory"); }

            // Both streams are closed whether or not the read succeeded; a failure to close is
            // only printed.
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

        // Pruning also runs on a list kept from before a failed reread, so entries whose files
        // have vanished are dropped either way.
        if (history == null)
            history = new LinkedList();
        else
            pruneMissingFiles();

        return history;
    }

    /**
     * Runs readHistory on a worker thread; the callback runs after it finishes.
     */
    public void loadHistoryAsync(Callback callback)
    { new LoadHistoryTask(this, callback).execute(); }

    /**
     * Called on a worker thread by SaveHistoryTask. Locking on instance takes the same monitor as
     * the synchronized methods, so the list cannot change while it is serialized. Returns false on
     * any IOException.
     */
    public boolean writeHistory()
    {
        FileOutputStream fileOut;
        ObjectOutputStream objectOut;

        synchronized (instance)
        {
            try
            {
                // Replaces any existing file.
                fileOut = context.openFileOutput("downloadhistory", Context.MODE_PRIVATE);
                try
                {
                    objectOut = new ObjectOutputStream(fileOut);

                    objectOut.writeObject(history);

                    objectOut.close();
                }
                finally
                { fileOut.close(); }
            }
            catch (IOException e)
            {
                e.printStackTrace();
                return false;
            }
        }

        return true;
    }

    /**
     * Empties the list and deletes the file. Returns false when no file existed. Listeners are not
     * notified.
     */
    public synchronized boolean clearHistory()
    {
        if (history != null)
            history.clear();
        return context.deleteFile("downloadhistory");
    }

    public synchronized void saveHistoryAsync()
    { new SaveHistoryTask(this).execute(); }

    /**
     * Updates only the first entry whose hash matches, then notifies progress listeners with the
     * passed transfer, not the stored one. Nothing happens when no entry matches, and nothing is
     * saved.
     */
    public synchronized void updateProgress(Transfer transfer, int status)
    {
        for (Iterator iterator = history.iterator(); iterator.hasNext(); )
        {
            Transfer existing = (Transfer) iterator.next();

            if (existing.getHash() == transfer.getHash())
            {
                existing.setStatus(status);
                notifyProgress(transfer, status);
                return;
            }
        }
    }

    /**
     * Drops entries whose hasFile() is true but whose file no longer exists. The index only
     * advances when nothing was removed, so no entry is skipped.
     */
    private synchronized void pruneMissingFiles()
    {
        int i = 0;

        while (i < history.size())
        {
            Transfer transfer = (Transfer) history.get(i);

            if (transfer.hasFile() && !transfer.getFile().exists())
                history.remove(transfer);
            else
                i++;
        }
    }
}
