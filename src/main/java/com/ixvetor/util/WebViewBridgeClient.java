/*
 * Runs the page lifecycle of the bridge's WebView and reports it to the owning vcwebbridge.
 * onPageStarted marks a load as pending, and onPageFinished marks it successful unless a
 * main-frame error was recorded; some finished URLs close the view. Link navigation is first
 * offered to the native triggerEvent, and a refusal posts a close message to the bridge's handler.
 * The client shares mHasPageError, mRedirectedCount, the handler and the stored credentials with
 * the bridge, and its own mIsPageFinished flag tells redirect counting whether a load is still in
 * flight.
 */
package com.ixvetor.util;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URL;

import strings.StringDecoder;

class WebViewBridgeClient extends WebViewClient {
    /**
     * Starts true, so a navigation before any page has started still resets the bridge's redirect
     * counter in shouldOverrideUrlLoading.
     */
    private boolean mIsPageFinished = true;
    final vcwebbridge bridge;

    WebViewBridgeClient(vcwebbridge inBridge) {
        bridge = inBridge;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        try {
            // Cleared before the load proceeds, so history updates during this load count as
            // redirects until onPageFinished sets it again.
            mIsPageFinished = false;
            bridge.setAsyncStatus(vcwebbridge.ASYNC_STATUS_PENDING);
            super.onPageStarted(view, url, favicon);
        } catch (Exception ex) {}
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        try {
            super.onPageFinished(view, url);
            mIsPageFinished = true;
            // onPageFinished still fires after a failed load, so the error flag set by
            // onReceivedError or onReceivedHttpError keeps a failed page from being reported as a
            // success.
            if (!bridge.mHasPageError) {
                bridge.setAsyncStatus(vcwebbridge.ASYNC_STATUS_SUCCESS);
            }

            // For URLs that contain this marker, only the fragment decides: the view closes with
            // cache clearing when the fragment starts with the second marker, and a URL with no
            // fragment stays open.
            if (url.indexOf(StringDecoder.decode(481)) != -1) {
                // A malformed URL throws here, and the outer catch then skips the close.
                URL mTestURL = new URL(url);
                String ref = mTestURL.getRef();
                if (ref != null) {
                    if (ref.startsWith(StringDecoder.decode(482))) {
                        bridge.cancelWebView(true);
                    }
                }
            } else if (url.indexOf(StringDecoder.decode(483)) != -1 || url.equals(StringDecoder.decode(484))) {
                // Any URL containing the third marker, or equal to the fourth string, closes the
                // view with cache clearing whatever its fragment.
                bridge.cancelWebView(true);
            }
        } catch (Exception ex) {

        }
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        super.doUpdateVisitedHistory(view, url, isReload);

        // If the page was redirected when a WebView tries to load any url
        // doUpdateVisitedHistory will be called more than once, therefore
        // onPageFinished method can be called to set mIsPageFinished = true
        // so, count the number of visited urls that redirected
        if (!mIsPageFinished) {
            // The back button in the bridge reads this count and posts one go-back message for
            // each counted redirect.
            ++bridge.mRedirectedCount;
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        try {
            // http and https URLs are always handled here and the method returns true, so WebView
            // never loads them itself: the view loads the URL only if native code accepts the
            // redirect event, and otherwise a close message is posted.
            if (URLUtil.isNetworkUrl(url)) {
                // A navigation that begins after a page has finished starts a new redirect chain,
                // so the count restarts from zero.
                if (mIsPageFinished) {
                    bridge.mRedirectedCount = 0;
                }
                if (bridge.triggerEvent(vcwebbridge.WEBVIEW_EVENT_REDIRECT, url)) {
                    view.loadUrl(url);
                } else {
                    bridge.mHandler.sendEmptyMessage(vcwebbridge.WEBVIEW_MESSAGE_CLOSE);
                }
                return true;
            } else {

                // For other schemes, a refusal from native code closes the view; an accepted URL
                // falls through to WebView's default handling.
                if (!bridge.triggerEvent(vcwebbridge.WEBVIEW_EVENT_REDIRECT, url)) {
                    if (mIsPageFinished) {
                        bridge.mRedirectedCount = 0;
                    }
                    bridge.mHandler.sendEmptyMessage(vcwebbridge.WEBVIEW_MESSAGE_CLOSE);
                    return true;
                }

                return super.shouldOverrideUrlLoading(view, url);
            }
        } catch (Exception ex) {
            // Any exception falls back to default WebView handling rather than blocking the
            // navigation.
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // The request-based overload delegates to the string version, so both callback forms share
        // one decision path.
        String url = request.getUrl().toString();
        return this.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        try {
            super.onReceivedError(view, request, error);
            // Only main-frame failures end the session; errors on images, scripts and other
            // subresources are ignored.
            if (request.isForMainFrame()) {
                bridge.mHasPageError = true;
                bridge.finish();
                bridge.setAsyncStatus(vcwebbridge.ASYNC_STATUS_FAILED);
            }
        } catch (Exception ex) {

        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        try {
            super.onReceivedHttpError(view, request, errorResponse);
            int httpStatusCode = errorResponse.getStatusCode();
            if (request.isForMainFrame()) {
                // Status codes below 400 are not treated as failures; for example, a main-frame
                // 404 marks an error, finishes the activity and reports FAILED.
                if (httpStatusCode >= 400) {
                    bridge.mHasPageError = true;
                    bridge.finish();
                    bridge.setAsyncStatus(vcwebbridge.ASYNC_STATUS_FAILED);
                }
            }
        } catch (Exception ex) {}
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // WebView's default handling cancels the load on an SSL error.
        super.onReceivedSslError(view, handler, error);
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        if (handler != null) {
            // The bridge stores credentials only when both values are non-empty, so this proceeds
            // only with a complete pair.
            if (bridge.mChallengeUser != null && bridge.mChallengePwd != null) {
                handler.proceed(bridge.mChallengeUser, bridge.mChallengePwd);
            }
        }
        super.onReceivedHttpAuthRequest(view, handler, host, realm);
    }

}
