package com.velnovio.util;

import android.content.Context;

import com.google.analytics.tracking.android.Tracker;

/**
 * Utility class to send events.
 * 
 */
public class AnalyticsTracker {

	/**
	 * Sends an event to Google Analytics, only if the user authorized analytics.
	 * 
	 * @param context
	 *            Context.
	 * @param tracker
	 *            Google Analytics Tracker instance.
	 * @param category
	 *            The general event category.
	 * @param action
	 *            The action for the event.
	 * @param label
	 *            The label for the event.
	 */
	public static void sendEvent(Context context, Tracker tracker, String category, String action, String label) {
		sendEvent(context, tracker, category, action, label, Long.valueOf(0));
	}

	/**
	 * Sends an event to Google Analytics, only if the user authorized analytics.
	 * 
	 * @param context
	 *            Context.
	 * @param tracker
	 *            Google Analytics Tracker instance.
	 * @param category
	 *            The general event category.
	 * @param action
	 *            The action for the event.
	 * @param label
	 *            The label for the event.
	 * @param value
	 *            The value for the event.
	 */
	public static void sendEvent(Context context, Tracker tracker, String category, String action, String label, Long value) {
		if (AppPreferences.getInstance(context).isAnalytics()) {
			tracker.sendEvent(category, action, label, value);
		}
	}
}
