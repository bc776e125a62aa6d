/*
 * Checks the splash advert from both sides: WebViewActivity showing a cached advert over its page,
 * and ServiceMediator fetching the advert JSON, downloading a new image and caching it in the
 * default shared preferences. A loopback HTTP server is started once for the class. It answers the
 * JSON path with the current advertJson and /ad.png with a 5x3 PNG, and records each requested
 * path. An https stream handler sends content.example requests to that server. cache writes advert
 * state straight into the preferences. image makes blank images whose width tells the tests which
 * one came back. fetch waits for the asynchronous callback.
 */
package com.ixtatia.mmp.cn.lightapp.v2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import com.ixtatia.mmp.cn.lightapp.v2.activity.WebViewActivity;
import com.ixtatia.mmp.cn.lightapp.v2.controller.ServiceMediator;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

/** The splash advert: ServiceMediator's fetch and cache, and WebViewActivity's splash. */
public class AdvertTest extends AppTestCase {
    private static final String LINK = "https://portal.lightapp.example/offer";
    private static final String IMAGE = "https://content.example/ad.png";
    /**
     * Holds the paths the server received, in order. It is a copy-on-write list because the
     * server's threads add to it while the test thread reads and clears it.
     */
    private static final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Holds the JSON the server returns for the advert endpoint. It is volatile because each test
     * sets it on the test thread while the server reads it on its own thread.
     */
    private static volatile String advertJson;

    /** The advert endpoint's host can't be reached from here: its requests go to a server on loopback. */
    @BeforeClass
    public static void serveTheAdvertEndpointOnLoopback() throws IOException {
        final byte[] png = image(5, 3, "png");
        // Port 0 lets the system pick a free port, which is read back once the server runs.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            // Any path other than the JSON and the PNG gets a 404. A length of -1 tells
            // sendResponseHeaders that no body follows.
            byte[] body = path.equals("/public/mobile.json") ? advertJson.getBytes("UTF-8")
                    : path.equals("/ad.png") ? png : null;
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        server.start();
        final int port = server.getAddress().getPort();
        // A JVM accepts this factory only once, hence the @BeforeClass. Returning null for
        // protocols other than https leaves their default handlers in place.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                // Any https host other than content.example fails with an IOException, so no
                // request leaves the machine.
                if (!"content.example".equals(url.getHost())) {
                    throw new IOException("no test reaches past this machine: " + url);
                }
                // Keeps the path and query from getFile but swaps the scheme, host and port for
                // the plain-http loopback server.
                return new URL("http", InetAddress.getLoopbackAddress().getHostAddress(), port, url.getFile())
                        .openConnection();
            }
        });
    }

    @Test
    public void cachedAdvertShowsOverThePageAndClosesAfterFiveSeconds() throws IOException {
        // Caches a JPEG 6 pixels wide, so a shown bitmap of width 6 proves the cached image was
        // used.
        cache("https://content.example/old.jpg", image(6, 4, "jpg"));
        WebViewActivity activity = start();
        View splash = activity.findViewById(R.id.ad_splash_layout);
        ImageView advert = activity.findViewById(R.id.ad_content_image);
        assertEquals(6, ((BitmapDrawable) advert.getDrawable()).getBitmap().getWidth());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.web_layout).getVisibility());

        // The splash must still show at 4.5 s and be gone by 5.1 s, which brackets a five-second
        // timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
        assertEquals(View.VISIBLE, splash.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.INVISIBLE, splash.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.web_layout).getVisibility());
    }

    @Test
    public void skipClosesTheAdvertAndATapOpensItsLink() throws IOException {
        cache("https://content.example/old.jpg", image(6, 4, "jpg"));
        WebViewActivity activity = start();
        // Skipping hides the splash and leaves the portal loaded. A second start then checks that
        // tapping the image loads the cached LINK.
        activity.findViewById(R.id.ad_skip_button).performClick();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.ad_splash_layout).getVisibility());
        assertEquals(PORTAL, loaded());

        activity = start();
        activity.findViewById(R.id.ad_content_image).performClick();
        assertEquals(LINK, loaded());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.ad_splash_layout).getVisibility());
    }

    @Test
    public void withoutAnAdvertImageThePageShowsAtOnce() {
        // With nothing cached, the splash stays hidden and the web layout is visible at once.
        WebViewActivity activity = start();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.ad_splash_layout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.web_layout).getVisibility());
    }

    @Test
    public void newImageUrlIsDownloadedAndCachedTheSameUrlReusesTheCache() throws Exception {
        // The cached old.jpg differs from IMAGE in the JSON, so the 5x3 PNG is downloaded and
        // handed to the callback. It is then stored as Base64 in the preferences together with the
        // new link.
        setOnline(true);
        cache("https://content.example/old.jpg", image(6, 4, "jpg"));
        advertJson = "{\"advertisement\":{\"image\":\"" + IMAGE + "\",\"link\":\"" + LINK + "\"}}";
        assertEquals(5, fetch().getWidth());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals(LINK, prefs.getString(ServiceMediator.AD_LAST_STORE_CONTENT_LINK, ""));
        // The MIME decoder tolerates line breaks inside the stored Base64.
        BufferedImage cached = ImageIO.read(new ByteArrayInputStream(
                Base64.getMimeDecoder().decode(prefs.getString(ServiceMediator.AD_LAST_STORE_IMAGE_BITMAP, ""))));
        assertEquals(5, cached.getWidth());

        // With IMAGE now cached, a second fetch must request only the JSON and no image.
        requests.clear();
        assertEquals(5, fetch().getWidth());
        assertEquals(List.of("/public/mobile.json"), requests);

        // a response longer than 500 characters is read whole
        advertJson = "{\"note\":\"" + "x".repeat(500) + "\"," + advertJson.substring(1).replace(LINK, LINK + "/long");
        fetch();
        assertEquals(LINK + "/long", prefs.getString(ServiceMediator.AD_LAST_STORE_CONTENT_LINK, ""));
    }

    @Test
    public void failedDownloadFallsBackOnTheCache() throws Exception {
        setOnline(true);
        cache("https://content.example/old.jpg", image(6, 4, "jpg"));
        advertJson = "{\"advertisement\":{\"image\":\"https://content.example/gone.png\",\"link\":\"" + LINK + "\"}}";
        // gone.png gets a 404, so the callback receives the cached 6-pixel JPEG instead.
        assertEquals(6, fetch().getWidth());
        // the failed image is tried again on the next start
        assertEquals("https://content.example/old.jpg", PreferenceManager.getDefaultSharedPreferences(app)
                .getString(ServiceMediator.AD_LAST_STORE_IMAGE_URL, ""));
    }

    /**
     * The callback arrives asynchronously. The loop polls up to 1000 times at 10 ms and idles the
     * main looper each round so posted work runs. If nothing arrives, get(0) throws.
     */
    private Bitmap fetch() throws InterruptedException {
        List<Bitmap> shown = new ArrayList<>();
        ServiceMediator.getInstance(app).fetchAdContent(shown::add);
        for (int i = 0; i < 1000 && shown.isEmpty(); i++) {
            Thread.sleep(10);
            idle();
        }
        return shown.get(0);
    }

    /**
     * commit writes synchronously, so the entries are stored before the activity or the fetch
     * reads them.
     */
    private void cache(String imageUrl, byte[] image) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(ServiceMediator.AD_LAST_STORE_IMAGE_URL, imageUrl)
                .putString(ServiceMediator.AD_LAST_STORE_CONTENT_LINK, LINK)
                .putString(ServiceMediator.AD_LAST_STORE_IMAGE_BITMAP, Base64.getEncoder().encodeToString(image))
                .commit();
    }

    /**
     * Encodes a blank RGB image of the given size with ImageIO. The tests tell images apart only
     * by width.
     */
    private static byte[] image(int width, int height, String format) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), format, out);
        return out.toByteArray();
    }
}
