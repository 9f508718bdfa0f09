/*
 * Handles ACTION_RESTART broadcasts. While the service is still wanted, it starts ServiceVelnoVio
 * if it is not running. Once the service is unwanted, the receiver cancels its own restart alarm
 * and unregisters itself.
 */
package com.velnovio.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velnovio.service.ServiceCommand;
import com.velnovio.service.ServiceVelnoVio;
import com.velnovio.service.ServiceHelper;
import com.velnovio.util.AppPreferences;

public class RestartReceiver extends BroadcastReceiver {
	
	@SuppressWarnings("unused")
	private static final String logTag = RestartReceiver.class.getSimpleName();
	
	/**
	 * The alarm's PendingIntent, kept so the receiver can cancel the alarm that triggers it.
	 */
	private PendingIntent restartIntent;
	 
	public RestartReceiver(PendingIntent restartIntent) {
		this.restartIntent = restartIntent;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
	 
		if ("com.velnovio.ACTION_RESTART".equals(intent.getAction())) {
	
			if (AppPreferences.getInstance(context).isServiceStatus()) {
			
				// Starting only when the service is not running avoids a second START, which would
				// rerun beginStart.
				if (!ServiceHelper.isServiceRunning(context)) {
			
					Intent i = new Intent(context, ServiceVelnoVio.class);
					i.putExtra("intent_service_command_id", ServiceCommand.START.ordinal());
					context.startService(i);
			
				}
				
			} else {
				
				AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
				
				alarmManager.cancel(restartIntent);
				
				// Unregistering throws IllegalArgumentException when this receiver is not
				// registered at runtime; the exception is printed and ignored.
				try {
					context.unregisterReceiver(this);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
				
			}
	 
		}
		
	}
	
}
