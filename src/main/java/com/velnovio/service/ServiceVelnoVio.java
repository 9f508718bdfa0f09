/*
 * Runs the long-lived server. Commands arrive as start intents carrying a ServiceCommand ordinal
 * and are dispatched in onStartCommand; receivers, alarms and widget clicks all feed back into
 * that same entry point. beginStart and shutdown bracket a session: they register and remove the
 * WiFi receiver, the repeating register alarm, the foreground notification and the download
 * listeners, and they move state through STARTING, STARTED, FINISHING and STOPPED. Every state
 * change is pushed to bound screens as a bundle through ServiceHelper. Callbacks from worker
 * threads and timers are re-posted to the main looper through postToMain, which drops them once
 * onDestroy has cleared the handler.
 */
package com.velnovio.service;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.velnovio.R;
import com.velnovio.activity.ActivityIncomingDownload;
import com.velnovio.activity.ActivityMain;
import com.velnovio.discovery.RecordsCallback;
import com.velnovio.discovery.ResolveCallback;
import com.velnovio.download.ClientManager;
import com.velnovio.download.DownloadHistory;
import com.velnovio.download.DownloadProgressListener;
import com.velnovio.download.HistoryListener;
import com.velnovio.download.ItemListener;
import com.velnovio.download.ItemManager;
import com.velnovio.model.Client;
import com.velnovio.model.Job;
import com.velnovio.model.Transfer;
import com.velnovio.provider.WidgetProvider;
import com.velnovio.receiver.AlarmReceiver;
import com.velnovio.receiver.NetworkReceiver;
import com.velnovio.receiver.WifiStateListener;
import com.velnovio.transfer.ClientHandler;
import com.velnovio.transfer.NetworkManager;
import com.velnovio.transfer.UploadThread;
import com.velnovio.util.ActivityIntents;
import com.velnovio.util.AnalyticsTracker;
import com.velnovio.util.AppPreferences;
import com.velnovio.util.FileUtils;
import com.velnovio.util.Installation;
import com.velnovio.util.IntentUtils;
import com.velnovio.util.NotificationHelper;
import com.velnovio.util.RestartScheduler;
import com.velnovio.util.ToastHelper;
import com.velnovio.util.WifiUtils;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.Timer;

/**
 * The main system service class 
 */
public class ServiceVelnoVio extends Service implements ResolveCallback, RecordsCallback, HistoryListener, DownloadProgressListener, ItemListener, WifiStateListener {
	
	@SuppressWarnings("unused")
	private static final String logTag = ServiceVelnoVio.class.getSimpleName();
			
	NotificationManager notificationManager;
	
	private final IBinder          binder = new ServiceBinder(this);
	private ServiceHelper serviceHelper;
	private AlarmReceiver          alarmReceiver;
	private NetworkReceiver        networkReceiver;
	private PendingIntent          alarmIntent;
	
	/**
	 * Current lifecycle state; change it only through setState so that bound screens are told.
	 */
	private ServiceState state                = ServiceState.STOPPED;
	private boolean      bound                = false;
	
	private Handler      handler;
	/**
	 * Set by the two discovery timeouts and reset by restartNetwork; BothReadyTask is posted only
	 * when both flags are true.
	 */
	private boolean      resolveReady         = false;
	private boolean      recordsReady         = false;
	
	/**
	 * Static, so a toast from an earlier instance can be passed back to ToastHelper; the result is
	 * stored for the next call.
	 */
	private static Toast startToast           = null;
	private static Toast stopToast            = null;
	
	private KeyguardManager keyguardManager   = null;
	KeyguardManager.KeyguardLock keyguardLock = null;
	/**
	 * Static and shared across instances; non-null only between a screen wake-up and its release.
	 */
	private static ScreenOffReceiver screenOffReceiver = null;
	
	@Override
	public void onCreate() {
		
		super.onCreate();
		
		Installation.initInstallationIdAsync(getApplicationContext());
		
		// Main-looper handler used by postToMain and handed to the upload and client threads;
		// cleared in onDestroy.
		handler = new Handler(getMainLooper());
		
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		
		/** Set up Android listeners */
		
		serviceHelper = ServiceHelper.getInstance(getApplicationContext());
		
		// The progress and item listeners are attached here, while the history listener is added
		// in beginStart; shutdown removes all three.
		DownloadHistory.getInstance(getApplicationContext()).addProgressListener(this); // download progress
		ItemManager.getInstance(getApplicationContext()).addItemListener(this);
		
		com.google.analytics.tracking.android.EasyTracker.getInstance().setContext(getApplicationContext());
		com.google.analytics.tracking.android.EasyTracker.getTracker().setStartSession(true);
		
	}
	
	@Override
	public void onDestroy() {
		
		// shutdown runs before the helper and handler are cleared, so its FINISHING and STOPPED
		// broadcasts still reach bound screens.
		shutdown();
		serviceHelper = null;
		handler = null; // no more UI callbacks		 		
		
		super.onDestroy();
		
	}
	
	private void registerNetworkReceiver() {
		
		// The flag is set before registering so that a WiFi-up broadcast arriving right after
		// registration does not schedule a delayed start through beginDelayedEnable.
		AppPreferences.getInstance(getApplicationContext()).setLastWifiState(true);
		
		networkReceiver = new NetworkReceiver(this);
		
		IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION );
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        registerReceiver( networkReceiver , intentFilter);
		
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		
		// The current state is sent at once so a newly bound screen need not wait for the next
		// change.
		bound = true;
		
		broadcastState();
		
		return binder;
		
	}
	
	@Override
	public void onRebind(Intent intent) {	
		bound = true;
		
		broadcastState();
		
		super.onRebind(intent);
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind, rather than onBind, for later binds.
		bound = false;
		return true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// Stays true for every command except UPDATE_WIDGET, and for a null intent, so those cases
		// return START_REDELIVER_INTENT.
		boolean keepInMemory = true;
		
		if(intent != null) {

			// Yields -1 when the extra is missing, so the range check below skips the switch. For
			// example, an intent without the extra changes nothing and still returns
			// START_REDELIVER_INTENT.
			int commandId = intent.getIntExtra("intent_service_command_id", -1);
		
			if(commandId >= 0 && commandId < ServiceCommand.values().length) {
			
				ServiceCommand command = ServiceCommand.values()[commandId];
		
				switch(command) {
			
					case START :
						beginStart();
						break;
					case REGISTER_AGAIN :
						resumeTransfers();
						break;
					case STOP : 
						stopWanted();
						break;
					case GET_INFO :
						broadcastState();
						break;
					case TOGGLE_SERVICE :
						toggleService();
						break;
					case UPDATE_WIDGET :
						// With a state ordinal below FINISHING, the enabled widget is drawn and
						// the intent redelivered. With FINISHING or a later ordinal, the disabled
						// widget is drawn and START_NOT_STICKY is returned.
						keepInMemory = state.ordinal() < ServiceState.FINISHING.ordinal();
						updateWidget(keepInMemory);
						break;
					case GET_CLIENTS :
						restartNetwork();
						break;
					case SEND_DATA_TO_CLIENT :
						sendToClient(intent.getStringExtra("INTENT_SERVICE_COMMAND_DATA_1"));
						break;
					case WIDGET_CLICKED :
						// The full version toggles the service directly; otherwise the main
						// activity opens with command extra 8.
						if (AppPreferences.getInstance(getApplicationContext()).isFullVersion()) {
							toggleService();
						} else {
							Intent activityIntent = new Intent(getApplicationContext(), ActivityMain.class);
			        		activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			        		activityIntent.putExtra("intent_service_command_id", 8);
			        		startActivity(activityIntent);
						}
						break;
					case DISPLAY_TOAST :
						int messageRes = intent.getIntExtra("INTENT_SERVICE_COMMAND_DATA_1", 0);
						// 0 means no message resource was sent, so no toast appears.
						if(messageRes != 0) {
							Toast.makeText(getApplicationContext(), messageRes, Toast.LENGTH_SHORT).show();
						}
						break;
					case RESTART_THREAD :
						restartIfNeeded();
						break;
					default :
						break;
				}
			
			}
		
		} 
		
		// START_REDELIVER_INTENT makes the system restart the service with this intent after a
		// kill; START_NOT_STICKY lets it stay stopped.
		return keepInMemory ? START_REDELIVER_INTENT : START_NOT_STICKY;
		
	}
	
	private void beginStart() {
		
		// Order matters here: the state must be STARTED before resumeTransfers runs at the end,
		// because that method acts only in STARTED.
		setState(ServiceState.STARTING);
		
		// wanted from now on: the hourly check restarts it if the system kills it
		AppPreferences.getInstance(getApplicationContext()).setServiceStatus(true);
		RestartScheduler.cancelRestart(getApplicationContext()); // only one restart receiver at a time
		RestartScheduler.scheduleRestart(getApplicationContext());
		
		DownloadHistory.getInstance(getApplicationContext()).addListener(this);
		
		startToast = ToastHelper.showToast(getApplicationContext(), startToast, R.string.toast_service_starting, Toast.LENGTH_SHORT);
		
		updateWidget(true);
		
		NetworkManager.getInstance(this).start(false);
		
		AppPreferences.getInstance(getApplicationContext()).setLastWifiState(true);
		
		registerNetworkReceiver();
		
		// Foreground status with notification id 1 keeps the service from being treated as an
		// ordinary background service while it serves.
		startForeground(1, NotificationHelper.buildForegroundNotification(getApplicationContext()));
		
		setState(ServiceState.STARTED);
		
		if (WifiUtils.isWifiConnected(getApplicationContext())) {
			resumeTransfers();
		} // otherwise the network receiver reacts once WiFi connects
		
		// Adds the 15-minute repeating register alarm for this session; shutdown cancels it.
		scheduleAlarm();
		
	}
	
	/**
	 * Stops the server at the user's request: it is no longer wanted. A screen may still be bound,
	 * so stopSelf alone would not end it.
	 */
	private void stopWanted() {
		
		// The status is cleared and the restart check cancelled before shutdown, so nothing
		// restarts the service while it winds down.
		AppPreferences.getInstance(getApplicationContext()).setServiceStatus(false);
		RestartScheduler.cancelRestart(getApplicationContext());
		shutdown();
		stopSelf();
		
	}
	
	public void shutdown() {
		
		// The stop toast appears only when the state ordinal is below FINISHING.
		if(state.ordinal() < ServiceState.FINISHING.ordinal()) {
			stopToast = ToastHelper.showToast(getApplicationContext(), stopToast, R.string.toast_service_stopping, Toast.LENGTH_SHORT);
		}

		// FINISHING is broadcast first and STOPPED only after all teardown, so screens see the
		// in-between state.
		setState(ServiceState.FINISHING);
		
		DownloadHistory.getInstance(getApplicationContext()).removeListener(this);
		DownloadHistory.getInstance(getApplicationContext()).removeProgressListener(this); // download progress		
		ItemManager.getInstance(getApplicationContext()).removeItemListener(this);
		
		NotificationHelper.cancelDownloadNotification(getApplicationContext());
		NotificationHelper.cancelUploadNotification(getApplicationContext());
		NotificationHelper.cancelErrorNotification(getApplicationContext());
		
		updateWidget(false);
		
		if (networkReceiver != null) {
			
			// IllegalArgumentException comes from unregistering a receiver that is not registered;
			// clearListener then makes any broadcast already in flight a no-op.
			try {
				unregisterReceiver(networkReceiver);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			networkReceiver.clearListener();
			networkReceiver = null;
			
		}
		
		if (alarmReceiver != null) {
			
			cancelAlarm();
			alarmReceiver = null;
			
		}
		
		// Reset to false so the next WiFi connect can schedule a delayed start through
		// beginDelayedEnable.
		AppPreferences.getInstance(getApplicationContext()).setLastWifiState(false);
		
		if (screenOffReceiver != null) { // a download woke the screen: the keyguard comes back now
			keyguardLock.reenableKeyguard();
			releaseScreenOffReceiver();
		}
		
		NetworkManager.getInstance(this).stop();
		
		stopForeground(true); // a bound screen keeps the service alive, so its notification would stay
		
		com.google.analytics.tracking.android.EasyTracker.getTracker().setStartSession(false);
		
		setState(ServiceState.STOPPED);
		
	}
	
	private void updateWidget(boolean enabled) {
		
		// One RemoteViews is applied to every widget of WidgetProvider at once; enabled picks the
		// normal drawable, otherwise the disabled one.
		RemoteViews views = enabled ? buildWidgetViews(getApplicationContext()) : buildDisabledWidgetViews(getApplicationContext());
        ComponentName widget = new ComponentName(getApplicationContext(), WidgetProvider.class);
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(getApplicationContext());
        widgetManager.updateAppWidget(widget, views);
		
	}
	
	public RemoteViews buildWidgetViews(Context context) {
		return buildWidgetViewsWithImage(context, R.drawable.widget);
	}
	
	public RemoteViews buildDisabledWidgetViews(Context context) {
		return buildWidgetViewsWithImage(context, R.drawable.widget_disabled);
	}
	
	public RemoteViews buildWidgetViewsWithImage(Context context, int drawableId) {
		
		// Both variants share the layout and the click action; only the image differs.
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
        views.setImageViewResource(R.id.widget_ImageView, drawableId);

        Intent intent = new Intent(context, ServiceVelnoVio.class);
        intent.putExtra("intent_service_command_id", ServiceCommand.WIDGET_CLICKED.ordinal());
        // With request code 0 and no flags, an equal intent yields the same PendingIntent on each
        // build, so clicks keep sending WIDGET_CLICKED to this service.
        PendingIntent pIntent = PendingIntent.getService(context, 0, intent, 0);
        views.setOnClickPendingIntent(R.id.widget_ImageView, pIntent);
        
        return views;
		
	}
	
	final void scheduleAlarm() {
		
		// The receiver is registered at runtime, so the alarm's ACTION_REGISTER broadcast is
		// handled only while this service holds it. Each firing becomes a REGISTER_AGAIN command
		// and then a call to resumeTransfers.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.velnovio.ACTION_REGISTER");
		alarmReceiver = new AlarmReceiver();
		registerReceiver(alarmReceiver, intentFilter);
		
		AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		
		Intent alarmIntentInternal = new Intent("com.velnovio.ACTION_REGISTER");
		// FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for request code 170, so a new
		// session does not reuse the old one.
		alarmIntent = PendingIntent.getBroadcast(getApplicationContext(), 170, alarmIntentInternal, PendingIntent.FLAG_CANCEL_CURRENT);
		// The first firing comes about 15 minutes from now, then roughly every 15 minutes. The
		// alarm is inexact, so the system may batch it, and RTC_WAKEUP wakes the device.
		alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_FIFTEEN_MINUTES, AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarmIntent);
		
	}
	
	private void cancelAlarm() {
		
		// alarmIntent is nulled here but alarmReceiver is not; shutdown clears that field after
		// this call, while endDelayedEnable leaves it set.
		if (alarmIntent != null) {
			
			AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(alarmIntent);
			alarmIntent = null;
			
		}
		
		if (alarmReceiver != null) {
			try {
				unregisterReceiver(alarmReceiver);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	private void restartIfNeeded() {
		
		NetworkManager networkManager = NetworkManager.getInstance(this);
		
		// Only a running NetworkManager is restarted. The argument to start is true only when the
		// state is STOPPED, and resumeTransfers then acts only in STARTED.
		if(networkManager.isRunning()) {
			
			networkManager.stop();
			networkManager.start(getState() == ServiceState.STOPPED);
			resumeTransfers();
			
		}
		
	}
	
	private void toggleService() {
		
		switch(state) {
		
			case STARTED :
				AnalyticsTracker.sendEvent(getApplicationContext(), com.google.analytics.tracking.android.EasyTracker.getTracker(), "ui_action", "startService", "stop");
				stopWanted();
				break;
			case STOPPED :
				AnalyticsTracker.sendEvent(getApplicationContext(), com.google.analytics.tracking.android.EasyTracker.getTracker(), "ui_action", "startService", "start");
				beginStart();
				break;
			// STARTING and FINISHING fall to the default case, so a click during a transition is
			// ignored.
			default :
				break;
		
		}
		
	}
	
	public void onUpdateSettings(ServiceHelper helper) {
	}

	public void sendDataType(int dataType) {
		// Bundles reach bound screens through ServiceHelper.send. INTENT_SERVICE_COMMAND_DATA_TYPE
		// selects the message and DATA_1 carries its value.
		Bundle bundle = new Bundle();
		bundle.putInt("INTENT_SERVICE_COMMAND_DATA_TYPE", dataType);
		sendBundle(bundle);
	}
	
	public void sendDataTypeAndValue(int dataType, int value) {
		Bundle bundle = new Bundle();
		bundle.putInt("INTENT_SERVICE_COMMAND_DATA_TYPE", dataType);
		bundle.putInt("INTENT_SERVICE_COMMAND_DATA_1", value);
		sendBundle(bundle);
	}
	
	final void sendRefreshRequest() {
		Bundle bundle = new Bundle();
		bundle.putInt("INTENT_SERVICE_COMMAND_DATA_TYPE", 5);
		sendBundle(bundle);
	}
	
	private void sendBundle(Bundle bundle) {
		
		// Messages are dropped once onDestroy has cleared serviceHelper.
		if(serviceHelper != null) {
			serviceHelper.send(bundle);
		}
		
	}
	
	public void postToMain(Runnable runnable) {
		
		// handler is null after onDestroy, so late posts from timers or worker threads are dropped
		// rather than run against a destroyed service.
		if(handler != null) {
			handler.post(runnable); // sent to main thread
		}
		
	}
	
	public void beginDelayedEnable() {
		
		// Acts only when the stored flag goes from false to true. Setting the flag before
		// scheduling means repeated connect broadcasts within the 5 s delay schedule just one
		// DelayedStartTimerTask.
		if(!AppPreferences.getInstance(getApplicationContext()).isLastWifiState()) {
			
			AppPreferences.getInstance(getApplicationContext()).setLastWifiState(true);
			
			new Timer().schedule(new DelayedStartTimerTask(this), 5000L);
			
		}
		
	}
	
	public void endDelayedEnable() {
		
		// Mirrors beginDelayedEnable: only when the flag goes from true to false does it stop
		// NetworkManager and the register alarm. The service state itself is not changed.
		if(AppPreferences.getInstance(getApplicationContext()).isLastWifiState()) {
			
			AppPreferences.getInstance(getApplicationContext()).setLastWifiState(false);
			
			NetworkManager.getInstance(this).stop();
			
			cancelAlarm();
			
		}
		
	}
	
	public ServiceState getState() {
		return state;
	}
	
	public void setState(ServiceState newState) {
	
		// Broadcasts only on a real change, so setting the same state twice sends nothing.
		if(state != newState) {
			
			state = newState;
			
			broadcastState();
			
		}
		
	}
	
	public void broadcastState() {
		// Sends data type 0 with the state ordinal as its value.
		sendDataTypeAndValue(0, state.ordinal());
	}
	
	public void resumeTransfers() {
		
		// Ignored outside STARTED, for example while starting or after shutdown.
		if(state == ServiceState.STARTED) {
			NetworkManager.getInstance(this).startWithNetwork();
		}
		
	}
	
	@Override
	public void onWifiStateChanged(int state, boolean connected, WifiInfo wifiInfo) {
		
		// Here state is the WiFi state from the broadcast, shadowing the service's state field.
		// Trace of the cases: disabled and not connected ends the delayed enable; enabled with an
		// SSID but a supplicant not yet COMPLETED changes nothing until a later broadcast;
		// connected with COMPLETED begins the delayed enable.
		if(!connected && (state == WifiManager.WIFI_STATE_DISABLED || state == WifiManager.WIFI_STATE_DISABLING)) {
			
			endDelayedEnable();
			
		} else if(state == WifiManager.WIFI_STATE_ENABLED || connected) {
			
			if(wifiInfo == null || wifiInfo.getSSID() == null || "<unknown ssid>".equals(wifiInfo.getSSID())) { // API 17+: no network
				
				endDelayedEnable();
				
			} else if (connected && wifiInfo.getSupplicantState() == SupplicantState.COMPLETED){
				
				beginDelayedEnable();
				
			}
			
		}
		
	}
	
	public void showNotification(int id, Notification notification) {
		
		// Null notifications, and all notifications when they are turned off in preferences, are
		// dropped; the rest are posted to the main thread as a NotificationTask.
		if(notification != null) {
		
			if(AppPreferences.getInstance(getApplicationContext()).isNotifEnable()) {
			
				postToMain(new NotificationTask(this, id, notification));
		
			}
		
		}
		
	}

	
	public void showMessage(String message) {
		
		if(message != null) {
			postToMain(new ShowMessageTask(this, message)); 
		}
		
	}
	
	@Override
	public void onHistoryChanged() {
		
		postToMain(new HistoryChangedTask(this));
		
	}
	
	protected void handleTransferResult(Transfer transfer) {
		
		// Type 11 with at least one access shows a summary message and a notification that opens
		// the main activity; other types get per-file handling.
		if(transfer.getType() == 11) {
			
			if (transfer.getAccessCount() > 0) {
				
				showMessage(getResources().getQuantityString(R.plurals.download, 2));
				PendingIntent       intent =
                    NotificationHelper.mainActivityPendingIntent(getApplicationContext());

				showNotification(43691,
						NotificationHelper.downloadProgressNotification(getApplicationContext(),getString(R.string.notification_multiple_files_downloaded),getString(R.string.notification_open_app),100, intent,transfer));
				
			}
		
		} else {
			
			File file = transfer.getFile();
			
			// A notification is shown instead of auto-opening when the connection type is 3,
			// auto-open is off, or flags are nonzero. Since handleDownloadResult sends flags 0 and
			// 5 here, flags 5 always takes this branch.
			if (transfer.getDevice().getConnectionType() == 3
					|| !AppPreferences.getInstance(getApplicationContext()).isAutoOpen()
					|| transfer.getFlags() != 0) {
			
				AnalyticsTracker.sendEvent(getApplicationContext(), com.google.analytics.tracking.android.EasyTracker.getTracker(), "network_action", "fileDownload", "download");
			
				// FLAG_ONE_SHOT lets the view intent be used only once.
				PendingIntent pendIntent = PendingIntent.getActivity(getApplicationContext(), 43963, FileUtils.createViewIntent(file), PendingIntent.FLAG_ONE_SHOT);
			
				showNotification(43691, NotificationHelper.downloadProgressNotification(getApplicationContext(),file.getName(),getString(R.string.notification_download) + " : " + file.getName(),100,pendIntent,transfer));
			
			} else {
				
				// auto open the downloaded file
				if (AppPreferences.getInstance(getApplicationContext()).isFullVersion()) {
				
					wakeScreenForDownload();

					FileUtils.openFile(getApplicationContext(), transfer.getFile());
					
					AnalyticsTracker.sendEvent(getApplicationContext(), com.google.analytics.tracking.android.EasyTracker.getTracker(), "network_action", "fileDownload", "open");
				
				} else {
				
					// Without the full version, the main activity opens with the message resource
					// in DATA_1 instead of the file.
					Intent intent = ActivityIntents.createMainActivityIntent(getApplicationContext());
				
					intent.putExtra("INTENT_SERVICE_COMMAND_DATA_1", R.string.dialog_buy_auto_open);
					startActivity(intent);
				
				}
			
			}
			
		}
		
	}
	
	private void wakeScreenForDownload() {
		
		PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
		
		// Acts only when the screen is off and the wake-up preference is on. The keyguard is
		// disabled, a wake lock turns the screen on, and WakeLockReleaseTask releases the lock
		// after 5 s; ON_AFTER_RELEASE keeps the screen on briefly past that.
		if(!power.isScreenOn() && AppPreferences.getInstance(getApplicationContext()).isWakeUp()) {
			
			keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
			keyguardLock = keyguardManager.newKeyguardLock("keyguard_lock_fdnd");
			
			PowerManager.WakeLock wakeLock = power.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "wake_lock_fdnd");
			keyguardLock.disableKeyguard();
			wakeLock.acquire();
			
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
			
			// screenOffReceiver is static and registered once; a later wake keeps the existing
			// receiver, which holds the lock it was built with.
			if(screenOffReceiver == null) {
			
				screenOffReceiver = new ScreenOffReceiver(this, keyguardLock);
				registerReceiver(screenOffReceiver, intentFilter);
			
			}
			
			new Timer().schedule(new WakeLockReleaseTask(this, wakeLock), 5000L);
			
		}
		
	}
	
	final void releaseScreenOffReceiver() {
		
		// The null check and reset make a second call a no-op.
		if (screenOffReceiver != null) {
			
			unregisterReceiver(screenOffReceiver);
			screenOffReceiver = null;
			
		}
		
	}
	
	private void handleTextResult(Transfer transfer) {
		
		// A URL with flags 6 is opened only for connection types 4 or 2 with auto-open on;
		// otherwise it is neither opened nor copied. Any other text is copied to the clipboard,
		// with the analytics label telling a URL from plain text.
		String text = transfer.getText();
		
		if (text != null) {
			
			if (IntentUtils.isUrl(text)
					&& transfer.getFlags() == 6) {
				
				if ((transfer.getDevice().getConnectionType() == 4
						|| transfer.getDevice().getConnectionType() == 2)
						&& AppPreferences.getInstance(getApplicationContext()).isAutoOpen()) {
					
					AnalyticsTracker.sendEvent(getApplicationContext(),
							com.google.analytics.tracking.android.EasyTracker.getTracker(),
							"network_action", "urlDownload", "open");
					
					wakeScreenForDownload();

					IntentUtils.openUrl(getApplicationContext(), text);
					
				}
				
			} else {
				
				if (IntentUtils.isUrl(text)) {
					
					AnalyticsTracker.sendEvent(getApplicationContext(),
							com.google.analytics.tracking.android.EasyTracker.getTracker(),
							"network_action", "urlDownload", "copy");
					
				} else {
					
					AnalyticsTracker.sendEvent(getApplicationContext(),
							com.google.analytics.tracking.android.EasyTracker.getTracker(),
							"network_action", "textDownload", null);
				
				}
					
				IntentUtils.copyText(this, text);
				
			}
			
		}
		
	}
	
	private void restartNetwork() {
		
		// Known clients and both ready flags are cleared before discovery, so BothReadyTask waits
		// for this round's two timeouts.
		NetworkManager.getInstance(this).start(true);
		ClientManager.getInstance(getApplicationContext()).clearClients();
		
		resolveReady = recordsReady = false;
		
		NetworkManager.getInstance(this).discoverClients(); 
		
	}

	@Override
	public void onResolveTimeout() {
		
		resolveReady = true;
		checkBothReady();
		
	}

	@Override
	public void onRecordsTimeout() {
		
		recordsReady = true;
		checkBothReady();
		
	}
	
	private void checkBothReady() {
		
		// The order of the two timeouts does not matter. Both flags stay true until restartNetwork
		// resets them, so each further timeout posts another BothReadyTask.
		if(resolveReady && recordsReady && handler != null) {
			postToMain(new BothReadyTask(this));
		}
		
	}

	private void sendToClient(String data) {
		
		// data is a client uid; a null value or a uid missing from ClientManager's list does
		// nothing. The upload thread gets the main handler for its callbacks.
		if (data != null) {
			
			Client client = ClientManager.getInstance(getApplicationContext()).getClients().getClientByUid(data);
			
			if (client != null) {
				(new UploadThread(getApplicationContext(), client, handler)).start();
			}
			
		}
		
	}
	
	public void handleSocket(Socket socket) {
		
		try {
			(new ClientHandler(getApplicationContext(), socket, handler)).start();
		} catch (IOException e) {
			// The ClientHandler constructor threw, so no handler owns the socket and it is closed
			// here.
			e.printStackTrace();
			try {
				socket.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		
	}
	
	@Override
	public void onProgress(Transfer transfer, int progress) {
		
		postToMain(new ProgressTask(this, transfer, progress));
		
	}
	
	public void handleDownloadResult(Transfer transfer) {
		
		// The progress notification is cancelled first. Flags 0 or 5 go to file handling and 1 or
		// 6 to text handling; any other value only cancels.
		NotificationHelper.cancelDownloadNotification(getApplicationContext());
		
		switch(transfer.getFlags()) {
			
			case 0 :
			case 5 :
				handleTransferResult(transfer);
				break;
			case 1 :
			case 6 :
				handleTextResult(transfer);
				break;
			default :
				break;
		}
		
	}

	@Override
	public void onItemChanged(Job job, boolean adding) {
		
		// Removal clears the error notification. Adding wakes the screen, shows a notification and
		// brings up ActivityIncomingDownload, whose SINGLE_TOP flag reuses an instance already on
		// top.
		if (!adding) {
			NotificationHelper.cancelErrorNotification(getApplicationContext());
		} else {
			
			wakeScreenForDownload();
			
			Intent intent = new Intent(getApplicationContext(), ActivityIncomingDownload.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			
			showNotification(43693,NotificationHelper.unknownServerNotification(getApplicationContext()));
			startActivity(intent);
			
		}
		
	}
	
}
