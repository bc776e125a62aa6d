/*
 * Tests each job of the app through its real activities: start-up, the toolbar buttons, link
 * routing, error pages, deep links, pushes, locale, client certificates, the file chooser, the
 * page's JavaScript interface and small handlers. Most tests start WebViewActivity and call its
 * WebViewClient and WebChromeClient directly, then check what the shadows recorded: loaded URLs,
 * started intents, requested permissions and view states. NEWS and OFFERS are ordinary portal
 * pages used to build history. Failures come from the error helper, and certificate requests come
 * from CertRequest.
 */
package com.ixtatia.mmp.cn.lightapp.v2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ClientCertRequest;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.baidu.android.pushservice.PushMessageReceiver;
import com.ixtatia.mmp.cn.lightapp.v2.activity.SplashActivity;
import com.ixtatia.mmp.cn.lightapp.v2.activity.WebViewActivity;
import com.ixtatia.mmp.cn.lightapp.v2.controller.AppReceiver;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** One test a job of the app; the splash advert's are in AdvertTest. */
public class JobsTest extends AppTestCase {
    private static final String NEWS = "https://portal.lightapp.example/news";
    private static final String OFFERS = "https://portal.lightapp.example/offers";

    @Test
    public void startOpensThePortalWithTheAppUserAgentAndStartsPushWork() {
        // Resolving the launcher intent from the manifest shows that SplashActivity is the entry
        // point, and after setup it must already be finishing.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // The intent the splash started must open WebViewActivity, load PORTAL and end the default
        // user agent with the app's token.
        start(shadowOf(splash).getNextStartedActivity());
        assertEquals(PORTAL, loaded());
        assertTrue(webView().getSettings().getUserAgentString().endsWith(" mmp-lightapp-user-agent"));
        // idle lets the push registration callback run; its log must report errorCode 0 with the
        // api_key resource as appid.
        idle();
        assertTrue(logged("onBind errorCode=0 appid=" + app.getString(R.string.api_key)));
    }

    @Test
    public void backButtonFollowsHistoryAndIsTintedAquaWhilePressed() {
        View back = start().findViewById(R.id.back_button);
        // On the first page nothing lies behind, so back is disabled. After visit adds NEWS it is
        // enabled, and a click calls goBack once.
        client().onPageFinished(webView(), PORTAL);
        assertFalse(back.isEnabled());
        visit(NEWS);
        assertTrue(back.isEnabled());
        back.performClick();
        assertEquals(1, shadowOf(webView()).getGoBackInvocations());

        // ACTION_DOWN must tint the background aqua with SRC_ATOP, and ACTION_UP must remove the
        // filter again.
        back.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(new PorterDuffColorFilter(app.getColor(R.color.aqua), PorterDuff.Mode.SRC_ATOP),
                back.getBackground().getColorFilter());
        back.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertNull(back.getBackground().getColorFilter());
    }

    @Test
    public void refreshReloadsAndLeavesTheOfflinePageForTheLastPage() {
        View refresh = start().findViewById(R.id.refresh_button);
        // On an ordinary page refresh reloads. Visiting NEWS then OFFERS and failing on OFFERS
        // puts the offline page up; refresh is then expected to load NEWS rather than reload.
        refresh.performClick();
        assertEquals(1, shadowOf(webView()).getReloadInvocations());

        visit(NEWS);
        visit(OFFERS);
        showOfflinePage();
        refresh.performClick();
        assertEquals(NEWS, loaded());
    }

    @Test
    public void homeFollowsThePortalLogoOnThePortalElseTheStoredPortalUrl() {
        WebViewActivity activity = start();
        View home = activity.findViewById(R.id.home_button);
        showOfflinePage();
        activity.findViewById(R.id.refresh_button).performClick(); // offline page, no history: home
        assertEquals(PORTAL, loaded());

        // On the portal page, home clicks the portal's logo through JavaScript. After moving to
        // NEWS, it loads the stored portal URL.
        home.performClick();
        assertEquals("javascript:document.getElementById('mym-logo').click();", loaded());
        visit(NEWS);
        home.performClick();
        assertEquals(PORTAL, loaded());
    }

    private static void showOfflinePage() {
        // Reports a disconnection for the current URL as a main-frame request, the case in which
        // the page is replaced.
        client().onReceivedError(webView(), request(webView().getUrl()), error("net::ERR_INTERNET_DISCONNECTED"));
        webView().loadUrl("about:blank"); // the URL that a device's web view gives the static page
    }

    @Test
    public void toolbarShowsOnEstorePagesAndTheLogoOnDealerAndCityPages() {
        WebViewActivity activity = start();
        View bar = activity.findViewById(R.id.topbar);
        View logo = activity.findViewById(R.id.iclogo);
        // Estore booking pages show the toolbar with the logo hidden, and dealer pages show the
        // logo. A page off the estore removes the bar with GONE.
        client().onPageFinished(webView(), ESTORE + "sc-booking");
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(View.INVISIBLE, logo.getVisibility());
        client().onPageFinished(webView(), ESTORE + "sc-dealers");
        assertEquals(View.VISIBLE, logo.getVisibility());
        client().onPageFinished(webView(), NEWS);
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void linksAreRoutedToTheAppsThatHandleThem() {
        WebViewActivity activity = start();
        // PDF, mailto and tel links are taken over and leave as VIEW, SENDTO and DIAL intents
        // carrying the same URL. The map-scheme link is routed once an app is registered to
        // resolve it.
        assertRouted(activity, "https://docs.example/guide.pdf", Intent.ACTION_VIEW);
        assertRouted(activity, "mailto:service@lightapp.example", Intent.ACTION_SENDTO);
        assertRouted(activity, "tel:4008188188", Intent.ACTION_DIAL);
        Intent map = new Intent(Intent.ACTION_VIEW, Uri.parse("baidumap://map/direction"));
        ResolveInfo mapApp = new ResolveInfo();
        mapApp.activityInfo = new ActivityInfo();
        mapApp.activityInfo.packageName = "com.example.map";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(map, mapApp);
        assertRouted(activity, "baidumap://map/direction", Intent.ACTION_VIEW);

        // An empty list of allowed providers makes location look off. Opening roadside assistance
        // then loads the page, asks for fine location and opens the location settings.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED, "");
        String roadside = "https://portal.lightapp.example/roadsideassistance";
        assertTrue(client().shouldOverrideUrlLoading(webView(), roadside));
        assertEquals(roadside, loaded());
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // Estore and payment pages stay inside the web view, so the client returns false. Other
        // portal links are taken over and loaded through loadUrl, so it returns true.
        assertFalse(client().shouldOverrideUrlLoading(webView(), ESTORE + "sc-booking"));
        assertFalse(client().shouldOverrideUrlLoading(webView(), "https://tpay.beatyyan.cn/pay"));
        assertTrue(client().shouldOverrideUrlLoading(webView(), NEWS));
        assertEquals(NEWS, loaded());
    }

    /**
     * Asserts that the link was taken over and that the next started intent carries the given
     * action with the URL unchanged.
     */
    private static void assertRouted(Activity activity, String url, String action) {
        assertTrue(client().shouldOverrideUrlLoading(webView(), url));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(action, started.getAction());
        assertEquals(url, started.getDataString());
    }

    @Test
    public void failedPageAndLostConnectionShowTheErrorPage() {
        start();
        // A failed main-frame page is replaced by the error HTML, based at the assets folder,
        // whose detail reads ":host, path, description".
        client().onReceivedError(webView(), request(NEWS), error("net::ERR_NAME_NOT_RESOLVED"));
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(webView()).getLastLoadDataWithBaseURL();
        assertEquals("file:///android_asset/", page.baseUrl);
        assertTrue(page.data.contains(app.getString(R.string.page_not_loaded)
                + ":portal.lightapp.example, /news, net::ERR_NAME_NOT_RESOLVED"));
        // a failed image leaves the page as it is
        client().onReceivedError(webView(), request(PORTAL + "/logo.png", false), error("net::ERR_FAILED"));
        assertSame(page, shadowOf(webView()).getLastLoadDataWithBaseURL());

        // With the network left off by resetApp, the connectivity-change broadcast must load a
        // fresh static page.
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        idle();
        assertNotSame(page, shadowOf(webView()).getLastLoadDataWithBaseURL());
    }

    @Test
    public void deepLinkOpensTheSharedVideo() {
        // The share link must resolve to WebViewActivity through the manifest. The last path
        // segment becomes a video_id parameter appended to the mbtv_sharing_page URL.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://mbtv.lightapp.example/share/v/12345"));
        assertEquals(WebViewActivity.class.getName(),
                app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        start(link);
        assertEquals(app.getString(R.string.mbtv_sharing_page) + "&video_id=12345", loaded());
    }

    @Test
    public void arrivedPushInFrontShowsPushDialogWhoseButtonOpensTheLink() {
        start();
        // While the activity runs, an arrived push starts it again. Delivering that intent through
        // the controller shows a PushDialog with the English texts.
        push(PushMessageReceiver.ACTION_NOTIFICATION_ARRIVED, payload(NEWS, "true"));
        Intent bringUp = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), bringUp.getComponent().getClassName());
        controller.newIntent(bringUp);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("News", ((TextView) dialog.findViewById(R.id.push_title)).getText().toString());
        assertEquals("A new offer", ((TextView) dialog.findViewById(R.id.push_description)).getText().toString());
        TextView button = (TextView) dialog.findViewById(R.id.push_button);
        assertEquals("Open", button.getText().toString());
        // With internal "true", the button loads NEWS in the web view, dismisses the dialog and
        // clears the pending push.
        button.performClick();
        assertEquals(NEWS, loaded());
        assertFalse(dialog.isShowing());
        assertNull(AppReceiver.CUSTOM_JSON);

        // A second push closed with push_close must leave NEWS loaded and still clear CUSTOM_JSON.
        push(PushMessageReceiver.ACTION_NOTIFICATION_ARRIVED, payload(OFFERS, "true"));
        controller.newIntent(shadowOf(app).getNextStartedActivity());
        ShadowDialog.getLatestDialog().findViewById(R.id.push_close).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(NEWS, loaded());
        assertNull(AppReceiver.CUSTOM_JSON);
    }

    @Test
    public void clickedPushOpensItsLinkDirectly() {
        String external = "https://www.example/offer";
        // With no activity running, a clicked push goes through SplashActivity. Once
        // WebViewActivity starts, the external link (internal "false") leaves as an ACTION_VIEW
        // intent.
        push(PushMessageReceiver.ACTION_NOTIFICATION_CLICKED, payload(external, "false"));
        Intent splash = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        Activity started = Robolectric.buildActivity(SplashActivity.class, splash).setup().get();
        WebViewActivity activity = start(shadowOf(started).getNextStartedActivity());
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(external, browser.getDataString());

        // With the activity now running, a clicked internal push arrives as a new intent and loads
        // its URL in the web view.
        push(PushMessageReceiver.ACTION_NOTIFICATION_CLICKED, payload(NEWS, "true"));
        controller.newIntent(shadowOf(app).getNextStartedActivity());
        assertEquals(NEWS, loaded());
    }

    @Test
    public void bindMessageTagAndUnbindCallbacksLog() {
        // Sends each of the other push callbacks once, then checks that each logged its own line
        // with errorCode 0, and the message in quotes.
        for (String action : new String[] {PushMessageReceiver.ACTION_BIND, PushMessageReceiver.ACTION_MESSAGE,
                PushMessageReceiver.ACTION_SET_TAGS, PushMessageReceiver.ACTION_DEL_TAGS,
                PushMessageReceiver.ACTION_LIST_TAGS, PushMessageReceiver.ACTION_UNBIND}) {
            app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()).putExtra("message", "hello"));
        }
        idle();
        for (String log : new String[] {"onBind errorCode=0", "onMessage=\"hello\"", "onSetTags errorCode=0",
                "onDelTags errorCode=0", "onListTags errorCode=0", "onUnbind errorCode=0"}) {
            assertTrue(log, logged(log));
        }
    }

    @Test
    public void storedLanguageIsAppliedOnAConfigurationChange() {
        WebViewActivity activity = start();
        // Stores Chinese and then rotates the screen. The same instance must survive, so the
        // change is handled in place, and the stored language must be applied afterwards.
        Config.setLocale(activity, Locale.SIMPLIFIED_CHINESE);
        Configuration turned = new Configuration(activity.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(turned);
        assertSame(activity, controller.get());
        assertEquals("zh", activity.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void integrationHostGetsTheClientCertificateOtherHostsAreIgnored() {
        start();
        // The integration host must get a key and a chain whose first certificate names the
        // integration client. The portal host is ignored and gets no key.
        CertRequest integration = new CertRequest("eu.integration-portal.lightapp.example");
        client().onReceivedClientCertRequest(webView(), integration);
        assertNotNull(integration.key);
        assertEquals("CN=lightapp integration client", integration.chain[0].getSubjectX500Principal().getName());

        CertRequest portal = new CertRequest("portal.lightapp.example");
        client().onReceivedClientCertRequest(webView(), portal);
        assertTrue(portal.ignored);
        assertNull(portal.key);
    }

    @Test
    public void fileChooserOffersCameraAndGalleryAndHandsThePhotoToThePage() throws Exception {
        WebViewActivity activity = start();
        // a cancelled result with no chooser waiting, as after a recreation, is dropped
        Method result = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        result.setAccessible(true);
        // A cancelled result arriving with no chooser waiting must not throw.
        result.invoke(activity, 1, Activity.RESULT_CANCELED, null);
        WebChromeClient chrome = shadowOf(webView()).getWebChromeClient();
        final Uri[][] handed = new Uri[1][];
        // Without camera and storage permission, onShowFileChooser returns false.
        assertFalse(chrome.onShowFileChooser(webView(), value -> handed[0] = value, null));

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Once granted, it starts a chooser over GET_CONTENT with camera capture as the initial
        // option. The OK result's data Uri is handed back as a one-element array.
        assertTrue(chrome.onShowFileChooser(webView(), value -> handed[0] = value, null));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE,
                ((Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getAction());
        Uri photo = Uri.parse("content://media/external/images/media/7");
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[] {photo}, handed[0]);

        // Intercepting the community page must request camera, storage and fine location together,
        // in that order.
        client().shouldInterceptRequest(webView(), request("https://portal.lightapp.example/app/myguide/community"));
        assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void portalLinkFromThePageBecomesHomeOtherHostsAreIgnored() throws Exception {
        WebViewActivity activity = start();
        // The object registered as INTERFACE must expose processContent to JavaScript. The
        // portal-host URL becomes the stored home, and the later call with another host must leave
        // it unchanged.
        Object page = shadowOf(webView()).getJavascriptInterface("INTERFACE");
        Method processContent = page.getClass().getMethod("processContent", String.class);
        assertTrue(processContent.isAnnotationPresent(JavascriptInterface.class));
        processContent.setAccessible(true);
        processContent.invoke(page, "https://portal.lightapp.example/wps/myportal/mmp/home/en");
        processContent.invoke(page, "https://other.example/wps/myportal/mmp/home");

        // Away from the portal page, home loads the URL the page handed over.
        visit(NEWS);
        activity.findViewById(R.id.home_button).performClick();
        assertEquals("https://portal.lightapp.example/wps/myportal/mmp/home/en", loaded());
    }

    @Test
    public void smallHandlers() throws Exception {
        WebViewActivity activity = start();
        CookieManager cookies = CookieManager.getInstance();
        cookies.setCookie(PORTAL, "session=1");
        // Finishing the sign-in callback page with this status must remove the portal cookie.
        client().onPageFinished(webView(), "https://portal.lightapp.example/ciam/ciam-callback?status=2001");
        assertNull(cookies.getCookie(PORTAL));

        // An SSL error must be answered with cancel.
        SslErrorHandler ssl = Shadow.newInstanceOf(SslErrorHandler.class);
        client().onReceivedSslError(webView(), ssl, null);
        assertTrue(shadowOf(ssl).wasCancelCalled());

        // A geolocation prompt from the portal must be granted.
        final boolean[] granted = new boolean[1];
        shadowOf(webView()).getWebChromeClient().onGeolocationPermissionsShowPrompt(PORTAL,
                (origin, allow, retain) -> granted[0] = allow);
        assertTrue(granted[0]);

        // With no page behind it, back is consumed and moves the task to the background.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(shadowOf(activity).isTaskMovedToBack());

        // Opening the myguide start page must lock the screen to portrait.
        client().shouldOverrideUrlLoading(webView(), "https://portal.lightapp.example/inspiremecontent/myguide/start");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        // Intercepting the login request must show the progress bar once the main looper runs the
        // posted work.
        client().shouldInterceptRequest(webView(), request("https://portal.lightapp.example/wl/login"));
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.webview_progress).getVisibility());

        // progressThread is a private static field. Destroying the activity must end that thread
        // within one second.
        Field field = WebViewActivity.class.getDeclaredField("progressThread");
        field.setAccessible(true);
        Thread progress = (Thread) field.get(null);
        controller.pause().stop().destroy();
        progress.join(1000);
        assertFalse(progress.isAlive());
    }

    /**
     * Each error reports ERROR_HOST_LOOKUP; only the description differs between tests.
     */
    private static WebResourceError error(final String description) {
        return new WebResourceError() {
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            public CharSequence getDescription() {
                return description;
            }
        };
    }

    /** A client certificate request of the web view for a host. */
    private static class CertRequest extends ClientCertRequest {
        /**
         * Records the client's answer: proceed stores the key and chain, ignore sets ignored, and
         * cancel records nothing.
         */
        private final String host;
        PrivateKey key;
        X509Certificate[] chain;
        boolean ignored;

        CertRequest(String host) {
            this.host = host;
        }

        public String getHost() {
            return host;
        }

        public int getPort() {
            // Uses a fixed HTTPS port, with no key types or principals.
            return 443;
        }

        public String[] getKeyTypes() {
            return null;
        }

        public Principal[] getPrincipals() {
            return null;
        }

        public void proceed(PrivateKey privateKey, X509Certificate[] chain) {
            this.key = privateKey;
            this.chain = chain;
        }

        public void ignore() {
            ignored = true;
        }

        public void cancel() {
        }
    }
}
