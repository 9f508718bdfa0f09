package com.velnovio.activity;

/**
 * Updates the list after a data change. Only progress 0 resets the list controller, and only while
 * the activity is not paused.
 */
class NotifyDataRunnable implements Runnable {
    final ActivityMain activity;
    private final int progress;

    NotifyDataRunnable(final ActivityMain activity, final int progress) {
        this.activity = activity;
        this.progress = progress;
    }

    @Override
    public void run() {
        if (progress == 0 && !activity.paused)
            activity.downloadListView.setSelection(0);
        activity.downloadAdapter.notifyDataSetChanged();
    }
}
