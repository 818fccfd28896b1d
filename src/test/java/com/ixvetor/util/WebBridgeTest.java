/*
 * Tests the web page bridge under Robolectric by driving it the way the engine does, through
 * static calls and the page's own callbacks. Each test starts a fresh game activity and opens
 * pages through open(), which checks the launch intent and then builds the page activity from it.
 * The tests then press buttons, fire WebViewClient callbacks by hand and call the static cookie,
 * cache and browser methods. After each step they check the status and event that EngineProbe last
 * recorded.
 */
package com.ixvetor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.ixvetor.myteam2k26v2.R;
import com.ixvetor.myteam2k26v2.gameactivity;

import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import strings.StringDecoder;

/** vcwebbridge and WebViewBridgeClient, driven by the engine's static calls. */
@RunWith(RobolectricTestRunner.class)
public class WebBridgeTest {
    private static final String URL = "https://example.com/page";
    /**
     * The tests read launch intents from this activity's shadow, so they rely on the bridge
     * starting its activities from the game.
     */
    private gameactivity game;

    @Before
    public void setUp() {
        // Built and taken through setup() before each test, so no page or started intent carries
        // over between tests.
        game = Robolectric.buildActivity(gameactivity.class).setup().get();
    }

    /** openWebView's launch intent, then the page activity built from it. */
    private vcwebbridge open(String url) {
        // With no extra options and empty strings, openWebView must accept the URL and report
        // status 0 at once, before any page exists.
        assertTrue(vcwebbridge.openWebView(url, false, "", ""));
        assertEquals(0, EngineProbe.lastAsyncStatus());
        // getNextStartedActivity removes the intent it returns, so each open() reads only its own
        // launch.
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(vcwebbridge.class.getName(), started.getComponent().getClassName());
        assertEquals(Uri.parse(url), started.getData());
        assertEquals(url, started.getStringExtra(StringDecoder.decode(437)));
        // openWebView writes the extras under ids 437-440 and onCreate reads them under ids
        // 2704-2708: hidden strings, so here the same values are put under the keys onCreate reads.
        Intent intent = new Intent(started)
                .putExtra(StringDecoder.decode(2704), url)
                .putExtra(StringDecoder.decode(2705), (byte) 0);
        // setup() runs onCreate, which reads the extras put just above, so the page loads the URL
        // at once.
        return Robolectric.buildActivity(vcwebbridge.class, intent).setup().get();
    }

    /**
     * Only the URL and the main-frame flag vary; the rest describes a plain GET with no redirect,
     * gesture or headers.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void openWebViewShowsThePageAndItsButtonsCancel() {
        // The cookie is set before opening so that the check after cancelling shows the button
        // removed it.
        CookieManager.getInstance().setCookie(URL, "session=1");
        vcwebbridge page = open(URL);
        WebView webView = page.findViewById(R.id.webview);
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
        assertNotNull(shadowOf(webView).getWebViewClient());
        // Joining both labels checks the two buttons' texts in one assertion.
        assertEquals(page.getString(R.string.button_back) + page.getString(R.string.button_cancel),
                "" + ((Button) page.findViewById(R.id.button_back)).getText() + ((Button) page.findViewById(R.id.button_cancel)).getText());

        page.findViewById(R.id.button_cancel).performClick();
        // Cancelling reports status -2 and event 2699 straight away.
        assertEquals(-2, EngineProbe.lastAsyncStatus());
        assertEquals(StringDecoder.decode(2699), EngineProbe.lastEvent());
        // The page only finishes once the main looper runs its queued tasks, so the check must
        // come after idling.
        ShadowLooper.idleMainLooper();
        assertTrue(page.isFinishing());
        // The buttons close with the cache and cookies cleared.
        assertEquals(StringDecoder.decode(2702), vcwebbridge.getCookie(URL));

        // The device's back key cancels too, but keeps them.
        CookieManager.getInstance().setCookie(URL, "session=2");
        // A new page is opened because the first has finished.
        vcwebbridge pressed = open(URL);
        pressed.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(-2, EngineProbe.lastAsyncStatus());
        assertTrue(pressed.isFinishing());
        // The back key leaves the cookie, unlike the cancel button above.
        assertEquals("session=2", vcwebbridge.getCookie(URL));

        // Back with no redirect recorded closes the page too.
        vcwebbridge second = open(URL);
        // No history entries were pushed, so back has nothing to step over and closes the page
        // with status -2.
        second.findViewById(R.id.button_back).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(-2, EngineProbe.lastAsyncStatus());
        assertTrue(second.isFinishing());
    }

    @Test
    public void closeAndReopenCloseTheOpenPage() {
        vcwebbridge page = open(URL);
        // The static close reports 0 at once, but the page only finishes after the looper runs.
        vcwebbridge.closeWebView();
        assertEquals(0, EngineProbe.lastAsyncStatus());
        ShadowLooper.idleMainLooper();
        assertTrue(page.isFinishing());

        vcwebbridge first = open(URL);
        // Opening a second page while one is open finishes the first and keeps the new one.
        vcwebbridge second = open("https://example.com/other");
        ShadowLooper.idleMainLooper();
        assertTrue(first.isFinishing());
        assertFalse(second.isFinishing());
    }

    @Test
    public void redirectIsSentToTheEngineAndBackStepsOverIt() {
        vcwebbridge page = open(URL);
        WebView webView = page.findViewById(R.id.webview);
        ShadowWebView shadow = shadowOf(webView);
        WebViewClient client = shadow.getWebViewClient();
        String next = "https://example.com/next";

        client.onPageStarted(webView, URL, null);
        // onPageStarted moves the status to 2; onPageFinished later moves it to 1.
        assertEquals(2, EngineProbe.lastAsyncStatus());
        // Returning true means the client handles the navigation itself: it passes the new URL to
        // the engine as the event and loads it into the same WebView.
        assertTrue(client.shouldOverrideUrlLoading(webView, request(next, true)));
        assertEquals(next, EngineProbe.lastEvent());
        assertEquals(next, shadow.getLastLoadedUrl());
        client.doUpdateVisitedHistory(webView, next, false);
        client.onPageFinished(webView, next);
        assertEquals(1, EngineProbe.lastAsyncStatus());

        // The WebView engine keeps the history: here the shadow's, with the page and its redirect.
        shadow.pushEntryToHistory(URL);
        shadow.pushEntryToHistory(next);
        page.findViewById(R.id.button_back).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(page.isFinishing());
    }

    @Test
    public void mainFrameHttpErrorFailsThePage() {
        vcwebbridge page = open(URL);
        WebView webView = page.findViewById(R.id.webview);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        client.onPageStarted(webView, URL, null);
        // A 500 for an image that is not the main frame is ignored and the page stays open.
        client.onReceivedHttpError(webView, request(URL + "/logo.png", false),
                new WebResourceResponse("image/png", "utf-8", 500, "Server Error", null, null));
        assertFalse(page.isFinishing());
        // A 404 on the main frame finishes the page at once with status -3.
        client.onReceivedHttpError(webView, request(URL, true),
                new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null));
        assertTrue(page.isFinishing());
        assertEquals(-3, EngineProbe.lastAsyncStatus());
        // A finish after the error does not turn the page into a success.
        client.onPageFinished(webView, URL);
        // The status stays -3: a late onPageFinished does not replace it with 1.
        assertEquals(-3, EngineProbe.lastAsyncStatus());
    }

    @Test
    public void cookiesCacheAndBrowser() {
        CookieManager.getInstance().setCookie(URL, "session=1");
        assertEquals("session=1", vcwebbridge.getCookie(URL));
        // clearCookie and clearCache each remove the cookie, and getCookie then gives hidden
        // string 2702.
        vcwebbridge.clearCookie();
        assertEquals(StringDecoder.decode(2702), vcwebbridge.getCookie(URL));
        CookieManager.getInstance().setCookie(URL, "session=2");
        vcwebbridge.clearCache();
        assertEquals(StringDecoder.decode(2702), vcwebbridge.getCookie(URL));

        vcwebbridge.openURLWithBrowser(URL);
        Intent browser = shadowOf(game).getNextStartedActivity();
        assertEquals(Uri.parse(URL), browser.getData());
        // The browser launch uses hidden action 2703 with the page URL as its data.
        assertEquals(StringDecoder.decode(2703), browser.getAction());
        // The browser is launched with FLAG_ACTIVITY_NEW_TASK set.
        assertTrue((browser.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The call starts exactly one activity, so no second intent is queued.
        assertNull(shadowOf(game).getNextStartedActivity());
    }
}
