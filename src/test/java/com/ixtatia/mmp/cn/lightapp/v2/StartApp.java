package com.ixtatia.mmp.cn.lightapp.v2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.ixtatia.mmp.cn.lightapp.v2.activity.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android does, with Robolectric as its host: resolves the manifest's
 * MAIN/LAUNCHER activity, starts it, follows each activity it starts and prints which one shows
 * and the URL its web view loads. Kept out of the default test run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity shown = null;
        while (next != null) {
            shown = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            System.out.println("Started " + shown.getClass().getSimpleName());
            next = shadowOf(shown).getNextStartedActivity();
        }
        System.out.println("Showing " + shown.getClass().getSimpleName() + ", web view loads "
                + shadowOf(WebViewActivity.webView).getLastLoadedUrl());
    }
}
