/*
 * Checks three rules of the app in a test host. The first is which endpoint URL Config returns,
 * which follows the stored endpoint type. The second is which title and button texts AppReceiver
 * takes from a push broadcast, and how it keeps its arrival flag. The third is where the back
 * button leads from e-store pages. Each test sets up preferences, locale or web view history, acts
 * once and reads the result back from static fields or the web view.
 */
package com.ixtatia.mmp.cn.lightapp.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.view.View;

import com.baidu.android.pushservice.PushMessageReceiver;
import com.ixtatia.mmp.cn.lightapp.v2.controller.AppReceiver;

import java.util.Locale;

import org.junit.Test;

/** The rules and branches that the jobs rest on. */
public class RulesTest extends AppTestCase {
    /**
     * The page that back leads to after the login answer, and again after the order history that
     * followed order details.
     */
    private static final String CONTRACT =
            "https://portal.lightapp.example/wps/myportal/mmp/home/assistme/assistmecontent/servicecontract";

    @Test
    public void endpointFollowsTheEndpointTypeSetting() {
        assertEquals(PORTAL, Config.getConfiguredUrl(app));
        // commit writes synchronously, so the next getConfiguredUrl call already sees
        // "endpoint_int" and returns that string resource instead of PORTAL.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(Config.ENDPOINT_TYPE, "endpoint_int").commit();
        assertEquals(app.getString(R.string.endpoint_int), Config.getConfiguredUrl(app));
    }

    @Test
    public void pushTextsFollowTheLanguageAndAPayloadMissingAKeyLeavesIsArrived() {
        push(PushMessageReceiver.ACTION_NOTIFICATION_ARRIVED, payload(PORTAL, "true"));
        assertEquals("News", AppReceiver.TITLE); // no stored language: the system's en_US
        assertTrue(AppReceiver.IS_ARRIVED);

        Config.setLocale(app, Locale.SIMPLIFIED_CHINESE);
        // Dropping the internal key from the payload still leaves IS_ARRIVED true, as the first
        // push set it.
        push(PushMessageReceiver.ACTION_NOTIFICATION_CLICKED, payload(PORTAL, "true").replace(",\"internal\":\"true\"", ""));
        assertEquals("cn-News", AppReceiver.TITLE);
        assertEquals("cn-Open", AppReceiver.BUTTON);
        assertTrue(AppReceiver.IS_ARRIVED);
    }

    @Test
    public void backOnEstorePagesTakesTheirSpecialSteps() {
        View back = start().findViewById(R.id.back_button);
        // Each pushed URL becomes the newest history entry, so pay-result is the page that back
        // starts from.
        history(CONTRACT, ESTORE + "sc-booking", ESTORE + "pay-confirm", ESTORE + "ciamanswer", ESTORE + "pay-result");
        back.performClick(); // after the login answer: back to the service contract page
        assertEquals(CONTRACT, webView().getUrl());

        history(ESTORE + "sc-dealers", "https://estore.mercedes-benz.example:8443/sc-order-detail/7");
        back.performClick(); // from order details: the order history on the same host
        // The order history keeps the host and port of the detail page, here 8443, and adds
        // hide=true.
        assertEquals("https://estore.mercedes-benz.example:8443/my-account/sc-orders?hide=true", loaded());
        // Pushing the loaded URL makes the order history the current page for the next click.
        history(loaded());
        back.performClick(); // from the order history after details: the service contract page
        assertEquals(CONTRACT, webView().getUrl());

        history(ESTORE + "sc-dealers", ESTORE + "cities");
        back.performClick(); // other e-store pages: one step
        assertEquals(ESTORE + "sc-dealers", webView().getUrl());
    }

    /**
     * Entries are appended to the history already in the web view.
     */
    private static void history(String... urls) {
        for (String url : urls) {
            shadowOf(webView()).pushEntryToHistory(url);
        }
    }
}
