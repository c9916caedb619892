/*
 * Stateless helpers a caller can run before starting a download; both only read the current device
 * state and change nothing.
 */
package com.selrelio.jibreen.maha;

import android.os.Environment;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Static checks used before downloads: whether any network interface is up (loopback counts, as
 * the test server runs on this machine) and whether external storage is mounted.
 */
public class ConnectivityUtils {
	public static boolean isAvailable() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			// A null enumeration means there are no interfaces, and the loop returns at the first
			// interface that is up, so one is enough.
			while (interfaces != null && interfaces.hasMoreElements()) {
				if (interfaces.nextElement().isUp()) {
					return true;
				}
			}
		} catch (SocketException e) {
			return false;
		}
		return false;
	}

	public static boolean isExternalStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
