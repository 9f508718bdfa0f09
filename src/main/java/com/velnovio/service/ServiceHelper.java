package com.velnovio.service;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;


import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

/**
 * The app's side of ServiceVelnoVio: commands the service through startService intents and
 * forwards the Bundles the service sends to its observers (the screens), on the main thread.
 * Keeps the last state the service reported, STOPPED until it reports one.
 */
public class ServiceHelper extends Observable {
	
	private static ServiceHelper instance = null;
	
	private final Context context;
	private final Handler handler;
	
	/** One binding per registered screen */
	private final HashMap<Activity, ServiceConnection> connections = new HashMap<Activity, ServiceConnection>();
	
	private volatile ServiceState state = ServiceState.STOPPED;
	
	private ServiceHelper(Context context) {
		this.context = context;
		this.handler = new Handler(Looper.getMainLooper());
	}
	
	public static synchronized ServiceHelper getInstance(Context context) {
		
		if (instance == null) {
			instance = new ServiceHelper(context.getApplicationContext());
		}
		
		return instance;
		
	}
	
	/**
	 * @return true if the server is not stopped, as far as the service has reported
	 */
	public static boolean isServiceRunning(Context context) {
		return getInstance(context).getState() != ServiceState.STOPPED;
	}
	
	public ServiceState getState() {
		return state;
	}
	
	public void startService() {
		sendCommand(ServiceCommand.START);
	}
	
	public void stopService() {
		sendCommand(ServiceCommand.STOP);
	}
	
	/**
	 * Sends the shared data to the client with this uid
	 */
	public void startTransfer(String uid) {
		
		Intent intent = createCommandIntent(ServiceCommand.SEND_DATA_TO_CLIENT);
		intent.putExtra("INTENT_SERVICE_COMMAND_DATA_1", uid);
		context.startService(intent);
		
	}
	
	/**
	 * Starts a new search for clients
	 */
	public void startDiscovery() {
		sendCommand(ServiceCommand.GET_CLIENTS);
	}
	
	/**
	 * Called after the device name changed
	 */
	public void refresh() {
		sendCommand(ServiceCommand.RESTART_THREAD);
	}
	
	/**
	 * Called after the broadcast setting changed
	 */
	public void updateBroadcast() {
		sendCommand(ServiceCommand.RESTART_THREAD);
	}
	
	/**
	 * Called when a screen starts: it observes the service and binds to it; the listener, if
	 * any, is told once the service is connected.
	 */
	public void register(Activity activity, StartupListener listener) {
		
		if (activity instanceof Observer) {
			addObserver((Observer) activity);
		}
		
		ServiceConnection connection = new HelperConnection(this, listener);
		connections.put(activity, connection);
		
		activity.bindService(new Intent(activity, ServiceVelnoVio.class), connection, Context.BIND_AUTO_CREATE);
		
	}
	
	/**
	 * Called when a screen stops: undoes register.
	 */
	public void unregister(Activity activity, boolean leaving) {
		
		if (activity instanceof Observer) {
			deleteObserver((Observer) activity);
		}
		
		ServiceConnection connection = connections.remove(activity);
		
		if (connection != null) {
			
			activity.unbindService(connection);
			
		}
		
	}
	
	/**
	 * Called by the service, from any thread; observers get the bundle on the main thread.
	 */
	void send(Bundle bundle) {
		
		if (bundle.getInt("INTENT_SERVICE_COMMAND_DATA_TYPE", -1) == 0) {
			state = ServiceState.values()[bundle.getInt("INTENT_SERVICE_COMMAND_DATA_1", 0)];
		}
		
		handler.post(new NotifyTask(this, bundle));
		
	}
	
	final void notifyBundle(Bundle bundle) {
		
		setChanged();
		notifyObservers(bundle);
		
	}
	
	final void onConnected(ServiceVelnoVio boundService) {
		
		state = boundService.getState();
		
	}
	
	private void sendCommand(ServiceCommand command) {
		context.startService(createCommandIntent(command));
	}
	
	private Intent createCommandIntent(ServiceCommand command) {
		
		Intent intent = new Intent(context, ServiceVelnoVio.class);
		intent.putExtra("intent_service_command_id", command.ordinal());
		
		return intent;
		
	}
	
	private static class NotifyTask implements Runnable {
		
		private final ServiceHelper helper;
		private final Bundle bundle;
		
		NotifyTask(ServiceHelper helper, Bundle bundle) {
			this.helper = helper;
			this.bundle = bundle;
		}
		
		@Override
		public void run() {
			helper.notifyBundle(bundle);
		}
		
	}
	
	private static class HelperConnection implements ServiceConnection {
		
		private final ServiceHelper helper;
		private final StartupListener listener;
		
		HelperConnection(ServiceHelper helper, StartupListener listener) {
			this.helper = helper;
			this.listener = listener;
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			
			if (binder instanceof ServiceBinder) {
				helper.onConnected(((ServiceBinder) binder).getService());
			}
			
			if (listener != null) {
				listener.onStartupReady();
			}
			
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
		
	}
	
}
