package com.ixtatia.mmp.cn.lightapp.v2;

import android.app.Application;

import java.util.Locale;

/**
 * The application; keeps the device's locale as it stood when the app started.
 */
public class LightApplication extends Application {
	private static LightApplication instance;
	private String systemPreference;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		systemPreference = Locale.getDefault().toString();
	}

	/**
	 * @return the running application
	 */
	public static LightApplication getInstance() {
		return instance;
	}

	/**
	 * @return the device's locale at start-up, such as "en_US" or "zh_CN"
	 */
	public String getSystemPreference() {
		return systemPreference;
	}
}
