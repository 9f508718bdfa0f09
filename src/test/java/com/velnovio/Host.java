package com.velnovio;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.BillingServiceStandIn;
import com.velnovio.service.ServiceState;
import com.velnovio.service.ServiceVelnoVio;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/**
 * The host's part under Robolectric, which Android itself does on a device: the billing bind is
 * answered by the billing stand-in, and ServiceVelnoVio runs as a service does: created once,
 * bound by the screens, each started intent delivered to onStartCommand, destroyed once it
 * stopped itself and nothing is bound.
 */
public class Host {

	public static ServiceController<ServiceVelnoVio> service;
	private static int startId;

	public static BillingServiceStandIn billing(BillingServiceStandIn billing) {
		Shadows.shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND"),
				new ComponentName("com.android.vending", "InAppBillingService"), billing);
		return billing;
	}

	/**
	 * A fresh app, as after a new start of its process (the app's singletons keep the context
	 * they were made with): billing wired (unpaid), the service created so that screens bind to it.
	 */
	public static ServiceVelnoVio boot() throws Exception {
		for (String name : new String[] { "util.AppPreferences", "util.Installation", "service.ServiceHelper",
				"download.ServerListManager", "download.ItemManager", "download.DownloadHistory", "download.ClientManager",
				"transfer.NetworkManager" }) {
			for (java.lang.reflect.Field field : Class.forName("com.velnovio." + name).getDeclaredFields()) {
				if (java.lang.reflect.Modifier.isStatic(field.getModifiers()) && !field.getType().isPrimitive()
						&& !java.lang.reflect.Modifier.isFinal(field.getModifiers())) {
					field.setAccessible(true);
					field.set(null, null);
				}
			}
		}
		billing(new BillingServiceStandIn());
		return create();
	}

	private static ServiceVelnoVio create() {
		startId = 0;
		service = Robolectric.buildService(ServiceVelnoVio.class).create();
		Shadows.shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(app(), ServiceVelnoVio.class),
				new ComponentName(app(), ServiceVelnoVio.class), service.get().onBind(null));
		return service.get();
	}

	/** Delivers the intents started so far, then runs what they posted to the main thread. */
	public static void pump() {
		ShadowApplication shadow = Shadows.shadowOf(app());
		Intent intent;
		while ((intent = shadow.getNextStartedService()) != null) {
			if (service == null) {
				create();
			}
			service.withIntent(intent).startCommand(0, ++startId);
			if (Shadows.shadowOf(service.get()).isStoppedBySelf() && service.get().getState() == ServiceState.STOPPED
					&& shadow.getBoundServiceConnections().isEmpty()) {
				service.destroy();
				service = null;
			}
		}
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	/** Stops what a test left running, as the system does when the process ends. */
	public static void shutdown() {
		if (service != null) {
			service.destroy();
			service = null;
		}
	}

	/** The port that the running server's TCP server listens on, once it has bound. */
	public static int tcpPort() throws Exception {
		java.lang.reflect.Field field = com.velnovio.transfer.NetworkManager.class.getDeclaredField("networkHandler");
		field.setAccessible(true);
		for (int i = 0; i < 100; i++) {
			Object server = field.get(com.velnovio.transfer.NetworkManager.getInstance(service.get()));
			int port = ((com.velnovio.discovery.TcpServer) server).getPort();
			if (port > 0) {
				return port;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("the TCP server never bound");
	}

	/**
	 * The device's Wi-Fi: its state (WifiManager.WIFI_STATE_*) and the network it is connected to,
	 * e.g. "\"home\"" (null: none; Robolectric's default, which the app reads as not connected).
	 */
	public static void wifi(int state, String ssid) {
		android.net.wifi.WifiManager manager = (android.net.wifi.WifiManager) app().getSystemService(android.content.Context.WIFI_SERVICE);
		Shadows.shadowOf(manager).setWifiState(state);
		android.net.wifi.WifiInfo info = org.robolectric.shadows.ShadowWifiInfo.newInstance();
		if (ssid != null) {
			Shadows.shadowOf(info).setSSID(ssid);
			Shadows.shadowOf(info).setSupplicantState(android.net.wifi.SupplicantState.COMPLETED);
		}
		Shadows.shadowOf(manager).setConnectionInfo(info);
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}
}
