// Stand-in for Google Analytics' EasyTracker: keeps what it is told and sends nothing.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

/**
 * Single shared tracker holder; remembers the context and how many activities are started.
 */
public class EasyTracker {

	private static final EasyTracker INSTANCE = new EasyTracker();
	private static final Tracker TRACKER = new Tracker();

	Context context;
	int startedActivities;

	private EasyTracker() {
	}

	public static EasyTracker getInstance() {
		return INSTANCE;
	}

	public static Tracker getTracker() {
		return TRACKER;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void activityStart(Activity activity) {
		setContext(activity.getApplicationContext());
		startedActivities++;
	}

	public void activityStop(Activity activity) {
		startedActivities--;
	}
}
