package com.ixtatia.mmp.cn.lightapp.v2.controller;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Singleton that tells whether the device is online.
 */
public class AppStatus {
	private static AppStatus instance = new AppStatus();

	public static AppStatus getInstance(Context ctx) {
		return instance;
	}

	/**
	 * @return true while the device has a connected network
	 */
	@SuppressWarnings("deprecation")
	public boolean isOnline(Context ctx) {
		ConnectivityManager connectivityManager =
				(ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}
}
