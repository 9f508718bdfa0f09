/*
 * Posts an upload progress notification with the given file name, message and percentage. Every
 * update reuses one notification id, so each replaces the last, and the notification carries the
 * pending intent NotificationHelper builds.
 */
package com.velnovio.transfer;

import com.velnovio.util.NotificationHelper;

class ProgressNotifyRunnable implements Runnable {
	private final String message;
	private final String fileName;
	private final int percentage;
	final UploadThread owner;
	
	ProgressNotifyRunnable(UploadThread owner, String fileName, String message, int percentage) {
		this.owner = owner;
		this.fileName = fileName;
		this.message = message;
		this.percentage = percentage;
	}

	@Override
	public void run() {
		owner.notificationManager.notify(43706, 
				NotificationHelper.uploadProgressNotification(
						owner.context, fileName, message, percentage, NotificationHelper.mainActivityPendingIntent(owner.context)));
	}
}
