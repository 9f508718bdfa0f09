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

/**
 * Singleton keeping at most 20 transfers, newest first, persisted to the private file
 * "downloadhistory" by Java serialization.
 */
public class DownloadHistory
{
    private static final String TAG = DownloadHistory.class.getSimpleName();
    private static volatile DownloadHistory instance;

    private Context context;
    private List listeners;
    private List progressListeners;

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
     * Unlike getInstance, this reloads history on every call and runs the callback when the load
     * completes.
     */
    public static DownloadHistory getInstanceWithClients(Context context, Callback e)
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

        instance.loadHistoryAsync(e);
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

    public void addProgressListener(com.velnovio.download.DownloadProgressListener progressListener)
    {
        progressListeners.remove(progressListener);
        progressListeners.add(progressListener);
    }

    public void removeProgressListener(com.velnovio.download.DownloadProgressListener progressListener)
    { progressListeners.remove(progressListener); }

    private void notifyProgress(Transfer tfr, int progress)
    {
        for (Object listener1 : progressListeners)
        {
            com.velnovio.download.DownloadProgressListener listener = (DownloadProgressListener) listener1;
            listener.onProgress(tfr, progress);
        }
    }

    /**
     * Returns a copy so callers cannot change the stored list.
     */
    public synchronized LinkedList getHistory()
    { return new LinkedList(history); }

    public synchronized void addToHistory(Transfer downloadobject)
    {
        // drop an older entry for the same file
        if (downloadobject.isError())
            removeFile(downloadobject.getFile());

        // we have too much history, delete the oldest
        if (history.size() + 1 > 20)
            history.removeLast();

        // add this one to the top
        history.addFirst(downloadobject);
        notifyListeners();

        // Status -1 also goes to progress listeners.
        if (downloadobject.getStatus() == -1)
            notifyProgress(downloadobject, -1);

        saveHistoryAsync();
    }

    public void reportProgress(Transfer downloadobject)
    { notifyProgress(downloadobject, downloadobject.getStatus()); }

    public synchronized void removeFile(File file)
    { removeEntry(findByFileName(file.getName())); }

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
     * Removes the entry first, then deletes its file on disk. Returns the result of File.delete
     * for a plain file, and false for a directory, a null or missing file, or a null item.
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
                boolean result = item.getFile().delete();
                return result;
            }
        }
        else
            return false;
    }

    /**
     * Returns the first entry, newest first, whose isError() is true and whose file name equals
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
        } while (!item.isError() || !item.getFile().getName().equals(name));

        return item;
    }

    /**
     * Replaces history with the stored list. A missing file leaves history unchanged; a file
     * holding the wrong type is deleted. Streams are closed in either case.
     */
    public synchronized LinkedList readHistory()
    {
        FileInputStream fs = null;
        ObjectInputStream fis = null;

        synchronized (instance)
        {
            try
            {
                fs = context.openFileInput("downloadhistory");
                fis = new ObjectInputStream(fs);
                history = (LinkedList) fis.readObject();
            }
            catch (FileNotFoundException e)
            { }
            catch (StreamCorruptedException streamcorruptedexception)
            { streamcorruptedexception.printStackTrace(); }
            catch (IOException ioexception)
            { ioexception.printStackTrace(); }
            catch (ClassNotFoundException classnotfoundexception)
            { classnotfoundexception.printStackTrace(); }
            catch (ClassCastException classcastexception)
            { context.deleteFile("downloadhistory"); }

            if (fis != null)
            {
                try
                { fis.close(); }
                catch (IOException ioexception1)
                { ioexception1.printStackTrace(); }
            }

            if (fs != null)
            {
                try
                { fs.close(); }
                catch (IOException ioexception2)
                { ioexception2.printStackTrace(); }
            }
        }

        // Never returns null: an empty list is used when nothing could be read.
        if (history == null)
            history = new LinkedList();
        else
            pruneMissingFiles();

        return history;
    }

    public void loadHistoryAsync(Callback e)
    { (new LoadHistoryTask(this, e)).execute(new Void[0]); }

    public boolean writeHistory()
    {
        FileOutputStream fs;
        ObjectOutputStream fis;

        // Locks the singleton so the write does not run at the same time as readHistory.
        synchronized (instance)
        {
            try
            {
                // Mode 0 is Context.MODE_PRIVATE and replaces any existing file.
                fs = context.openFileOutput("downloadhistory", 0);
                try
                {
                    fis = new ObjectOutputStream(fs);

                    fis.writeObject(history);

                    fis.close();
                }
                finally
                { fs.close(); }
            }
            catch (IOException ioexception)
            {
                ioexception.printStackTrace();
                return false;
            }
        }

        return true;
    }

    /**
     * Clears memory and deletes the stored file without notifying listeners.
     */
    public synchronized boolean clearHistory()
    {
        if (history != null)
            history.clear();
        boolean result = context.deleteFile("downloadhistory");
        return result;
    }

    public synchronized void saveHistoryAsync()
    { (new SaveHistoryTask(this)).execute(new Void[0]); }

    public synchronized void updateProgress(Transfer downloadobject, int status)
    {
        for (Iterator iterator = history.iterator(); iterator.hasNext(); )
        {
            Transfer existing = (Transfer) iterator.next();

            // Compares hashes with ==, so it matches on identity or primitive equality of
            // getHash(); only the first match is updated.
            if (existing.getHash() == downloadobject.getHash())
            {
                existing.setStatus(status);
                notifyProgress(downloadobject, status);
                return;
            }
        }
    }

    /**
     * Drops entries whose isError() is true but whose file no longer exists. The index only
     * advances when nothing was removed, so no entry is skipped.
     */
    private synchronized void pruneMissingFiles()
    {
        int i = 0;

        while (i < history.size())
        {
            Transfer tfr = (Transfer) history.get(i);

            if (tfr.isError() && !tfr.getFile().exists())
                history.remove(tfr);
            else
                i++;
        }

        for (Object entry : history)
        {
            Transfer tfr = (Transfer) entry;

            if (tfr.isError())
                tfr.getFile().exists();
        }
    }
}
