package com.velnovio.service;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Puts the keyguard back once the screen that was woken for a download goes off again.
 */
class ScreenOffReceiver extends BroadcastReceiver {
	
	private final KeyguardManager.KeyguardLock keyguardLock;
	final ServiceVelnoVio service;
	
	ScreenOffReceiver(ServiceVelnoVio service, KeyguardManager.KeyguardLock keyguardLock) {
		this.service = service;
		this.keyguardLock = keyguardLock;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		
		if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
			
			keyguardLock.reenableKeyguard();
			service.releaseScreenOffReceiver();
			
		}
		
	}
	
}
