/*
 * Turns push-service callbacks into stored notification data and app navigation. The bind, unbind
 * and tag callbacks only log their results. Message, arrival and click callbacks with non-empty
 * custom content pass it to handleJSONCallback, which parses it into the public static fields, so
 * the last payload outlives the receiver call. Arrival and click callbacks may then start an
 * activity. Each parsed payload overwrites these fields, and a payload that fails partway keeps
 * whatever fields it had already set.
 */
package com.ixtatia.mmp.cn.lightapp.v2.controller;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.android.pushservice.PushMessageReceiver;
import com.ixtatia.mmp.cn.lightapp.v2.Config;
import com.ixtatia.mmp.cn.lightapp.v2.LightApplication;
import com.ixtatia.mmp.cn.lightapp.v2.activity.SplashActivity;
import com.ixtatia.mmp.cn.lightapp.v2.activity.WebViewActivity;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives Baidu push callbacks and keeps the last notification content.
 */
public class AppReceiver extends PushMessageReceiver {
	/** TAG to Log */
	public static final String TAG = AppReceiver.class.getSimpleName();

	/**
	 * Request id of the most recent bind callback, whatever its error code.
	 */
	private static String REQUEST_ID;
	/**
	 * True when the last fully parsed payload came from onNotificationArrived, false when it came
	 * from onMessage or onNotificationClicked, and null before any payload has been fully parsed.
	 */
	public static Boolean IS_ARRIVED;
	public static JSONObject CUSTOM_JSON;

	/**
	 * Title, description and button text are taken from the keys for the stored language, while
	 * URL and INTERNAL come from keys shared by both languages.
	 */
	public static String TITLE;
	public static String DESCRIPTION;
	public static String BUTTON;
	public static String URL;
	public static String INTERNAL;

	/**
	 * Call back method called by Baidu after binding the push service.
	 */
	@Override
	public void onBind(Context context, int errorCode, String appid,
			String userId, String channelId, String requestId) {
		String responseString = "onBind errorCode=" + errorCode + " appid="
				+ appid + " userId=" + userId + " channelId=" + channelId
				+ " requestId=" + requestId;
		AppReceiver.REQUEST_ID = requestId;
		Log.d(TAG, responseString);

		// Error code zero means the bind succeeded; any other code is only logged in the line
		// above.
		if (errorCode == 0) {
			Log.d(TAG, "Bind successfully");
		}
	}

	@Override
	public void onMessage(Context context, String message, String customContentString) {
		String responseString = "onMessage=\"" + message + "\" customContentString="
				+ customContentString;
		Log.d(TAG, responseString);

		// Null or empty custom content leaves every static field unchanged.
		if (!TextUtils.isEmpty(customContentString)) {
			handleJSONCallback(context.getApplicationContext(), customContentString, false);
		}
	}

	@Override
	public void onNotificationArrived(Context context, String title, String description,
			String customContentString) {
		String responseString = "onNotificationArrived title=\"" + title
				+ "\" description=\"" + description + "\" customContent=" + customContentString;
		Log.d(TAG, responseString);

		if (!TextUtils.isEmpty(customContentString)) {

			// used to pass Arguments from this Receiver object:
			handleJSONCallback(context.getApplicationContext(), customContentString, true);

			// For Android OS that run in the foreground
			if (WebViewActivity.isForeground) {
				
				// The activity is brought forward only when WebViewActivity reports itself in the
				// foreground; otherwise the arrived payload is just stored for later.
				Intent intent = new Intent();
				intent.setClass(context.getApplicationContext(),
						WebViewActivity.class);
				// The activity is started from the application context rather than an activity, so
				// FLAG_ACTIVITY_NEW_TASK is required.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.getApplicationContext().startActivity(intent);
			}
		}

	}

	// called when the user clicks the notification
	@Override
	public void onNotificationClicked(Context context, String title, String description,
			String customContentString) {
		String responseString = "onNotificationClicked title=\"" + title
				+ "\" description=\"" + description + "\" customContent=" + customContentString;
		Log.d(TAG, responseString);

		if (!TextUtils.isEmpty(customContentString)) {
			// for Android OS run in the background
			handleJSONCallback(context.getApplicationContext(), customContentString, false);

			// case for android os that run in background
			// the app is still loading
			if(!WebViewActivity.initialized){
				// When WebViewActivity has not been initialized yet, the click goes through
				// SplashActivity instead of straight to the web view.
				Intent intent = new Intent();
				intent.setClass(context.getApplicationContext(),
						SplashActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.getApplicationContext().startActivity(intent);
			} else {
				// the app is initialized
				Intent intent = new Intent();
				intent.setClass(context.getApplicationContext(),
						WebViewActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.getApplicationContext().startActivity(intent);
			}
		}
	}

	@Override
	public void onSetTags(Context context, int errorCode,
			List<String> successTags, List<String> failTags, String requestId) {
		String responseString = "onSetTags errorCode=" + errorCode
				+ " successTags=" + successTags + " failTags=" + failTags
				+ " requestId" + requestId;
		Log.d(TAG, responseString);
	}

	@Override
	public void onDelTags(Context context, int errorCode,
			List<String> successTags, List<String> failTags, String requestId) {
		String responseString = "onDelTags errorCode=" + errorCode
				+ " successTags" + successTags + " failTags=" + failTags
				+ " requestId=" + requestId;
		Log.d(TAG, responseString);
	}

	@Override
	public void onListTags(Context context, int errorCode, List<String> tags,
			String requestId) {
		String responseString = "onListTags errorCode=" + errorCode + " tags="
				+ tags;
		Log.d(TAG, responseString);
	}

	@Override
	public void onUnbind(Context context, int errorCode, String requestId) {
		String responseString = "onUnbind errorCode=" + errorCode
				+ " requestId=" + requestId;
		Log.d(TAG, responseString);
		if (errorCode == 0) {
			Log.d(TAG, "Unbind successfully");
		}
	}

	private void handleJSONCallback(Context context, String customContentString,
			boolean isArriveMessage) {

		try {
			// CUSTOM_JSON is replaced before any key is read, so it holds the new payload even
			// when a later key is missing.
			CUSTOM_JSON = new JSONObject(customContentString);
			// read locale

			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(context
							.getApplicationContext());
			// Without a stored value the application's system preference decides the language.
			String lanPref = settings.getString(Config.LOCALE, LightApplication
					.getInstance().getSystemPreference());

			// The check is a substring test, so a stored "en" or "en_US" selects the _en keys,
			// while "zh", or any value without "en" in it, selects the _cn keys.
			if (lanPref.contains("en")) {
				TITLE = CUSTOM_JSON.getString("title_en");
				DESCRIPTION = CUSTOM_JSON.getString("description_en");
				BUTTON = CUSTOM_JSON.getString("button_en");
			} else {
				TITLE = CUSTOM_JSON.getString("title_cn");
				DESCRIPTION = CUSTOM_JSON.getString("description_cn");
				BUTTON = CUSTOM_JSON.getString("button_cn");
			}

			URL = CUSTOM_JSON.getString("url");
			INTERNAL = CUSTOM_JSON.getString("internal");
			// IS_ARRIVED is set only after all six reads succeed, so a payload that fails leaves
			// it unchanged.
			IS_ARRIVED = isArriveMessage;

		} catch (JSONException e) {
			// Malformed JSON or a missing key is only logged, and the fields already assigned from
			// this payload stay assigned.
			Log.d(TAG, "JSONException " + e);
		}
	}
}
