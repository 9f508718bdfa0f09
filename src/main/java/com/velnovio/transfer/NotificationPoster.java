/*
 * Runs on the handler's thread, cancels the download notification and shows an error for the named
 * file under one fixed id, so a later error replaces an earlier one.
 */
package com.velnovio.transfer;

import com.velnovio.util.NotificationHelper;

class NotificationPoster implements Runnable {
	private final String name;
	final ClientHandler owner;
	
	NotificationPoster(ClientHandler owner, String name) {
		this.owner = owner;
		this.name = name;
	}

	@Override
	public void run() {
		NotificationHelper.cancelDownloadNotification(owner.context);
		owner.notificationManager.notify(43692, 
				NotificationHelper.errorNotification(owner.context, name));
	}
}
