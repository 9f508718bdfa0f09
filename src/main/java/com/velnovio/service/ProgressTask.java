package com.velnovio.service;

import com.velnovio.R;
import com.velnovio.model.Transfer;
import com.velnovio.util.AppPreferences;
import com.velnovio.util.NotificationHelper;

/**
 * Shows a download's progress in the download notification; a finished transfer (progress -1)
 * is handed to the service instead.
 */
class ProgressTask implements Runnable {
	
	private final Transfer transfer;
	private final int progress;
	final ServiceVelnoVio service;
	
	ProgressTask(ServiceVelnoVio service, Transfer transfer, int progress) {
		this.service = service;
		this.transfer = transfer;
		this.progress = progress;
	}

	@Override
	public void run() {
		
		if (progress == -1) {
			
			service.handleDownloadResult(transfer);
			
		} else if (progress >= 0 && AppPreferences.getInstance(service.getApplicationContext()).isNotifEnable()) {
			
			// notified at once, not through showNotification, so that it cannot land after the
			// finished transfer has cancelled it
			service.notificationManager.notify(43690, NotificationHelper.downloadProgressNotification(service.getApplicationContext(),
					transfer.getFile().getName(), service.getString(R.string.app_name), progress,
					NotificationHelper.mainActivityPendingIntent(service.getApplicationContext()), transfer));
			
		}
		
	}
	
}
