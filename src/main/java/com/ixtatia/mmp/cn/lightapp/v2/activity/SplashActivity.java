/*
 * Forwards every launch straight to WebViewActivity and then finishes, so this activity shows no
 * layout and leaves nothing on the back stack.
 */
package com.ixtatia.mmp.cn.lightapp.v2.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Launcher activity: opens the WebViewActivity and finishes.
 */
public class SplashActivity extends Activity {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, WebViewActivity.class));
        finish();
    }
}
