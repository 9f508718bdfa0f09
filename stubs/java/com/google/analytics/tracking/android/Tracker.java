// Stand-in for Google Analytics' Tracker: keeps the events and session flag it is given and sends nothing.
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.List;

/**
 * Records events as "category/action/label/value" strings.
 */
public class Tracker {

	final List<String> events = new ArrayList<String>();
	boolean startSession;

	Tracker() {
	}

	public void sendEvent(String category, String action, String label, Long value) {
		synchronized (events) {
			events.add(category + "/" + action + "/" + label + "/" + value);
		}
	}

	public void setStartSession(boolean startSession) {
		this.startSession = startSession;
	}
}
