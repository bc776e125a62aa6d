package com.ixtatia.mmp.cn.lightapp.v2;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Locale;

/**
 * Helper class that provides endpoint configuration.
 */
public class Config {
	public final static String ENDPOINT_TYPE = "ENDPOINT_TYPE";
	public final static String LOCALE = "LOCALE";
	

	/**
	 * Returns the URL string that matches the currently configured url in
	 * preference.
	 * 
	 * @param endpointContext
	 *            context that requests this endpoint URL
	 * @return the configured endpoint URL
	 */
	public static String getConfiguredUrl(Context endpointContext) {
		String defaultUrlRef = endpointContext.getResources().getString(
				R.string.default_endpoint);
		SharedPreferences endpointPrefs = PreferenceManager
				.getDefaultSharedPreferences(endpointContext);

		// The preference holds a string resource name, not a URL; default_endpoint supplies that
		// name when none is stored, and the name must match a string resource in this package to
		// resolve below.
		String endpointId = endpointPrefs.getString(ENDPOINT_TYPE,
				defaultUrlRef);

		// Finding ID of the string based on this value
		int correspondingId = endpointContext.getResources().getIdentifier(
				endpointId, "string", endpointContext.getPackageName());
		String retString = endpointContext.getResources().getString(correspondingId);
		Log.d("CONFIG", "Connecting to:" + retString);
		return retString;
	}
	
	
	/**
	 * Resets the current locale to the one stored in preferences.
	 * 
	 * @param ctx
	 */
	public static void resetCurrentLocale(Context ctx) {
		SharedPreferences localePrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		String locale = localePrefs.getString(LOCALE, "en");
		// modify current locale
		Configuration config = new Configuration();
		// Only a language code is stored (setLocale saves getLanguage()), so a country part is not
		// restored, e.g. zh_CN comes back as "zh".
		config.setLocale(new  Locale(locale));
		ctx.getResources().updateConfiguration(config, null);
		Log.d("Config", "Configuration resetted, Locale now is:" + locale);

	}
	
	
	/**
	 * Saves just the language code under LOCALE, the key resetCurrentLocale reads; commit() writes
	 * synchronously.
	 */
	public static void setLocale(Context ctx, Locale locale){
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = sharedPref.edit(); 	
		editor.putString(LOCALE, locale.getLanguage());	
		editor.commit();
	}

}
