/*
 * Builds the intent that opens ActivityMain with an integer extra.
 */
package com.velnovio.util;

import android.content.Context;
import android.content.Intent;

import com.velnovio.activity.ActivityMain;

public class ActivityIntents {
	
	private static final String TAG = ActivityIntents.class.getSimpleName();
	
	private ActivityIntents() {
		
	}
	
	public static Intent createMainActivityIntent(final Context c){
		Intent intent = new Intent(c, ActivityMain.class);
		intent.putExtra("intent_service_command_id", 6);
		// CLEAR_TOP with SINGLE_TOP reuses an existing ActivityMain through onNewIntent, and
		// NEW_TASK lets a non-activity context start it.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

}
