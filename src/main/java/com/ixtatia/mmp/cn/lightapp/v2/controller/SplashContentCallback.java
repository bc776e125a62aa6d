package com.ixtatia.mmp.cn.lightapp.v2.controller;

import android.graphics.Bitmap;

/**
 * Callback designed to process the loaded splash bitmap.
 */
public interface SplashContentCallback {

	/**
	 * bitmap may be null when the cached image is missing or undecodable.
	 */
	public void updateWithImage(Bitmap bitmap);
}
