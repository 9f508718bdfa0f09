package com.velnovio.service;

import android.os.PowerManager;

import java.util.TimerTask;

/**
 * Timer task that lets go of the wake lock when the timer fires.
 */
class WakeLockReleaseTask extends TimerTask {
	
	private final PowerManager.WakeLock wakeLock;
	final ServiceVelnoVio service;
	
	WakeLockReleaseTask(ServiceVelnoVio service, PowerManager.WakeLock wakeLock) {
		this.service = service;
		this.wakeLock = wakeLock;
	}

	@Override
	public void run() {
		
		// Releasing a wake lock that is not held can throw, so it is released only while still
		// held.
		if (wakeLock.isHeld()) {
			wakeLock.release();
		}
		
	}
	
}
