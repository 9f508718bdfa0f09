package com.velnovio.service;

import android.os.Binder;

/**
 * Binder returned by ServiceVelnoVio.onBind; hands the bound side its service.
 */
class ServiceBinder extends Binder {
	
	private final ServiceVelnoVio service;
	
	ServiceBinder(ServiceVelnoVio service) {
		this.service = service;
	}
	
	ServiceVelnoVio getService() {
		return service;
	}
	
}
