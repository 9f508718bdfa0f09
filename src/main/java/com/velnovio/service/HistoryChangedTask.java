package com.velnovio.service;

/**
 * Tells the screens that the download history changed (data type 1 refreshes the download list).
 */
class HistoryChangedTask implements Runnable {
	
	final ServiceVelnoVio service;
	
	HistoryChangedTask(ServiceVelnoVio service) {
		this.service = service;
	}

	@Override
	public void run() {
		service.sendDataType(1);
	}
	
}
