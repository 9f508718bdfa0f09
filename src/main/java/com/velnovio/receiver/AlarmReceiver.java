/*
 * Turns the repeating ACTION_REGISTER alarm broadcast into a REGISTER_AGAIN start command for
 * ServiceVelnoVio, which resumes transfers only while the service is STARTED.
 */
package com.velnovio.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velnovio.service.ServiceCommand;
import com.velnovio.service.ServiceVelnoVio;

/**
 * Broadcast receiver for AlarmManager intent 
 */
public class AlarmReceiver extends BroadcastReceiver {
	
	private static final String logTag = AlarmReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		
		// Any other action is ignored.
		if("com.velnovio.ACTION_REGISTER".equals(intent.getAction())) {
			
			Intent serviceIntent = new Intent(context, ServiceVelnoVio.class);
			// onStartCommand reads this ordinal back and skips any value outside ServiceCommand's
			// range.
			serviceIntent.putExtra("intent_service_command_id", ServiceCommand.REGISTER_AGAIN.ordinal());
			context.startService(serviceIntent);
			
		} 
		
	}
	
}
