package com.velnovio.activity;

/**
 * Updates the list after a data change. Only index 0 resets the list controller, and only while
 * the activity is not paused.
 */
class NotifyDataRunnable implements Runnable {
    final ActivityMain activity;
    private final int index;

    NotifyDataRunnable(final ActivityMain activity, final int index) {
        this.activity = activity;
        this.index = index;
    }

    @Override
    public void run() {
        if (index == 0 && !activity.paused)
            activity.downloadListView.setSelection(0);
        activity.downloadAdapter.notifyDataSetChanged();
    }
}
