/*
 * Shows the given message as a short toast through the service's application context when run.
 */
package com.velnovio.service;

import android.widget.Toast;

class ShowMessageTask implements Runnable {
	
	private final String message;
	final ServiceVelnoVio service;
	
	ShowMessageTask(ServiceVelnoVio service, String message) {
		this.service = service;
		this.message = message;
	}

	@Override
	public void run() {
		Toast.makeText(service.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
	}
	
}
