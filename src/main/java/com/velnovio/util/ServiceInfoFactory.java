package com.velnovio.util;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Creates Service objects used for mDNS service discovery.
 * 
 */
public class ServiceInfoFactory {

	private static final String TAG = ServiceInfoFactory.class.getSimpleName();

	/**
	 * Private constructor.
	 */
	private ServiceInfoFactory() {

	}

	/**
	 * Creates a new ServiceInfo instance.
	 * 
	 * @param c
	 *            Context.
	 * @param port
	 *            Port used by the sending TCP server.
	 * @return a new ServiceInfo instance.
	 */
	public static javax.jmdns.ServiceInfo createServiceInfo(final Context c, final int port) {
		String id = Installation.getInstallationId(c);
		javax.jmdns.ServiceInfo service = javax.jmdns.ServiceInfo.create("_fdnd._tcp.local.", AppPreferences.getInstance(c).getDeviceName(), port, "");
		Map<String, String> values = new HashMap<String, String>();
		values.put("type", "A");
		values.put("uid", id);
		values.put("version", "2");
		service.setText(values);
		return service;
	}

	/**
	 * Build the service name.
	 * 
	 * @param c
	 *            Context
	 * @return The service name for this device.
	 */
	public static String buildServiceName(final Context c) {
		return
		// %name is replaced with the device's name
		("velnovio %name;A;" + Installation.getInstallationId(c) + ";2")
				.replace("%name", AppPreferences.getInstance(c).getDeviceName());
	}
}
