/*
 * At boot, starts ServiceVelnoVio with the START command only when the auto-start preference is
 * on; otherwise it does nothing.
 */
package com.velnovio.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velnovio.service.ServiceCommand;
import com.velnovio.service.ServiceVelnoVio;
import com.velnovio.util.AppPreferences;

/**
 * Broadcast receiver for boot intent 
 */
public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		// The preference is read at each boot, so a change takes effect on the next boot.
		boolean autoStart = AppPreferences.getInstance(context).isAutoStart();
		
		if(autoStart) {
			
			Intent serviceIntent = new Intent(context, ServiceVelnoVio.class);
			serviceIntent.putExtra("intent_service_command_id", ServiceCommand.START.ordinal());
        	context.startService(serviceIntent);
			
		}
		
	}
	
}
