/*
 * Answers widget update broadcasts by asking ServiceVelnoVio to redraw. It sends the UPDATE_WIDGET
 * ordinal in the command extra, and the service then updates every widget itself.
 */
package com.velnovio.provider;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import com.velnovio.service.ServiceCommand;
import com.velnovio.service.ServiceVelnoVio;

/**
 * AppWidget provider
 */
public class WidgetProvider extends AppWidgetProvider {
	
	private static final String logTag = WidgetProvider.class.getSimpleName();

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

		// Sends one identical start request per widget id, so an empty id array sends none.
		for (int appWidgetId : appWidgetIds) {

			Intent serviceIntent = new Intent(context, ServiceVelnoVio.class);
			serviceIntent.putExtra("intent_service_command_id", ServiceCommand.UPDATE_WIDGET.ordinal());
			context.startService(serviceIntent);

		}
	}

}
