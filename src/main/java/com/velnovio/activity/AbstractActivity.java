package com.velnovio.activity;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.velnovio.service.ServiceHelper;
import com.velnovio.service.StartupListener;
import com.velnovio.util.ScreenUtils;

import java.util.Observable;
import java.util.Observer;

/**
 * Generic Activity
 * Registers with the service while started; subclasses implement update() if they want to 
 * receive updates from the service.
 */
public abstract class AbstractActivity extends SherlockFragmentActivity implements Observer {
	protected ServiceHelper serviceManager;
	protected StartupListener serviceTarget = null;
	protected boolean leavingApp = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ScreenUtils.lockOrientation(this);
		setupActionBar();
		serviceManager = ServiceHelper.getInstance(getApplicationContext());
	}

	@Override
	protected void onStart() {
		super.onStart();
		serviceManager.register(this, serviceTarget);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		leavingApp = false;
	}


	@Override
	protected void onStop() {
		serviceManager.unregister(this, leavingApp);
		super.onStop();
	}

	protected void setupActionBar() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean returnValue = false;
		
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent intent = new Intent(this, ActivityMain.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			returnValue = true;
			break;
		default:
			returnValue = super.onMenuItemSelected(featureId, item);
		}

		return returnValue;
	}


	@Override
	public void update(Observable observable, Object data) {
	}
	
	/**
	 * Called when the user is leaving the app.
	 */
	@Override
	protected void onUserLeaveHint() {
		leavingApp = true;
		super.onUserLeaveHint();
	}
	
	/**
	 * Called when going backwards -> we leave the app.
	 */
	@Override
	public void onBackPressed() {
		leavingApp = true;
		super.onBackPressed();
		
	}

	/**
	 * Marks the activity as leaving the app; the argument is ignored.
	 */
	public void markLeaving(boolean leaving) {
		leavingApp = true;
	}

}
