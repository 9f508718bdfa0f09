/*
 * Keeps an in-memory list of Job objects for the process and tells ItemListener objects about each
 * addition and removal. The flag passed to listeners is true for an addition and false for a
 * removal. addItem and removeItem change the list under the object's lock and call listeners
 * synchronously while still holding it. Nothing is saved to storage.
 */
package com.velnovio.download;

import android.content.Context;

import com.velnovio.model.Job;

import java.util.ArrayList;
import java.util.Iterator;

public class ItemManager
{
    private static final String TAG = ItemManager.class.getSimpleName();
    private static volatile ItemManager instance;

    private Context context;
    private ArrayList items;

    private ArrayList listeners;

    private ItemManager(Context context)
    {
        this.context = context;
        items = new ArrayList();
        listeners = new ArrayList();
    }

    /**
     * Double-checked locking; only the first caller's context is kept.
     */
    public static ItemManager getInstance(Context context)
    {
        if (instance == null)
        {
            synchronized (ItemManager.class)
            {
                if (instance == null)
                    instance = new ItemManager(context);
            }
        }

        return instance;
    }

    /**
     * No duplicate check, so a listener added twice is called twice per change.
     */
    public void addItemListener(ItemListener listener)
    { listeners.add(listener); }

    public void removeItemListener(ItemListener listener)
    { listeners.remove(listener); }

    public void notifyItemListeners(Job job, boolean adding)
    {
        for (Object listener1 : listeners)
        {
            ItemListener listener = (ItemListener) listener1;
            listener.onItemChanged(job, adding);
        }
    }

    public synchronized void addItem(Job job)
    {
        items.add(job);
        notifyItemListeners(job, true);
    }

    /**
     * Copy, so callers can iterate without the lock.
     */
    public synchronized ArrayList getItems()
    { return new ArrayList(items); }

    /**
     * The loop does not stop at a match, so with two jobs sharing a start time of 5 the later one
     * in the list is returned. Returns null when none matches.
     */
    public synchronized Job findItem(long startTime)
    {
        Job match = null;

        for (Iterator iterator = items.iterator(); iterator.hasNext(); )
        {
            Job job = (Job) iterator.next();

            if (job.getStartTime() == startTime)
                match = job;
        }

        return match;
    }

    /**
     * Listeners are told of the removal even when the job was not in the list.
     */
    public synchronized void removeItem(Job job)
    {
        items.remove(job);
        notifyItemListeners(job, false);
    }
}
