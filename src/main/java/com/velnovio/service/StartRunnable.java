package com.velnovio.service;

import com.velnovio.transfer.NetworkManager;
import com.velnovio.util.AppPreferences;

/**
 * Restarts what endDelayedEnable stopped, once Wi-Fi has been back for a while.
 * Does nothing if the server was stopped or Wi-Fi went away again in the meantime.
 */
class StartRunnable implements Runnable {
	
	final DelayedStartTimerTask task;
	
	StartRunnable(DelayedStartTimerTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		
		ServiceVelnoVio service = task.service;
		
		if (service.getState() == ServiceState.STARTED
				&& AppPreferences.getInstance(service.getApplicationContext()).isLastWifiState()) {
			
			NetworkManager.getInstance(service).start(false);
			service.resumeTransfers();
			service.scheduleAlarm();
			
		}
		
	}
	
}
