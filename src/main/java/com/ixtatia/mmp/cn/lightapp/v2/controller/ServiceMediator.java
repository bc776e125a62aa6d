package com.ixtatia.mmp.cn.lightapp.v2.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that loads the splash ad; it caches the link, the image URL and the image as Base64
 * JPEG in default shared preferences.
 */
public class ServiceMediator {
	public static final String AD_CONTENT_ENDPOINT
		= "https://content.example/public/mobile.json";
	public static final String AD_LAST_STORE_CONTENT_LINK 
		= "adLastStoreContentLink";
	public static final String AD_LAST_STORE_IMAGE_BITMAP 
		= "adLastStoreImageBitmap";
	/**
	 * Saved data uses this exact key text; changing it loses the cached image URL.
	 */
	public static final String AD_LAST_STORE_IMAGE_URL 
		= "adLstStoreImageUrl";
	
	
	private static ServiceMediator instance = new ServiceMediator();
	static Context context;
	
	/**
	 * Every call replaces the shared static context, and all later preference reads and writes use
	 * the latest one.
	 */
	public static ServiceMediator getInstance(Context ctx) {
		// change context if different
		context = ctx;
		return instance;
	}
	
	/**
	 * Fetch the ad content from the web.
	 * 
	 * @param callback
	 */
	public void fetchAdContent(SplashContentCallback callback) {
		// Offline, the cached image is used without any network request.
		if (AppStatus.getInstance(context).isOnline(context)) {
			new LoadAdJsonfromUrl().execute(callback, AD_CONTENT_ENDPOINT);
		} else {
			loadAdImageFromPreference(callback);
		}
	}
	
	/**
	 * Get the ad last stored link.
	 * @return
	 */
	public String getAdLastStoreLink() {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getString(AD_LAST_STORE_CONTENT_LINK, "");
	}
	
	
	/**
	 * Check if last stored ad bitmap and link are available.
	 * @return true if both are available.
	 */
	@SuppressWarnings("unused")
	private boolean isAdLastStoreItemAvailable() {
		SharedPreferences sharedPreferences =
				PreferenceManager.getDefaultSharedPreferences(context);
		String adImageString = sharedPreferences
				.getString(AD_LAST_STORE_IMAGE_BITMAP, "");
		String adLinkString = sharedPreferences
				.getString(AD_LAST_STORE_CONTENT_LINK, "");
		return (adImageString != null && adImageString.length() > 0)
				&& (adLinkString != null && adLinkString.length() > 0);
	}
	/**
	 * Loads the image from shared preference.
	 * 
	 * @param callback
	 */
	public void loadAdImageFromPreference(SplashContentCallback callback) {
		String previouslyEncodedImage = 
				PreferenceManager.getDefaultSharedPreferences(context)
					.getString(AD_LAST_STORE_IMAGE_BITMAP, "");
		if( previouslyEncodedImage.length() >=0 ){
			
			// Base64.DEFAULT matches storeAdImageBitmap. An empty stored string
			// decodes to zero bytes, decodeByteArray then returns null, and the callback receives
			// null.
			byte[] b = Base64.decode(previouslyEncodedImage, Base64.DEFAULT);
			Bitmap bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
		
			callback.updateWithImage(bitmap);
		}
	}

	private void storeAdImageUrl(String adImageUrl) {
		SharedPreferences sharedPreferences =
				PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor =
				sharedPreferences.edit();
		editor.putString(AD_LAST_STORE_IMAGE_URL, adImageUrl);
		editor.commit();
	}

	private void storeAdContentUrl(String adContentUrl) {
		SharedPreferences sharedPreferences =
				PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor =
				sharedPreferences.edit();
		editor.putString(AD_LAST_STORE_CONTENT_LINK, adContentUrl);
		editor.commit();
	}

	private void storeAdImageBitmap(Bitmap bitmap) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Quality 100 keeps the JPEG as close to the downloaded bitmap as the format allows.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		byte[] byteArray = baos.toByteArray();
		String encodedImage = Base64.encodeToString(byteArray, Base64.DEFAULT);
		SharedPreferences sharedPreferences =
				PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor =
				sharedPreferences.edit();
		editor.putString(AD_LAST_STORE_IMAGE_BITMAP, encodedImage);
		editor.commit();
		
	}
	
	private class LoadAdJsonfromUrl extends AsyncTask<Object, Void, JSONObject>{

		private SplashContentCallback callback;

		@Override
		protected JSONObject doInBackground(Object... params) {
			// The callback is saved in doInBackground and read in onPostExecute; AsyncTask runs
			// these in that order.
			this.callback = (SplashContentCallback)params[0];
			String url = (String) params[1];
			System.out.println(url);
			return loadJson(url);
		}
		
		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);

			try {
				if( result != null ) {
					// The URL of the last downloaded image; loadBitmap stores a new one once it is cached.
					String lastStoreImageUrl = PreferenceManager
							.getDefaultSharedPreferences(context)
							.getString(AD_LAST_STORE_IMAGE_URL, "");
					
					JSONObject advertisement = result.getJSONObject("advertisement");
					
					String adImageUrl = advertisement.getString("image");
					String adContentUrl = advertisement.getString("link");
					
					// store the link
					storeAdContentUrl(adContentUrl);
					// An unchanged image URL reuses the cached bitmap instead of downloading
					// again.
					if (adImageUrl.equals(lastStoreImageUrl)) {
						loadAdImageFromPreference(callback);
					} else {
						new LoadAdImagefromUrl().execute(callback, adImageUrl);
					}
					
				} else {
					// JSON could not be loaded, fall back to the stored image.
					loadAdImageFromPreference(callback);
				}
			} catch (JSONException e) {
				// A payload without advertisement, image or link stores nothing; the stored image is shown.
				Log.e("JSON Parser", "Error parsing data " + e.toString());
				loadAdImageFromPreference(callback);
			}
			
		}
		
		
		/** Loads JSON from Url. 
		 * @param url string to load Json object
		 */
		public JSONObject loadJson(String url) {
			
			JSONObject jsonObj = null;
			try {
				String jsonString = downloadContent(url);
				jsonObj = new JSONObject(jsonString);
				
			} catch (IOException e) {
				Log.e("IO", "IO exception: "+ e.toString());
			} catch (JSONException e) {
				Log.e("JSON Parser", "Error parsing data " + e.toString());
			} 
				
			return jsonObj;
		}
		
		
		// Given a URL, establishes an HttpUrlConnection and retrieves
	    // the web page content as a InputStream, which it returns as
	    // a string.
	    private String downloadContent(String myurl) throws IOException {
	    	InputStream is = null;
	        // Read the retrieved web page content in chunks of
	        // 500 characters.
	        int len = 500;
	            
	        try {
	            URL url = new URL(myurl);
	            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
	            // Timeouts surface as IOException, so loadJson returns null and the cached image
	            // is shown.
	            conn.setReadTimeout(10000 /* milliseconds */);
	            conn.setConnectTimeout(15000 /* milliseconds */);
	            conn.setRequestMethod("GET");
	            conn.setDoInput(true);
	            // Starts the query
	            conn.connect();
	            int response = conn.getResponseCode();
	            Log.d("ServiceMediator", "The response is: " + response);
	            is = conn.getInputStream();

	            // Convert the InputStream into a string
	            return convertInputStreamToString(is, len);
	            
	        // Makes sure that the InputStream is closed after the app is
	        // finished using it.
	        } finally {
	            if (is != null) {
	                is.close();
	            } 
	        }
	    }
	    
	    // Reads an InputStream and converts it to a String.
	    private String convertInputStreamToString(InputStream stream, int len) throws IOException, UnsupportedEncodingException {
	        Reader reader = new InputStreamReader(stream, "UTF-8");
	        char[] buffer = new char[len];
	        StringBuilder content = new StringBuilder();
	        int count;
	        while ((count = reader.read(buffer)) != -1) {
	            content.append(buffer, 0, count);
	        }
	        return content.toString();
	    }

		
	}
	
	
	
	private class LoadAdImagefromUrl extends AsyncTask<Object, Void, Bitmap>{

		private SplashContentCallback callback;

		@Override
		protected Bitmap doInBackground(Object... params) {
			this.callback = (SplashContentCallback)params[0];
			String url = (String) params[1];
			return loadBitmap(url);
					
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			// null also covers data that is not an image, since decodeStream returns null then.
			if(result == null) {
				// Bitmap was not loaded due to IO exception or URL exception
				loadAdImageFromPreference(callback);
			} else {
				callback.updateWithImage(result);
			}
			
		}
		
		
		/** 
		 * Read the stream content of media url and translate to Bitmap object
		 * @param url string to load Bitmap object
		 */
		public Bitmap loadBitmap(String url) {
			
			Bitmap bitmap = null;
			try {
				URL newurl = new URL(url);
				InputStream is = newurl.openConnection().getInputStream();
				bitmap = BitmapFactory.decodeStream(is);
				is.close();
				// decodeStream returns null for data that is not an image
				if (bitmap != null) {
					// Only a decoded bitmap replaces the cached one and its URL; a failed download
					// keeps the previous image.
					storeAdImageBitmap(bitmap);
					storeAdImageUrl(url);
				}
			} catch (MalformedURLException e) {
				Log.d("Service Mediator: ", "MalformedURLException " + e);
			} catch (IOException e) {
				Log.d("Service Mediator: ", "IOException " + e);
			}
			return bitmap;
		}
	}
	
}
