package com.velnovio.service;

/**
 * Both discovery timeouts have passed: the send screen can show what was found.
 */
class BothReadyTask implements Runnable {
	
	final ServiceVelnoVio service;
	
	BothReadyTask(ServiceVelnoVio service) {
		this.service = service;
	}

	@Override
	public void run() {
		service.sendRefreshRequest();
	}
	
}
