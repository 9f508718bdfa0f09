/*
 * Runs on a Timer thread and hands the start work to the service's main thread as a StartRunnable.
 */
package com.velnovio.service;

import java.util.TimerTask;

class DelayedStartTimerTask extends TimerTask {
	
	final ServiceVelnoVio service;
	
	DelayedStartTimerTask(ServiceVelnoVio service) {
		this.service = service;
	}

	@Override
	public void run() {
		
		service.postToMain(new StartRunnable(this));
		
	}
	
}
