/*
 * Hosts a full-screen WebView that opens a configured portal URL behind an advertisement splash
 * and shows a top bar with back, refresh and home buttons. The nested WebViewActivityClient
 * decides for each navigation whether another app handles the URL through an intent or the WebView
 * loads it. It also tracks the flags isLoadingFinished, isRedirecting and isRefreshing, which
 * decide when a page is pushed onto backHistory and when the toolbar refreshes. A LoadProgress
 * thread animates the progress bar by posting to the UI thread, and load errors or connectivity
 * loss swap in a static error page. GeoWebChromeClient grants geolocation and opens a
 * camera-or-picker chooser, whose result returns through onActivityResult to the stored file
 * callbacks.
 */
package com.ixtatia.mmp.cn.lightapp.v2.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ClientCertRequest;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.baidu.android.pushservice.PushManager;
import com.ixtatia.mmp.cn.lightapp.v2.Config;
import com.ixtatia.mmp.cn.lightapp.v2.R;
import com.ixtatia.mmp.cn.lightapp.v2.controller.AppReceiver;
import com.ixtatia.mmp.cn.lightapp.v2.controller.AppStatus;
import com.ixtatia.mmp.cn.lightapp.v2.controller.ServiceMediator;
import com.ixtatia.mmp.cn.lightapp.v2.controller.SplashContentCallback;
import com.ixtatia.mmp.cn.lightapp.v2.custom.CustomPage;
import com.ixtatia.mmp.cn.lightapp.v2.dialog.PushDialog;
import com.ixtatia.mmp.cn.lightapp.v2.view.CircleProgressButton;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Main WebView Activity class
 * 
 */
public class WebViewActivity extends Activity {

    /**
     * Static so that LoadProgress and the nested clients can reach it; each onCreate replaces it
     * with the WebView from the new layout.
     */
    public static WebView webView;

    /**
     * Request code passed with both permission requests made by the WebView client.
     */
    private static final int PERMISSION_REQUEST_CODE = 200;

    /**
     * Keys of the map that getUrlMap fills and buildUrl reads back.
     */
    private static final String URL_PROTOCOL = "protocol";
    private static final String URL_DOMAIN = "domain";
    private static final String URL_PORT = "port";
    private static final String URL_URI = "uri";

    /**
     * Used with find() and wrapped in .*, so any URL containing the two literal words in that
     * order matches. It drives the app bar, the special back-navigation rules, the GPS check and
     * in-place loading.
     */
    private final Pattern ESTORE_PATTERN = Pattern.compile(".*estore.*mercedes.*");
    /**
     * This and the next two patterns are only consulted at the end of shouldOverrideUrlLoading,
     * where a match lets the WebView load the URL itself.
     */
    private final Pattern TPAY_PATTERN = Pattern.compile(".*tpay\\.beatyyan\\.cn.*");
    private final Pattern WECHAT_PATTERN = Pattern.compile(".*wechat.*");
    private final Pattern ALIPAY_PATTERN = Pattern.compile(".*alipay.*");

    /**
     * Path fragments tested with String.contains against the current or previous URL in goBack and
     * hideAppBarVisibility.
     */
    private static final String MBE_URL_PATTERN_PAYMENT_PAGE = "/pay-result";
    private static final String MBE_URL_PATTERN_PAYMENT_CONFIRM_PAGE = "/pay-confirm";
    private static final String MBE_URL_PATTERN_DEALERS_PAGE = "/sc-dealers";
    private static final String MBE_URL_PATTERN_CITIES_PAGE = "/cities";
    private static final String MBE_URL_PATTERN_BOOKING_PAGE = "/sc-booking";
    private static final String MBE_URL_PATTERN_PAYMENT_ERROR_PAGE = "/pay-result-for-service-contract";
    private static final String MBE_URL_PATTERN_HISTORY_DETAILS_PAGE = "/sc-order-detail";
    /**
     * Includes a query string, so contains only matches that exact query, and buildUrl appends the
     * whole value after the host and port.
     */
    private static final String MBE_URL_PATTERN_HISTORY_PAGE = "/my-account/sc-orders?hide=true";
    private static final String MBE_URL_PATTERN_CIAM_PAGE = "/ciamanswer";

    /**
     * History entry that getGoBackIndex searches for when leaving the CIAM or order-history pages.
     */
    private static final String FRIENDLY_URL_PATTERN_SERVICE_CONTRACT = "/wps/myportal/mmp/home/assistme/assistmecontent/servicecontract";
    /**
     * checkOrientation locks portrait for any URL containing this fragment.
     */
    private static final String MYGUIDE = "inspiremecontent/myguide";

    /**
     * Base URL of the static error page; onPageStarted tests STATIC_PAGE_URL.contains(url), so the
     * check passes when the URL is a substring of this base.
     */
    private static final String STATIC_PAGE_URL = "file:///android_asset/";
    private static final String ABOUT_BLANK = "about:blank";
    /**
     * The leading space separates it from the default user agent it is appended to.
     */
    private static final String CUSTOM_USER_AGENT_STRING = " mmp-lightapp-user-agent";
    /**
     * onPageStarted clears isRedirecting for any URL containing this text.
     */
    private static final String WELCOME_URL = "WELCOME";

    /**
     * Filled from resources in onCreate and used by the WebView client to open the PKCS12
     * keystore.
     */
    private static String intPassword = "";
    /**
     * Connectivity-change action; it is both the receiver's IntentFilter and the action onReceive
     * compares.
     */
    private static final String ACTION = "android.net.conn.CONNECTIVITY_CHANGE";
    /**
     * Request code of the chooser started in onShowFileChooser; onActivityResult only delivers
     * results for this code.
     */
    private static final int CAMERA_OUTPUT = 1;
    private static final String DEPRECATED = "deprecation";

    /**
     * Set to true in onCreate and not cleared anywhere in this class.
     */
    public static boolean initialized = false;
    /**
     * Starts as the configured URL; the JavaScript bridge replaces it with a portal link the page
     * reports, and goPortalHome loads it when the current page is outside the portal.
     */
    private static String storedUrl = "";
    /**
     * Host of the configured URL; when it is null, isPortalLink rejects every link.
     */
    private static String portalHost = null;
    /**
     * Toggled by onResume and onPause.
     */
    public static boolean isForeground = false;

    private LinearLayout appBar;
    private ImageView meLogoImage;
    private ImageButton goBackButton;
    private ImageButton goRefreshButton;
    private ImageButton homeButton;
    private ProgressBar progressBar;
    /**
     * Static; each onCreate starts a new thread and onDestroy interrupts the current one.
     */
    private static LoadProgress progressThread;
    private RelativeLayout webLayout;
    private RelativeLayout adSplashLayout;
    private CircleProgressButton adSkipButton;
    private ImageView adContentImage;
    /**
     * Used as a stack through push and peek. shouldOverrideUrlLoading and goPortalHome push onto
     * it and nothing pops, so only its emptiness and its top entry matter, to refreshToolbar and
     * goRefresh.
     */
    private LinkedList<String> backHistory = new LinkedList<String>();
    private boolean isGoingBack;
    /**
     * Set when a new URL is intercepted before the previous load finished. It is cleared by
     * onPageFinished's last branch or by a URL containing WELCOME_URL.
     */
    private boolean isRedirecting;
    private boolean isStopLoading;
    private boolean isRefreshing;
    private CustomPage customPage;
    /**
     * Elapsed-realtime milliseconds at which the splash image appeared; onEverySecond measures its
     * countdown from here.
     */
    private long lastActionTime = 0;
    /**
     * True at start so the first intercepted navigation can be recorded. It becomes false when a
     * load starts or is intercepted, and true again when onPageFinished sees no redirect.
     */
    private boolean isLoadingFinished = true;
    /**
     * Once a pending push dialog has been shown, this stops onPageFinished from showing it again.
     */
    private boolean isDisplayPushDialog = true;

    /**
     * "file:" URI of the photo file the camera writes to. onShowFileChooser sets it,
     * onActivityResult reads it and then clears it.
     */
    private String cameraPhotoPath;

    /**
     * Single-URI callback used below Lollipop.
     */
    private ValueCallback<Uri> uploadMessage;
    /**
     * Multi-URI callback from onShowFileChooser, used from Lollipop on.
     */
    private ValueCallback<Uri[]> fileChooserCallback;
    /**
     * Last results delivered, replayed when a later chooser is cancelled; cleanUpCameraStorage
     * resets it.
     */
    private Uri[] prevResults = null;

    /**
     * Called when the screen rotation needs to be handled.
     * 
     * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Config.resetCurrentLocale(getBaseContext());
    }

    /**
     * Called when the camera needs to upload images
     * 
     * @see android.app.Activity#onActivityResult(int, int, Intent)
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // Lollipop and later answer fileChooserCallback with an array, older versions answer
        // uploadMessage with one Uri. Both paths end by clearing all three fields, so the next
        // chooser starts without stale state.
        super.onActivityResult(requestCode, resultCode, intent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Uri[] results = null;

            if (resultCode == Activity.RESULT_OK) {
                if (requestCode == CAMERA_OUTPUT) {
                    // Returning here also skips the clearing at the end of the method.
                    if (null == fileChooserCallback) {
                        return;
                    }

                    // Stays 0 whenever an intent came back, because the polling below only runs
                    // for a null intent.
                    long fileSize = 0;

                    // wait up to 10 seconds for the camera to write the photo
                    try {
                        // A camera app writing to EXTRA_OUTPUT can return no intent. The file is
                        // then polled every 500 ms while it is still empty: time goes 0, 0.5 …
                        // 10.5, so at most 21 sleeps (about 10.5 s), all on the UI thread.
                        if (cameraPhotoPath != null && intent == null) {
                            Uri uri = Uri.parse(cameraPhotoPath);
                            File f = new File(uri.getPath());
                            fileSize = f.length();

                            double time = 0;

                            while (fileSize <= 0 && time <= 10) {
                                Thread.sleep(500);
                                time += 0.5;
                                fileSize = f.length();
                            }
                        }
                    } catch (Exception e) {
                        Log.e("Error!", "Error while opening image file" + e.getLocalizedMessage());
                    }

                    // A picker result arrives as an intent whose data string is set, and fileSize
                    // is still 0, so its URI wins. When there is no intent, the camera path is
                    // used instead. With neither, results stays null.
                    if (intent != null && intent.getDataString() != null && fileSize == 0) {
                        results = new Uri[] {Uri.parse(intent.getDataString()) };
                    } else if (cameraPhotoPath != null) {
                        results = new Uri[] {Uri.parse(cameraPhotoPath) };
                    }

                    // Kept so that a later cancelled chooser can deliver the same files again.
                    prevResults = results;
                    fileChooserCallback.onReceiveValue(results);
                }
            } else if (fileChooserCallback != null) {
                // The WebView's callback is answered even on cancel, with the previous results if
                // any, so the page receives a reply for every chooser it opened.
                if (prevResults == null) {
                    fileChooserCallback.onReceiveValue(null);
                } else {
                    fileChooserCallback.onReceiveValue(prevResults);
                }
            }
        } else {
            if (resultCode == Activity.RESULT_OK) {
                if (requestCode == CAMERA_OUTPUT) {
                    if (null == uploadMessage) {
                        return;
                    }

                    // Below Lollipop only the intent's data is delivered; there is no camera-file
                    // fallback.
                    Uri result = intent == null || resultCode != Activity.RESULT_OK ? null : intent.getData();

                    uploadMessage.onReceiveValue(result);
                }
            } else if (uploadMessage != null) {
                uploadMessage.onReceiveValue(null);
            }
        }

        fileChooserCallback = null;
        uploadMessage = null;
        cameraPhotoPath = null;
    }

    /** Called when the activity is first created. */
    @Override
    @SuppressWarnings(DEPRECATED)
    @SuppressLint({"SetJavaScriptEnabled", "unchecked", "RtlHardcoded" })
    public void onCreate(final Bundle savedInstanceState) {
        // Setup order: window flags and layout, receiver and push start, then inside the try the
        // views are found, the WebView is configured, listeners are wired, the ad is fetched, the
        // URL is loaded and the launch intent is handled. Any Throwable in the try ends setup with
        // an alert showing its message.
        super.onCreate(savedInstanceState);
        // do this to handle landscape view on start-up
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        // Stored statically so the WebView client can read it when a client certificate is
        // requested.
        WebViewActivity.intPassword = getResources().getString(R.string.certificate_password);

        customPage = new CustomPage(getApplicationContext());
        // Android requires requestWindowFeature before setContentView; calling it afterwards
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_webview);

        initialized = true;

        IntentFilter intentFilter = new IntentFilter(ACTION);
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(broadcastReceiver, intentFilter);

        // start app with notifications
        PushManager.startWork(getApplicationContext(), 0,
                getResources().getString(R.string.api_key));

        try {
            appBar = findViewById(R.id.topbar);

            webLayout = findViewById(R.id.web_layout);
            webView = findViewById(R.id.webview);
            // The LoadProgress constructor starts the thread at once, and the thread posts to
            // webView, so webView has to be assigned on the line before.
            progressThread = new LoadProgress();

            adSplashLayout = findViewById(R.id.ad_splash_layout);
            adSkipButton = findViewById(R.id.ad_skip_button);
            adContentImage = findViewById(R.id.ad_content_image);

            meLogoImage = findViewById(R.id.iclogo);

            progressBar = findViewById(R.id.webview_progress);

            // Javascript enable
            webView.getSettings().setJavaScriptEnabled(true);
            // Receives the portal home link from the loaded page
            class WebViewOverrideJavascript {
                @JavascriptInterface
                @SuppressWarnings(DEPRECATED)
                public void processContent(final String aContent) {
                    // Only http or https links on portalHost replace storedUrl; any other value
                    // leaves it unchanged.
                    if (isPortalLink(aContent)) {
                        storedUrl = aContent;
                    }
                }
            }
            webView.addJavascriptInterface(new WebViewOverrideJavascript(), "INTERFACE");

            webView.getSettings().setGeolocationEnabled(true);
            // Storage location for geolocation data; GeoWebChromeClient grants the permission
            // prompts themselves.
            webView.getSettings().setGeolocationDatabasePath(getApplicationContext().getFilesDir().getPath());
            webView.setWebChromeClient(new GeoWebChromeClient());

            // getting default user agent
            String userAgent = webView.getSettings().getUserAgentString();
            // appending Mercedes Me user Agent
            userAgent = userAgent + CUSTOM_USER_AGENT_STRING;
            webView.getSettings().setUserAgentString(userAgent);

            // enable local storage for HTML5 on webview.
            webView.getSettings().setDomStorageEnabled(true);
            // Black until onPageFinished switches to white once the page has an original URL.
            webView.setBackgroundColor(Color.BLACK);

            allowCrossSiteScripting(webView);

            allowThirdPartyCookie(webView);

            // Initial URL returned from the configration.
            String mainUrl = Config.getConfiguredUrl(this);
            storedUrl = mainUrl;
            // With no configured URL, portalHost stays null and the bridge never updates
            // storedUrl.
            portalHost = mainUrl != null ? Uri.parse(mainUrl).getHost() : null;

            // creating the WebViewActivityClient
            webView.setWebViewClient(new WebViewActivityClient(storedUrl));

            Log.d("WEBVIEW", "Connecting to:" + mainUrl);
            isGoingBack = false;
            isRefreshing = false;

            // go back feature
            goBackButton = findViewById(R.id.back_button);
            goBackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    goBack();
                }
            });

            // refresh feature
            goRefreshButton = findViewById(R.id.refresh_button);
            goRefreshButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    goRefresh();
                }
            });

            // home feature
            homeButton = findViewById(R.id.home_button);
            homeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    goPortalHome();
                }
            });

            // The touch listener returns false, so the click listeners set above still fire.
            navigationButtonEffect(goBackButton);
            navigationButtonEffect(goRefreshButton);
            navigationButtonEffect(homeButton);

            // advertisement splash: skip closes it, a tap opens the advert link
            adSkipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    closeAdSplash();
                }
            });
            adContentImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Tapping the advert loads ServiceMediator's last store link and then closes
                    // the splash.
                    webView.loadUrl(ServiceMediator.getInstance(WebViewActivity.this).getAdLastStoreLink());
                    closeAdSplash();
                }
            });
            ServiceMediator.getInstance(this).fetchAdContent(new SplashContentCallback() {
                @Override
                public void updateWithImage(final Bitmap bitmap) {
                    // A null bitmap closes the splash at once; otherwise the countdown starts from
                    // now, ticked by onEverySecond.
                    if (bitmap == null) {
                        closeAdSplash();
                    } else {
                        adContentImage.setImageBitmap(bitmap);
                        lastActionTime = SystemClock.elapsedRealtime();
                        adContentImage.post(onEverySecond);
                    }
                }
            });

            // The launch intent goes through onNewIntent after storedUrl is loaded, so a deep
            // link's loadUrl replaces that first load and a pending push dialog is shown on a cold
            // start too.
            webView.loadUrl(storedUrl);
            onNewIntent(getIntent());
        } catch (Throwable tr) {
            // Setup stops here, and whatever was configured before the Throwable stays in place.
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

            alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
            alertDialogBuilder.setTitle("error");
            alertDialogBuilder.setMessage(tr.getMessage());
            alertDialogBuilder.show();
            return;
        }
    }

    /**
     * Checks that the given link is a web link on the host of the configured portal URL.
     *
     * @param link the link reported by the page
     * @return true if the link points to the portal host
     */
    private static boolean isPortalLink(final String link) {
        // Example: a link with scheme "HTTPS" and the portal host in a different case passes,
        // because both comparisons ignore case; a relative link has no scheme or host and fails.
        if (link == null || portalHost == null) {
            return false;
        }
        Uri uri = Uri.parse(link);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        return ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))
                && host != null && host.equalsIgnoreCase(portalHost);
    }

    /**
     * Calling to JAVA script allow cross site scripting
     * 
     * @param webview the WebView
     */
    private void allowCrossSiteScripting(final WebView webview) {
        // allow the WebView to load mixed content
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Works on the webView field rather than the parameter; onCreate passes that same
            // view.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
    }

    private void allowThirdPartyCookie(final WebView webview) {
        // allow the WebView to allow third party cookie for Android L+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Third-party cookies are set per WebView and only from Lollipop on; older versions
            // are left unchanged.
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
    }

    /**
     * Handles the effect of the back button on pressing/releasing.
     * 
     * @param view the view
     */
    @SuppressLint("ClickableViewAccessibility")
    @SuppressWarnings(DEPRECATED)
    public void navigationButtonEffect(final View view) {
        // Tints the button's background aqua on press and clears the tint on release. Returning
        // false leaves the event to the view's own click handling.
        final Context c = this.getBaseContext();
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View view, final MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        view.getBackground().setColorFilter(c.getResources().getColor(R.color.aqua),
                                PorterDuff.Mode.SRC_ATOP);
                        view.invalidate();
                        break;
                    case MotionEvent.ACTION_UP:
                        view.getBackground().clearColorFilter();
                        view.invalidate();
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
    }

    /**
     * Stops the network listening while the App is set to inactive
     * 
     * @see android.app.Activity#onDestroy()
     */
    @Override
    public void onDestroy() {
        // Interrupting wakes LoadProgress from its sleep, and its run method then returns.
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
        }
        progressThread.interrupt();
        super.onDestroy();
    }

    /**
     * While the App is set to background the flag is set to false
     * 
     * @see android.app.Activity#onPause()
     */
    @Override
    public void onPause() {
        super.onPause();
        isForeground = false;
    }

    /**
     * While the App is running the flag is set to true
     * 
     * @see android.app.Activity#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();
        isForeground = true;
    }

    /**
     * Shows the PUSH dialog if a PUSH message is pending and handles deep-link start-up
     * from the intent data-string.
     * 
     * @param intent the instance of the Intent
     * @see android.app.Activity#onNewIntent(android.content.Intent)
     */
    @Override
    @SuppressWarnings(DEPRECATED)
    public void onNewIntent(final Intent intent) {
        // A non-null CUSTOM_JSON means a push message is pending. After it is shown here,
        // isDisplayPushDialog stops onPageFinished from showing it again.
        if (AppReceiver.CUSTOM_JSON != null) {
            // push notification
            displayPushDialog();
            isDisplayPushDialog = false;
        }

        // checking deep-link start-up
        String action = intent.getAction();
        String data = intent.getDataString();

        Log.d("DeepLink", "DataString:::" + data);
        // Mercedes-Benz TV deep-link handling
        if (Intent.ACTION_VIEW.equals(action) && data != null) {
            // The video id is the text after the last slash; with data ending in "/tv/abc123" the
            // parameter becomes "video_id=abc123". With no slash, lastIndexOf gives -1 and the
            // whole string is used.
            String video_id = data.substring(data.lastIndexOf("/") + 1);
            String param = "video_id=" + video_id;
            redirectDeepLinkCall(param);
        }
    }

    /**
     * Redirect to the DEep-Link URL
     * 
     * @param param the URL to be shared
     */
    public void redirectDeepLinkCall(final String param) {
        // The parameter is joined with "&" after whatever the resource string holds; an empty or
        // null parameter loads the resource URL unchanged.
        String fullPath = getResources().getString(R.string.mbtv_sharing_page);
        if (param != null && param.length() > 0) {
            fullPath = fullPath + "&" + param;
        }
        Log.d("DeepLink", "Path:::" + fullPath);
        webView.loadUrl(fullPath);
    }

    /**
     * @return goback status
     */
    public boolean isNavigationActivityGoingOn() {
        // While this is true, shouldOverrideUrlLoading records no history; refreshToolbar resets
        // both flags.
        return (isGoingBack || isRefreshing);
    }

    /**
     * When the back button is pressed.
     */
    public void goBack() {
        // getting the last URL
        if (webView.canGoBack()) {
            // some logic for ESTORE Components
            WebBackForwardList list = webView.copyBackForwardList();
            // canGoBack guarantees an entry exists at currentIndex - 1.
            String lastUrl = list.getItemAtIndex((list.getCurrentIndex() - 1)).getUrl();
            // Special cases for these pages: leaving for the CIAM page jumps back to the
            // service-contract entry, or 3 steps if none is found. Leaving order details for the
            // history list jumps to the service contract, with -999 as the default. On order
            // details the browser goes to the order-history entry, or builds its URL when
            // getGoBackIndex returns the Integer.MIN_VALUE sentinel.
            if (ESTORE_PATTERN.matcher(lastUrl).find()) {
                if (lastUrl.contains(MBE_URL_PATTERN_CIAM_PAGE)) {
                    webView.goBackOrForward(getGoBackIndex(-3, FRIENDLY_URL_PATTERN_SERVICE_CONTRACT));
                } else if (lastUrl.contains(MBE_URL_PATTERN_HISTORY_DETAILS_PAGE)
                        && webView.getUrl().contains(MBE_URL_PATTERN_HISTORY_PAGE)) {
                    webView.goBackOrForward(getGoBackIndex(-999, FRIENDLY_URL_PATTERN_SERVICE_CONTRACT));
                } else if (webView.getUrl().contains(MBE_URL_PATTERN_HISTORY_DETAILS_PAGE)) {
                    int index = getGoBackIndex(Integer.MIN_VALUE, MBE_URL_PATTERN_HISTORY_PAGE);
                    if (index == Integer.MIN_VALUE) {
                        webView.loadUrl(buildUrl(MBE_URL_PATTERN_HISTORY_PAGE));
                    } else {
                        webView.goBackOrForward(index);
                    }
                } else {
                    webView.goBack();
                }

                // show icon when coming back from the booking page to the payment confirm page
                if (webView.getUrl().contains(MBE_URL_PATTERN_PAYMENT_CONFIRM_PAGE)
                        && lastUrl.contains(MBE_URL_PATTERN_BOOKING_PAGE)) {
                    showMeLogo(true);
                }
            } else {
                webView.goBack();
            }
        } else {
            // With no WebView history left, only the bar is hidden.
            appBar.setVisibility(View.GONE);
        }
    }

    /**
     * The bar is shown only for ESTORE_PATTERN pages, and the logo only on the dealer or city
     * pages.
     */
    private void hideAppBarVisibility(final String url) {
        if (ESTORE_PATTERN.matcher(url).find()) {
            appBar.setVisibility(View.VISIBLE);
            if (url.contains(MBE_URL_PATTERN_DEALERS_PAGE) || url.contains(MBE_URL_PATTERN_CITIES_PAGE)) {
                showMeLogo(true);
            } else {
                showMeLogo(false);
            }
        } else {
            appBar.setVisibility(View.GONE);
        }
    }

    /**
     * INVISIBLE keeps the logo's layout space, so the other bar items do not move.
     */
    private void showMeLogo(final boolean isShow) {
        if (isShow) {
            meLogoImage.setVisibility(View.VISIBLE);
        } else {
            meLogoImage.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * When the refresh button is pressed.
     */
    public void goRefresh() {
        // isRefreshing keeps the reload out of backHistory until refreshToolbar clears it after
        // the page finishes.
        isRefreshing = true;
        // These two URL values cannot be reloaded into a real page, so the top history entry is
        // loaded instead, or the portal home when there is none.
        if (ABOUT_BLANK.equals(webView.getUrl()) || "data:text/html;charset=utf-8;base64,".equals(webView.getUrl())) {
            if (backHistory.isEmpty()) {
                goPortalHome();
            } else {
                webView.loadUrl(backHistory.peek());
            }
        } else {
            webView.reload();
        }
    }


    /**
     * Taking user to the Portal-Page.
     */
    public void goPortalHome() {
        // On portal pages the current URL is saved and the page's own logo link is clicked through
        // JavaScript. Elsewhere storedUrl is loaded.
        if (webView.getUrl().contains("/wps/myportal/mmp")) {
            backHistory.push(webView.getOriginalUrl());
            webView.loadUrl("javascript:document.getElementById('mym-logo').click();");
        } else {
            webView.loadUrl(storedUrl);
        }
    }

    /**
     * Refreshing tool-bar on the top of the page.
     */
    public void refreshToolbar() {
        // The back button's state follows backHistory, not the WebView's own history. Clearing
        // both flags lets the next navigation be recorded again.
        if (backHistory.isEmpty()) {
            goBackButton.setBackground(getResources().getDrawable(R.drawable.nav_back_disable));
            goBackButton.setEnabled(false);
        } else {
            goBackButton.setBackground(getResources().getDrawable(R.drawable.nav_back));
            goBackButton.setEnabled(true);
        }
        isGoingBack = false;
        isRefreshing = false;
    }

    /**
     * Global back listener the App. When the back button is pressed.
     *
     * @param keyCode   navigation key
     * @param event key
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // The back key sends the whole task to the background and reports the key as consumed, so
        // neither the activity nor the WebView goes back.
        boolean onBack;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // preventing default implementation of previous button
            this.moveTaskToBack(true);
            onBack = true;
        } else {
            onBack = super.onKeyDown(keyCode, event);
        }
        return onBack;
    }

    /**
     * Loading the static/custom page for *NO Network/HTTP Status != 200*.
     * 
     * @param exception the error details shown on the page
     */
    private void loadStaticPage(final String exception) {
        stopProgressBar();
        // The asset base URL lets the custom HTML resolve relative resources under android_asset.
        // The two view-port settings stay in effect for pages loaded later.
        String html = customPage.getCustomPageContent(exception);
        webView.loadDataWithBaseURL(STATIC_PAGE_URL, html, "text/html", "utf-8", null);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
    }


    /**
     * checkTopLevelOrientation for myGuide
     * 
     * @param url the url of the page
     */
    private void checkOrientation(final String url) {
        // Navigations outside the guide return to UNSPECIFIED, the same orientation onCreate
        // starts with.
        if (url.contains(MYGUIDE)) {
            super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    /**
     * Closing the advertisement splash screen.
     */
    private void closeAdSplash() {
        // Removing the callback stops the countdown, so a skip followed by the timer does not
        // close the splash twice.
        adContentImage.removeCallbacks(onEverySecond);
        adSplashLayout.setVisibility(View.INVISIBLE);
        webLayout.setVisibility(View.VISIBLE);

        // A load that is still running gets its progress bar restarted from 0 once the web layout
        // becomes visible.
        if (!isLoadingFinished) {
            startProgressBar();
        }
    }

    /**
     * Starting progress-bar.
     */
    private synchronized void startProgressBar() {
        // Resetting the thread's counter makes its animation start again from 0, matching the bar.
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        progressThread.resetCounter();
    }

    /**
     * Stopping progress-bar.
     */
    private void stopProgressBar() {
        // Setting 100 before hiding means the next start begins from a known value, since
        // startProgressBar resets it to 0 anyway.
        progressBar.setProgress(100);
        progressBar.setVisibility(View.GONE);
    }

    private Runnable onEverySecond = new Runnable() {
        @Override
        public void run() {
            // Re-posts itself every 100 ms. The percentage is elapsed milliseconds × 100 / 5000:
            // at 2500 ms the ring shows 50, and at 5000 ms it reaches 100 and closes the splash.
            long percentage = (SystemClock.elapsedRealtime() - lastActionTime) * 100 / 5000;
            adSkipButton.setProgress((int) percentage);
            if (percentage >= 100) {
                closeAdSplash();
            } else {
                adContentImage.postDelayed(onEverySecond, 100);
            }
        }
    };

    /**
     *
     * the WebViewClient class
     */
    private class WebViewActivityClient extends WebViewClient {
        /**
         * Filled by loadCertificateAndPrivateKey and kept for later requests; they stay null if
         * loading fails.
         */
        private PrivateKey privateKey;
        private X509Certificate[] certificates;

        public WebViewActivityClient(String url) {

        }

        /**
         * Provides the client certificate for the integration environment.
         *
         * @param view    web view.
         * @param request callback to a key chain request.
         * @see android.webkit.WebViewClient#onReceivedClientCertRequest(android.webkit.WebView, android.webkit.ClientCertRequest)
         */
        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedClientCertRequest(final WebView view, final ClientCertRequest request) {
            // Only a host containing characters 8 to 41 of the endpoint_int string, and only when
            // that string is longer than 42 characters, gets the bundled certificate. Every other
            // request is ignored, so the server sees no client certificate.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                String intEnv = getApplicationContext().getString(R.string.endpoint_int);
                // get the URL and certificate entry
                if (intEnv != null && intEnv.length() > 42) {
                    if (request.getHost().contains(intEnv.substring(8, 42))) {
                        loadCertificateAndPrivateKey(intPassword, R.raw.mmp_int_maint);
                        // provide certificate and private key to WebView
                        request.proceed(privateKey, certificates);
                        return;
                    }
                }
                request.ignore();
            }
        }

        /**
         * Loading certificate from keystore for given password
         *
         * @param password password.
         * @param resource resource id.
         */
        private void loadCertificateAndPrivateKey(final String password, final int resource) {
            // Reads the raw PKCS12 resource and uses only its first alias. When that entry's key
            // is a PrivateKey, it is stored together with a one-element chain holding the alias's
            // certificate. Any exception is logged and the fields keep their previous values.
            try {
                // load keystore
                InputStream keystoreStream = getResources().openRawResource(resource);

                KeyStore keystore = KeyStore.getInstance("PKCS12");
                keystore.load(keystoreStream, (password != null ? password.toCharArray() : null));
                Enumeration<String> e = keystore.aliases();

                String alias = e.nextElement();

                // get private key
                Key key = keystore.getKey(alias, password.toCharArray());

                if (key instanceof PrivateKey) {
                    // assign to field
                    privateKey = (PrivateKey) key;

                    // assign certificates
                    Certificate certificate = keystore.getCertificate(alias);
                    certificates = new X509Certificate[1];
                    certificates[0] = (X509Certificate) certificate;
                }

                keystoreStream.close();
            } catch (Exception ex) {
                Log.e("", ex.getMessage());
            }
        }

        /**
         * Loading start of every page.
         *
         * @param view    wed view.
         * @param url     url of the page.
         * @param favicon favicon of the page.
         * @see android.webkit.WebViewClient#onPageStarted(android.webkit.WebView, java.lang.String, android.graphics.Bitmap)
         */
        @Override
        public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
            // starting progress bar
            if (STATIC_PAGE_URL.contains(url)) {
                stopProgressBar();
            } else {
                startProgressBar();
            }

            if (url.contains(WELCOME_URL)) {
                isRedirecting = false;
            }
            // Every page start, redirects included, marks loading as unfinished until
            // onPageFinished decides otherwise.
            isLoadingFinished = false;
        }

        /**
         * interception of urls.
         * 
         * @see android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.WebView, java.lang.String)
         * @param view wed view.
         * @param url url of the page.
         * @return true if the app handles the url itself, false to let the WebView load it.
         */
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            // Returning true means the app handled the URL; returning false lets the WebView load
            // it. PDFs and the listed sites go to an external viewer, mailto and tel open mail and
            // dialer apps, and everything else goes through the history and redirect logic below.
            boolean stopLoading = true;
            
            if (url.endsWith(".pdf")
                    || (url.contains("mercedes-benz.tmall.com/"))
                    || (url.contains("mercedes-benz.com.cn/content/china/mpc/mpc_china_website/"))
                    || (url.contains("dealersearch.mercedes-benz.com/INTERSHOP/"))
                    || (url.contains("miibeian.gov.cn/")) || (url.contains("car2share.daihing.com/"))
                    || (url.contains("me-stage.mercedes.cn/")) || (url.contains("me.mercedes.cn/"))
                    || (url.contains("fc.mymbfs.asia/MMPCN/termsandcondition"))
                    || (url.contains("calculator.mbafc.com.cn/termsandcondition"))
                    || (url.contains("connect.qq.com/widget/shareqq/"))
                    || (url.contains("service.weibo.com/share/share.php"))) {
                // Open the web site in the default browser
                Intent viewWebIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(viewWebIntent);
            } else if (url.startsWith("mailto:")) {
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                startActivity(emailIntent);
            } else if (url.startsWith("tel:")) {
                Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                startActivity(dialIntent);
            } else {
                // These pages skip the history push. The permission request is asynchronous, so
                // checkEnableGPS runs at once without waiting for the user's answer.
                if (url.contains("roadsideassistance") || ESTORE_PATTERN.matcher(url).find()) {
                    // roadsideassistance need GPS location
                    if (!checkPermission()) {
                        requestPermission();
                    }
                    checkEnableGPS();
                } else {
                    // Non-web schemes are handed to another app when one resolves them. Returning
                    // true stops the WebView from trying to load the scheme even when no app
                    // resolves it.
                    if (!url.startsWith("http:") && !url.startsWith("https:")) {
                        Intent viewWebIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        Log.d("CHANGE", "Change to use app:" + url);
                        // Verify it can be handled by Android.
                        if (viewWebIntent.resolveActivity(getPackageManager()) != null) {
                            startActivity(viewWebIntent);
                        }
                        return stopLoading;
                    }
                    // history
                    if (isLoadingFinished && !isRedirecting && !isNavigationActivityGoingOn()) {
                        // we should use getOriginalUrl as the loading should
                        // have finished later
                        Log.d("Navigation", "Going:" + view.getOriginalUrl());
                        backHistory.push(view.getOriginalUrl());
                    }
                }
                // check top-level orientation
                checkOrientation(url);
                // checks redirection
                if (!isLoadingFinished) {
                    isRedirecting = true;
                }
                isLoadingFinished = false;

                // These URLs continue in the WebView's own load. All others are loaded again
                // through view.loadUrl, and true cancels the original navigation.
                if ((ESTORE_PATTERN.matcher(url).find())
                        || (TPAY_PATTERN.matcher(url).find())
                        || (WECHAT_PATTERN.matcher(url).find())
                        || (ALIPAY_PATTERN.matcher(url).find())) {
                    // let the WebView load e-store and payment pages itself
                    stopLoading = false;
                } else {
                    view.loadUrl(url);
                }
            }
            return stopLoading;
        }

        /**
         * Cleaning up the cookie.
         */
        @SuppressWarnings("deprecation")
        private void clearCookie() {
            // clear well private domain cookie and session cookie while logout
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                // Removes only session cookies; persistent cookies stay. Below API 22 the older
                // synchronous call is used.
                CookieManager.getInstance().removeSessionCookies(null);
            } else {
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.removeSessionCookie();
            }
        }

        /**
         * Cleaning up the camera Image Storage.
         */
        private void cleanUpCameraStorage() {
            // Called when the community page is requested, so an earlier photo is not replayed
            // into a new chooser.
            Log.d("CLEAN UP", "Cleaning up camera photo path");
            cameraPhotoPath = null;
            prevResults = null;
        }

        /**
         * Ending of every page-loading
         *
         * @param view wed view.
         * @param url  url of the page.
         * @see android.webkit.WebViewClient#onPageFinished(android.webkit.WebView, java.lang.String)
         */
        @Override
        public void onPageFinished(final WebView view, final String url) {
            // Decides the app bar, background, logout cookie clearing and push dialog on every
            // finish. Then it refreshes the toolbar and runs page scripts once a load is complete,
            // or ends a redirect cycle.
            final String originalUrl = view.getOriginalUrl();
            hideAppBarVisibility(url);
            if (originalUrl != null) {
                webView.setBackgroundColor(Color.WHITE);
            }
            Log.d("PAGE FINISH", "Url:" + url + ", Original Url:" + originalUrl);

            // clear well private domain cookie while logout
            if (url.endsWith("/ciam/ciam-callback?status=2001")) {
                clearCookie();
            }

            // A load counts as complete when no redirect is under way. The pending push dialog is
            // shown at most once from here.
            if ((!isRedirecting) || (isStopLoading)) {
                isStopLoading = false;
                isLoadingFinished = true;
                // might re-assign to install the push notification
                if (AppReceiver.CUSTOM_JSON != null && isDisplayPushDialog) {
                    displayPushDialog();
                    isDisplayPushDialog = false;
                }
            }

            if (STATIC_PAGE_URL.equals(url) || ABOUT_BLANK.equals(url)) {
                refreshToolbar();
                if (url.contains("/wps/myportal/mmp")) {
                    view.loadUrl("javascript:window.INTERFACE.processContent(document.getElementById('mym-logo').href);");
                }
                if (url.contains("/wps/myportal/mmp/home")) { // on mmp home page
                    view.loadUrl("javascript:" + "var element = document.getElementsByClassName('mym-theme-teaser-container');"
                            + "var section = document.getElementsByClassName('mym-section');"
                            + "if(element.length > 0 && section.length > 0) {"
                            + "if(section[0].className.indexOf('mym-first-section') > -1) {"
                            + "element[0].style.display='block';"
                            + "section[0].classList.add('mym-section-ft-open');" + "}" + "}");
                }
            } else if (isLoadingFinished && !isRedirecting) {
                // On portal pages the first script reports the logo link back through
                // INTERFACE.processContent to update storedUrl. On the home page the second script
                // shows the first teaser container, if the first section carries
                // 'mym-first-section'.
                refreshToolbar();
                if (url.contains("/wps/myportal/mmp")) {
                    view.loadUrl("javascript:window.INTERFACE.processContent(document.getElementById('mym-logo').href);");
                }
                if (url.contains("/wps/myportal/mmp/home")) { // on mmp home page
                    view.loadUrl("javascript:" + "var element = document.getElementsByClassName('mym-theme-teaser-container');"
                            + "var section = document.getElementsByClassName('mym-section');"
                            + "if(element.length > 0 && section.length > 0) {"
                            + "if(section[0].className.indexOf('mym-first-section') > -1) {"
                            + "element[0].style.display='block';"
                            + "section[0].classList.add('mym-section-ft-open');" + "}" + "}");
                }
            } else {
                // The finish of a redirected load only ends the redirect, so the next finish can
                // complete normally.
                isRedirecting = false;
            }
        }

        /**
         * Error handling (before API 23) = Network error /HTTP Status != 200
         *
         * @param view error falling url.
         * @param errorCode code.
         * @param description description.
         * @param failingUrl url.
         * @see android.webkit.WebViewClient#onReceivedError(android.webkit.WebView, int, java.lang.String, java.lang.String)
         */
        @SuppressWarnings(DEPRECATED)
        @Override
        public void onReceivedError(final WebView view, final int errorCode,
                final String description, final String failingUrl) {
            // Every error reported through this older callback replaces the page with the static
            // error page, with no detail text.
            loadStaticPage("");
        }

        /**
         * Error handling (API 23 and above) = Network error /HTTP Status != 200
         *
         * @param view wed view.
         * @param request request url.
         * @param error error.
         */
        @TargetApi(Build.VERSION_CODES.M)
        @Override
        @SuppressWarnings(DEPRECATED)
        public void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error) {
            // This callback also fires for sub-resources, so only main-frame errors replace the
            // page, and ERR_BLOCKED_BY_RESPONSE is excluded. The detail looks like ":host, /path,
            // description".
            if (request != null && error != null) {
                Log.d("WEBVIEWDEBUG", "request url:" + request.getUrl().getHost());
                if (request.isForMainFrame() && !"net::ERR_BLOCKED_BY_RESPONSE".equals(error.getDescription())) {
                    loadStaticPage(":" + request.getUrl().getHost() + ", " + request.getUrl().getPath() + ", " + error.getDescription());
                }
            } else {
                loadStaticPage("");
            }
        }

        /**
         * Cancels loading when the SSL certificate of the page is not valid.
         *
         * @param view    wed view.
         * @param handler ssl handler.
         * @param error   ssl error.
         * @see android.webkit.WebViewClient#onReceivedSslError(android.webkit.WebView, android.webkit.SslErrorHandler, android.net.http.SslError)
         */
        @Override
        public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
            // Each SSL error cancels the load; none is allowed to proceed.
            handler.cancel();
        }

        /**
         * Returns true only when camera, external-storage write and fine location are all granted;
         * the list is used only to test for emptiness.
         */
        public boolean checkCameraAndStorageAndLocationPermission() {
            List<String> listPermissionsNeeded = new ArrayList<>();
            int cameraPermission = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA);
            int writeExternalStoragePermission = ContextCompat
                    .checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int locationPermission = ContextCompat
                    .checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION);
            if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.CAMERA);
            }
            if (writeExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (locationPermission != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            if (!listPermissionsNeeded.isEmpty()) {
                return false;
            }
            return true;
        }

        public void requestCameraAndStorageAndLocationPermission() {
            // Asks for all three permissions, including any already granted.
            ActivityCompat.requestPermissions(WebViewActivity.this, new String[] {Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION }, PERMISSION_REQUEST_CODE);
        }

        public boolean checkPermission() {
            int result = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION);
            if (result == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
            return false;
        }

        public void requestPermission() {
            ActivityCompat.requestPermissions(WebViewActivity.this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION }, PERMISSION_REQUEST_CODE);
        }

        /**
         * LOCATION_PROVIDERS_ALLOWED lists the enabled providers separated by commas. An empty
         * value means none is enabled, and the system location settings screen opens.
         */
        public void checkEnableGPS() {
            String provider = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            if (provider.equals("")) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
            }
        }

        @SuppressWarnings(DEPRECATED)
        @Override
        public WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
            // Below M this runs with the full URL; from M on the overload below receives only the
            // path. Both return the superclass response, so the page's requests load normally.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                if (view != null && url != null) {
                    // Request community file to view myGuide page
                    triggerMyGuideRequest(view, url);

                    triggerLoadingSplashLayout(view, url);
                }
            }

            return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public WebResourceResponse shouldInterceptRequest(final WebView view, final WebResourceRequest request) {
            if (view != null && request != null && request.getUrl() != null) {
                // Receives only the URL path, so the two checks match against the path alone.
                triggerLoadingSplashLayout(view, request.getUrl().getPath());

                // Request community file to view myGuide page
                triggerMyGuideRequest(view, request.getUrl().getPath());
            }

            return super.shouldInterceptRequest(view, request);
        }

        private void triggerMyGuideRequest(final WebView view, final String url) {
            // A community request clears the stored camera state and asks for camera, storage and
            // location permissions when any of them is missing.
            if (url != null && url.contains("app/myguide/community")) {
                    cleanUpCameraStorage();
                    if (!checkCameraAndStorageAndLocationPermission()) {
                        requestCameraAndStorageAndLocationPermission();
                    }
            }
        }

        /**
         * shouldInterceptRequest runs on a WebView worker thread, so the progress-bar change is
         * posted to the view's UI thread. A path ending in "/wl/login" starts the bar, and any
         * other "/wl/" path stops it.
         */
        private void triggerLoadingSplashLayout(final WebView view, final String url) {
            if (url != null && url.contains("/wl/")) {
                final boolean showLoading = url.endsWith("/wl/login");
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        if (showLoading) {
                            startProgressBar();
                        } else {
                            stopProgressBar();
                        }
                    }
                });
            }
        }
    }

    private class GeoWebChromeClient extends WebChromeClient {

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // Every origin is granted, without retaining the grant, so each later prompt is
            // answered the same way.
            callback.invoke(origin, true, false);
        }

        /**
         * True when the lowercased manufacturer or model contains the word in the method name.
         */
        private boolean isXiaomi() {
            String deviceName = Build.MODEL;
            String deviceMan = Build.MANUFACTURER;
            Log.i("DEVICE", "Model:" + Build.MODEL + ", " + Build.MANUFACTURER);
            return deviceMan.toLowerCase().contains("xiaomi") || deviceName.toLowerCase().contains("xiaomi");
        }

        @Override
        public boolean onShowFileChooser(final WebView webView, final ValueCallback<Uri[]> filePathCallback,
                final FileChooserParams fileChooserParams) {

            // Without both camera and storage permissions, false is returned, which tells the
            // WebView the chooser was not handled and leaves the callback unused.
            boolean cameraGranted = true;
            int cameraPermission = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA);
            int writeExternalStoragePermission = ContextCompat
                    .checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (cameraPermission != PackageManager.PERMISSION_GRANTED
                    || writeExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
                cameraGranted = false;
            }
            if (!cameraGranted) {
                return false;
            } else {
                // Answers a still-pending earlier callback with null before it is replaced.
                if (fileChooserCallback != null) {
                    fileChooserCallback.onReceiveValue(null);
                }
                fileChooserCallback = filePathCallback;
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                // The camera option is offered only when a camera app exists and the photo file
                // was created; otherwise only the picker is shown.
                if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                    // Create the File where the photo should go
                    File photoFile = null;
                    try {
                        photoFile = createImageFile();
                        takePictureIntent.putExtra("PhotoPath", cameraPhotoPath);
                    } catch (IOException ex) {
                        // Error occurred while creating the File
                        Log.e("UPLOAD IMAGE", "Image file creation failed", ex);
                    }

                    // Continue only if the File was successfully created
                    if (photoFile != null) {
                        // The "file:" prefix lets onActivityResult parse this value as a Uri and
                        // read its path.
                        cameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                    } else {
                        takePictureIntent = null;
                    }
                }

                // The image picker is the chooser's main intent, and the camera intent is added as
                // an extra initial choice; the result returns under CAMERA_OUTPUT.
                Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                contentSelectionIntent.setType("image/*");

                Intent[] intentArray;
                if (takePictureIntent != null) {
                    intentArray = new Intent[] {takePictureIntent };
                } else {
                    intentArray = new Intent[0];
                }

                Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
                chooserIntent.putExtra(Intent.EXTRA_TITLE, getResources().getString(R.string.file_chooser));
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

                startActivityForResult(chooserIntent, CAMERA_OUTPUT);

                return true;
            }
        }

        private File createImageFile() throws IOException {
            // Create an image file name
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            String imageFileName = "img_" + timeStamp + "_";
            File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            return File.createTempFile(imageFileName, ".jpg", storageDir);
        }
    }

    /**
     * Every 50 ms it posts one step to the UI thread. The counter rises by 2 while below 98 and
     * while the bar lags the WebView's reported progress, so reaching 98 takes at least 49 steps
     * (about 2.45 s). From then until the next reset, each step calls stopProgressBar.
     */
    private class LoadProgress extends Thread {

        private final int END_THRESHOLD = 98;
        private final int TIMER = 50;
        private final int INCREMENTAL = 2;

        /**
         * Volatile because resetCounter and the posted steps change it, while the thread itself
         * only reads it through the posted runnables.
         */
        private volatile int counter = 0;

        public LoadProgress() {
            this.start();
        }

        public void resetCounter() {
            this.counter = 0;
        }

        @Override
        public void run() {
            while (true) {
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (counter < END_THRESHOLD && progressBar.getProgress() < webView.getProgress()) {
                            counter += INCREMENTAL;
                            progressBar.setProgress(counter);
                        } else if (counter >= END_THRESHOLD) {
                            stopProgressBar();
                        }
                    }
                });

                try {
                    // An interrupt, from onDestroy, ends the loop here.
                    Thread.sleep(TIMER);
                } catch (InterruptedException ex) {
                    // interrupted when the activity is destroyed
                    return;
                }
            }
        }
    }

    /**
     * When a push has arrived, all notifications are cleared and a non-cancelable PushDialog is
     * shown. Otherwise PushDialog.openLink runs directly.
     */
    private void displayPushDialog() {
        // display push dialog after web page load
        if (AppReceiver.IS_ARRIVED) {
            NotificationManager notificationManager = (NotificationManager) getApplicationContext()
                    .getSystemService(NOTIFICATION_SERVICE);
            notificationManager.cancelAll();

            PushDialog pushDialog = new PushDialog(WebViewActivity.this, this);
            pushDialog.show();
            pushDialog.setCancelable(false);
        } else {
            PushDialog.openLink(this);
        }
    }

    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // On connectivity changes, only loss of network matters: it swaps in the error page.
            // Coming back online does not reload anything.
            String action = intent.getAction();
            boolean isNetworkAvailable = false;

            if (ACTION != null && ACTION.equals(action)) {
                isNetworkAvailable = AppStatus.getInstance(context).isOnline(context);
                if (!isNetworkAvailable) {
                    loadStaticPage("");
                }
            }
        }
    };

    // get historical index to go back
    private int getGoBackIndex(int defaultIndex, String url) {
        int index = defaultIndex;
        WebBackForwardList webBackForwardList = webView.copyBackForwardList();
        int historyListSize = webBackForwardList.getSize() - 1;
        for (int i = historyListSize; i > 0; i--) {
            String item = webBackForwardList.getItemAtIndex(i).getUrl();
            if (item.contains(url)) {
                index = i;
                break;
            }
        }
        if (index >= 0) {
            index = -(historyListSize - index);
        }
        return index;
    }

    private Map<String, Object> getUrlMap(String str) {
        String regEx = "(https?://)([^:^/]*)(:\\d*)?(.*)?";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(str);
        Map<String, Object> urlMap = new HashMap<>();
        if (m.find()) {
            String protocol = m.group(1);
            String domain = m.group(2);
            String port = m.group(3);
            String uri = m.group(4);
            urlMap.put(URL_PROTOCOL, protocol);
            urlMap.put(URL_DOMAIN, domain);
            urlMap.put(URL_PORT, port);
            urlMap.put(URL_URI, uri);
        }
        return urlMap;
    }

    private String buildUrl(String path) {
        Map<String, Object> urlMap = getUrlMap(webView.getUrl());
        String protocol = (String) urlMap.get(URL_PROTOCOL);
        String domain = (String) urlMap.get(URL_DOMAIN);
        String port = (String) urlMap.get(URL_PORT);
        StringBuilder urlStr = new StringBuilder();
        urlStr.append(protocol).append(domain);
        if (port != null) {
            urlStr.append(port);
        }
        urlStr.append(path);
        return urlStr.toString();
    }
}
