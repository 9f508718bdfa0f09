package com.velnovio.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Network utility class.
 * 
 */
public class NetworkUtils {

	/**
	 * Tells whether the device has an active network connection.
	 * 
	 * @param c
	 *            Context.
	 * @return true if the device has an active network connection.
	 */
	public static boolean isNetworkAvailable(final Context c) {
		ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		return ni != null && ni.isConnectedOrConnecting();
	}

	/**
	 * Tells whether or not an address is a local interface address from this device.
	 * 
	 * @param addr
	 *            Address to test.
	 * @return true if the adress if from this device, false otherwise.
	 */
	public static boolean isLocalAddress(final InetAddress addr) {
		try {
			for (Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces(); ifaces
					.hasMoreElements();) {
				NetworkInterface iface = ifaces.nextElement();
				for (Enumeration<InetAddress> iaddrs = iface.getInetAddresses(); iaddrs.hasMoreElements();) {
					InetAddress iaddr = iaddrs.nextElement();
					if (iaddr.equals(addr)) {
						return true;
					}
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		return false;
	}
}
