/*
 * Hosts a full-screen WebView session for a native game and exposes static entry points that
 * native code calls. initialize stores the game's NativeActivity and starts the native side.
 * openWebView puts the URL, cache flag and credentials into an Intent and starts this activity on
 * the game's UI thread, and onCreate reads them back, configures the view and loads the page.
 * Status and events go back through the native setAsyncStatus and triggerEvent. Every close passes
 * through WEBVIEW_MESSAGE_CLOSE on a main-looper Handler, which clears the cache when asked, drops
 * the static reference to this instance and finishes it.
 */
package com.ixvetor.util;

import android.app.Activity;
import android.app.NativeActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.ixvetor.myteam2k26v2.R;

import strings.StringDecoder;

public class vcwebbridge extends Activity {

    static {
        // Static initializers run in textual order, so registering here happens before the decode
        // call that sets TAG below.
        StringDecoder.register(vcwebbridge.class, 43);
    }

    private final static String TAG = StringDecoder.decode(2688);

    /**
     * openWebView and openURLWithBrowser dereference this, so initialize must run before either
     * one.
     */
    private static NativeActivity mGameActivity = null;
    /**
     * Holds the live session activity from onCreate until its close message is handled;
     * openWebView uses it to close an existing session.
     */
    private static vcwebbridge mBridgeAcivity = null;

    /**
     * Values passed to native setAsyncStatus; NONE and NOT_AVAILABLE share the value 0.
     */
    static final int ASYNC_STATUS_NONE          = 0;
    static final int ASYNC_STATUS_SUCCESS       = 1;
    static final int ASYNC_STATUS_CANCELED      = -2;
    static final int ASYNC_STATUS_FAILED        = -3;
    static final int ASYNC_STATUS_PENDING       = 2;
    static final int ASYNC_STATUS_NOT_AVAILABLE = 0;

    /**
     * Event codes passed as the first argument of triggerEvent; a redirect carries the target URL.
     */
    static final int WEBVIEW_EVENT_CLOSE    = 0;
    static final int WEBVIEW_EVENT_REDIRECT = 1;

    /**
     * Values for Message.what handled by the handler from createHandler.
     */
    static final int WEBVIEW_MESSAGE_CLOSE   = 1;
    static final int WEBVIEW_MESSAGE_GO_BACK = 0;

    Handler mHandler   = null;
    private WebView mWebView = null;
    /**
     * Incremented by the client while a load is unfinished and reset when a new navigation starts
     * after a finished page; the back button consumes it.
     */
    int mRedirectedCount     = 0;

    String mChallengeUser = null;
    String mChallengePwd  = null;

    /**
     * Set by the client on a main-frame error and read before SUCCESS is reported.
     */
    boolean mHasPageError = false;
    /**
     * Set by cancelWebView and consumed once, then cleared, when the handler runs its next go-back
     * or close.
     */
    private boolean mClearCache = false;

    public native static boolean triggerEvent(int inEventType, String inString);
    public native static void setAsyncStatus(int inStatus);
    private static native boolean initBridge();
    private static native void deinitBridge();

    static {
        // Loading the library during class initialization binds the native methods before any
        // static method of this class can run.
        System.loadLibrary(StringDecoder.decode(2689));
    }

    public static void initialize(NativeActivity mainActivityObject) {
        try {
            mGameActivity = mainActivityObject;
            initBridge();
        } catch (Exception ex) {}
    }

    public static void deinitalize() {
        try{
            // Native teardown runs first, then any open session is asked to close, and only then
            // is the game activity reference dropped.
            deinitBridge();
            closeWebView();
            mGameActivity = null;
        } catch(Exception ex) {}
    }

    @Override
    //call setContentView and register the event handlers
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_layout);

        // Publishing the instance lets static closeWebView and openWebView reach this session's
        // handler.
        mBridgeAcivity = this;
        mWebView = findViewById(R.id.webview);
        mHandler = createHandler();

        boolean showGoBackButton = true;

        if (mWebView != null) {

            // API 30 and later hide the system bars through WindowInsetsController; older versions
            // use the deprecated visibility flags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowInsetsController windowInsetsController = mWebView.getWindowInsetsController();
                windowInsetsController.hide(WindowInsets.Type.statusBars());
                windowInsetsController.hide(WindowInsets.Type.navigationBars());
                windowInsetsController.hide(WindowInsets.Type.systemBars());

            } else {
                final int flags = View.SYSTEM_UI_FLAG_LOW_PROFILE |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE;

                if (flags != 0) {
                    mWebView.setSystemUiVisibility(flags);
                }

            }

            WebSettings webSettings = mWebView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);
            mWebView.setWebChromeClient(createWebChromeClient());
            mWebView.setWebViewClient(createWebViewClient());
            mWebView.setOnKeyListener(createKeyListener());

            //process call args
            Bundle args = getIntent().getExtras();
            String urlString = args.getString(StringDecoder.decode(2704));
            Byte clearCacheByte = args.getByte(StringDecoder.decode(2705), (byte) 0);
            boolean clearCache = (clearCacheByte != 0);
            String challengeUser = args.getString(StringDecoder.decode(2706), StringDecoder.decode(2707));
            String challengePwd = args.getString(StringDecoder.decode(2708), StringDecoder.decode(2707));

            // Both values must be non-empty for the auth handler to receive them; otherwise the
            // fields stay null.
            if (challengeUser.length() > 0 && challengePwd.length() > 0) {
                mChallengeUser = challengeUser;
                mChallengePwd = challengePwd;
            }

            if (clearCache) {
                // Runs before loadUrl so the new page starts without stored web data.
                clearFullCache();
            }

            // if this URL is a target there's no need for back button
            if (urlString.indexOf(StringDecoder.decode(2709)) != -1 || urlString.indexOf(StringDecoder.decode(2710)) != -1) {
                showGoBackButton = false;
            }

            // Loaded after the clients and key listener are attached, so every lifecycle callback
            // of this load reaches them.
            mWebView.loadUrl(urlString);
        }


        // When the URL matches either marker, neither button gets a click listener.
        if(showGoBackButton){
            Button btnBack = findViewById(R.id.button_back);
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mWebView != null && mHandler != null) {
                        // With redirects counted, one GO_BACK message is posted per redirect: a
                        // count of 3 posts three messages and leaves 0. With no redirects, or no
                        // history to go back to, the session is cancelled with cache clearing.
                        if (mRedirectedCount > 0 && mWebView.canGoBack()) {
                            while (mRedirectedCount > 0) {
                                mHandler.sendEmptyMessage(WEBVIEW_MESSAGE_GO_BACK);
                                --mRedirectedCount;
                            }
                            mRedirectedCount = 0;
                        } else {
                            cancelWebView(true);
                        }
                    }
                }
            });

            Button btnClose = findViewById(R.id.button_cancel);
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cancelWebView(true);
                }
            });
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public static void clearCache(){
        // Deletes all WebStorage data and all cookies, then flushes so the cookie removal is
        // persisted.
        WebStorage.getInstance().deleteAllData();
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
    }

    private void clearFullCache() {

        // Does nothing without a WebView, because the view's context and caches are needed below.
        if (mWebView == null) {
            return;
        }

        clearCache();
        mWebView.getContext().deleteDatabase(StringDecoder.decode(2700));
        mWebView.getContext().deleteDatabase(StringDecoder.decode(2701));
        mWebView.clearCache(true);
        mWebView.clearHistory();
        mWebView.clearFormData();
        mWebView.clearSslPreferences();
    }

    /**
     * Works only while a view and handler exist. It records the cache choice for the handler, then
     * queues the close message, so native code gets the close event and CANCELED status before the
     * queued close runs.
     */
    final void cancelWebView(boolean clearCache) {
        try {
            if (mWebView != null && mHandler != null) {
                mClearCache = clearCache;
                mHandler.sendEmptyMessage(WEBVIEW_MESSAGE_CLOSE);
                triggerEvent(WEBVIEW_EVENT_CLOSE, StringDecoder.decode(2699));
                setAsyncStatus(ASYNC_STATUS_CANCELED);
            }
        } catch (Exception ex) {}
    }

    @Override
    public void onBackPressed() {
        // The system back action cancels without clearing the cache, and super then finishes the
        // activity.
        cancelWebView(false);
        super.onBackPressed();
    }

    /**
     * Always returns true, even when starting the activity fails, because exceptions are
     * swallowed; the status is reset to NONE first.
     */
    public static boolean openWebView(String inURL, boolean inClearCache, String inChallengeUser, String inChallengePwd) {
        try {
            setAsyncStatus(ASYNC_STATUS_NONE);

            final String url = inURL;
            final Uri uri = Uri.parse(url);
            final boolean clearCache = inClearCache;
            final String challengeUser = inChallengeUser;
            final String challengePwd = inChallengePwd;

            // If a WebView is already running, close it before opening another
            if (mBridgeAcivity != null) {
                // The existing session is closed by message; its handler drops the static
                // reference once the message is handled.
                closeWebView();
            }

            mGameActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {

                        // An explicit component targeting this class, with the parsed URL as data;
                        // the extras carry the URL, the cache flag as byte 1 or 0, and the
                        // credentials.
                        Intent webViewIntent = new Intent(StringDecoder.decode(436), uri, mGameActivity, vcwebbridge.class);
                        Bundle args = new Bundle();
                        args.putString(StringDecoder.decode(437), url);
                        args.putByte(StringDecoder.decode(438), (byte) (clearCache ? 1 : 0));
                        args.putString(StringDecoder.decode(439), challengeUser);
                        args.putString(StringDecoder.decode(440), challengePwd);
                        webViewIntent.putExtras(args);

                        mGameActivity.startActivity(webViewIntent);
                    } catch (Exception ex) {}
                }
            });
        } catch (Exception ex) { }

        return true;
    }

    public static void closeWebView() {
        try {

            // Does nothing when no session is live or its handler is not yet created.
            if (mBridgeAcivity != null && mBridgeAcivity.mHandler != null) {
                mBridgeAcivity.mHandler.sendEmptyMessage(WEBVIEW_MESSAGE_CLOSE);
                setAsyncStatus(ASYNC_STATUS_NONE);
            }
        } catch (Exception ex) {}
    }

    public static String getCookie(String url) {
        CookieManager cookieManager = CookieManager.getInstance();
        //getting the cookie
        String cookie = cookieManager.getCookie(url);
        // A URL with no cookie returns the decoded default in place of null.
        return (cookie == null) ? StringDecoder.decode(2702) : cookie;
    }

    public static void clearCookie() {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookies(null);
        cookieManager.flush();
    }

    private WebViewClient createWebViewClient() {
        return new WebViewBridgeClient(this);
    }

    private WebChromeClient createWebChromeClient() {
        return new WebChromeClient() {
            private boolean mIsPageFinished = true;

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final android.webkit.JsResult result) {
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(view.getContext());
                builder.setMessage(message).setPositiveButton(StringDecoder.decode(470), null);
                builder.setCancelable(false);
                android.app.AlertDialog dialog = builder.create();
                dialog.show();
                result.confirm();
                return true;
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }

        };
    }

    private Handler createHandler() {
        // Bound to the main looper, so messages from any thread run on the UI thread;
        // runOnUiThread then executes the runnable immediately.
        return new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case WEBVIEW_MESSAGE_GO_BACK:
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mWebView != null) {
                                    // Each GO_BACK message moves back one history entry.
                                    mWebView.goBack();
                                    if (mClearCache) {
                                        mClearCache = false;
                                        clearFullCache();
                                    }
                                }
                            }
                        });
                        break;

                    case WEBVIEW_MESSAGE_CLOSE:
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The view is nulled below, so after the first close any further
                                // close messages do nothing; for example, a cancel followed by
                                // closeWebView finishes the activity once.
                                if (mWebView != null) {

                                    if (mClearCache) {
                                        mClearCache = false;
                                        clearFullCache();
                                    }
                                    // Cleared before finish so a later openWebView does not try to
                                    // close this finished instance.
                                    mBridgeAcivity = null;

                                    mChallengeUser = null;
                                    mChallengePwd = null;

                                    mWebView = null;

                                    finish();
                                }
                            }
                        });
                        break;
                }
            }
        };
    }

    private View.OnKeyListener createKeyListener() {
        return new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // if the back button was pressed, then return
                if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
                    cancelWebView(true);
                    return true;
                }
                return false;
            }
        };
    }

    public static void openURLWithBrowser(String url) {
        Uri uri = Uri.parse(url);
        Intent i = new Intent(StringDecoder.decode(2703), uri);
        // NEW_TASK lets the external viewer start in its own task; exceptions from a missing game
        // activity or a missing viewer are not caught here.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mGameActivity.startActivity(i);
    }

}
