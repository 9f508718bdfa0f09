/*
 * Posts a prepared notification under its id through the service's notification manager when run;
 * a later post with the same id replaces it.
 */
package com.velnovio.service;

import android.app.Notification;

class NotificationTask implements Runnable {
	
	private final int id;
	private final Notification notification;
	final ServiceVelnoVio service;
	
	NotificationTask(ServiceVelnoVio service, int id, Notification notification) {
		this.service = service;
		this.id = id;
		this.notification = notification;
	}

	@Override
	public void run() {
		service.notificationManager.notify(id, notification);
	}
	
}
