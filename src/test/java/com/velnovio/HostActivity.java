package com.velnovio;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The host's part under Robolectric: showDialog(id, args) runs as on Android (Robolectric's own
 * calls only onCreateDialog(int), which leaves the settings screen's dialogs unmade).
 */
@Implements(Activity.class)
public class HostActivity extends ShadowActivity {

	@RealObject
	private Activity activity;

	@Implementation
	protected boolean showDialog(int id, Bundle args) {
		return reflector(ActivityReflector.class, activity).showDialog(id, args);
	}

	@ForType(Activity.class)
	interface ActivityReflector {
		@Direct
		boolean showDialog(int id, Bundle args);
	}
}
