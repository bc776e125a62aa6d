/*
 * Base class for the app's Robolectric tests. Before each test it resets the static state that
 * WebViewActivity and AppReceiver keep between tests, makes undecodable image data decode to null,
 * and turns the network off. start builds WebViewActivity through an ActivityController kept in
 * controller for later lifecycle calls. The other helpers reach the static web view and its
 * clients through shadows, mimic navigation and pushes, drain the main looper, search logs and
 * build WebResourceRequests. The web view helpers all read WebViewActivity.webView, so start must
 * run first.
 */
package com.ixtatia.mmp.cn.lightapp.v2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixtatia.mmp.cn.lightapp.v2.activity.WebViewActivity;
import com.ixtatia.mmp.cn.lightapp.v2.controller.AppReceiver;

import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Starts the app's activities under Robolectric and drives the web view's own clients. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected static final String PORTAL = "https://portal.lightapp.example/wps/myportal/mmp/home";
    protected static final String ESTORE = "https://estore.mercedes-benz.example/";

    protected Application app;
    protected ActivityController<WebViewActivity> controller;

    @Before
    public void resetApp() {
        app = RuntimeEnvironment.getApplication();
        // the app keeps its push and start state in statics, which outlive a test
        AppReceiver.CUSTOM_JSON = null;
        AppReceiver.IS_ARRIVED = null;
        WebViewActivity.initialized = false;
        WebViewActivity.isForeground = false;
        // as on a device, data that is not an image decodes to null
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // Tests start offline; those that need the network call setOnline(true).
        setOnline(false);
    }

    protected void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // AppStatus.isOnline reads getActiveNetworkInfo, so null means offline and a CONNECTED
        // Wi-Fi entry means online.
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    protected WebViewActivity start(Intent intent) {
        // setup drives the activity through create, start, resume and visible before the shadow is
        // used.
        controller = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
        shadowOf(webView()).pushEntryToHistory(loaded()); // the first page enters the web view's history
        return controller.get();
    }

    protected WebViewActivity start() {
        return start(new Intent(app, WebViewActivity.class));
    }

    protected static WebView webView() {
        return WebViewActivity.webView;
    }

    protected static WebViewClient client() {
        return shadowOf(webView()).getWebViewClient();
    }

    protected static String loaded() {
        // Returns the last URL given to loadUrl, as recorded by the web view's shadow.
        return shadowOf(webView()).getLastLoadedUrl();
    }

    /** The user follows a link, and the page enters the web view's history and finishes loading. */
    protected static void visit(String url) {
        // Calls the client directly, as on a link tap, so the app's routing runs. The history
        // entry and the page-finished callback then follow in that order.
        client().shouldOverrideUrlLoading(webView(), url);
        shadowOf(webView()).pushEntryToHistory(url);
        client().onPageFinished(webView(), url);
    }

    protected static void idle() {
        // Runs the tasks already queued on the main looper, such as delivered broadcasts and
        // posted UI work.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A push of the push stand-in, as the push service sends it to the app. */
    protected void push(String action, String customContent) {
        // setPackage keeps the broadcast inside the app. The extra carries the push's JSON.
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName())
                .putExtra("customContentString", customContent));
        idle();
    }

    /**
     * Builds the JSON fields a push carries: English and Chinese title, description and button,
     * the URL, and internal as the string "true" or "false".
     */
    protected static String payload(String url, String internal) {
        return "{\"title_en\":\"News\",\"description_en\":\"A new offer\",\"button_en\":\"Open\","
                + "\"title_cn\":\"cn-News\",\"description_cn\":\"cn-offer\",\"button_cn\":\"cn-Open\","
                + "\"url\":\"" + url + "\",\"internal\":\"" + internal + "\"}";
    }

    /**
     * Returns true when any log line under AppReceiver's tag begins with the given text.
     */
    protected static boolean logged(String start) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(AppReceiver.TAG)) {
            if (item.msg.startsWith(start)) {
                return true;
            }
        }
        return false;
    }

    protected static WebResourceRequest request(final String url) {
        return request(url, true);
    }

    /**
     * Builds a GET request without headers or gesture. mainFrame false lets a test mimic a failing
     * sub-resource such as an image.
     */
    protected static WebResourceRequest request(final String url, final boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return mainFrame;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }
}
