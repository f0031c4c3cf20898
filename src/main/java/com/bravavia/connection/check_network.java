/*
 * Reports whether either the Wi-Fi or the mobile network is connected right now, looking each up
 * through ConnectivityManager and treating a missing network type as not connected.
 */
package com.bravavia.connection;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.bravavia.constant.Constant;

public class check_network {

	/**
	 * Static, so every caller shares this last result and each call overwrites it.
	 */
	private static boolean isNetworkAvailable;

	public static boolean isNetworkAvailable(Context ctx) {

		ConnectivityManager connectionManager = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo wifiNetworkInfo = connectionManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		NetworkInfo mobileNetworkInfo = connectionManager
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		if (wifiNetworkInfo == null)

			Constant.print("Network wifi is null");

		else
			Constant.print("Network wifi is not null");

		if (mobileNetworkInfo == null)

			Constant.print("Network mobile is null");

		else
			Constant.print("Network mobile is not null");

		// Each null check comes first because getNetworkInfo returns null on a device that lacks
		// that network type.
		if ((wifiNetworkInfo != null && wifiNetworkInfo.isConnected())
				|| (mobileNetworkInfo != null && mobileNetworkInfo
						.isConnected()))

			isNetworkAvailable = true;

		else
			isNetworkAvailable = false;

		Constant.print("Network return: " + isNetworkAvailable);
		return isNetworkAvailable;
	}
}
