/*
 * Checks WebView file-access settings around each call to a void WebView method whose name starts
 * with load. It acts only when there is a host application and a WEBVIEWS config, and the caller
 * is not on that config's exception list. It then logs a secure or insecure event from three
 * file-access flags and, if the config is enabled, clears the flags and logs that too. aspectOf
 * hands out the single instance made at class initialization, and every normal return proceeds
 * with the caller's own arguments.
 */
package com.brisario.hooks;

import android.app.Application;
import android.util.Log;
import android.webkit.WebView;

import com.brisario.mobileprotect.IndividualConfig;
import com.brisario.mobileprotect.MobileProtect;
import com.brisario.mobileprotect.MobileProtectConfig;
import com.brisario.mobileprotect.model.MPEvent;
import com.brisario.mobileprotect.model.SdkEvent;

import java.util.HashMap;
import java.util.Iterator;

import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

import unnamed.MobileProtectLogging;

import strings.StringDecoder;

@Aspect
public class MobileProtectWebview {
    public static MobileProtectWebview ajc$perSingletonInstance;
    private static Throwable ajc$initFailureCause;

    static {
        // Catching Throwable keeps class initialization from failing; the instance then stays null
        // and aspectOf throws with the kept cause instead.
        try {
            ajc$postClinit();
        } catch (Throwable e) {
            ajc$initFailureCause = e;
        }
    }

    private static void ajc$postClinit() {
        ajc$perSingletonInstance = new MobileProtectWebview();
    }

    public static MobileProtectWebview aspectOf() {
        MobileProtectWebview aspectInstance = ajc$perSingletonInstance;
        if (aspectInstance == null) {
            throw new NoAspectBoundException(StringDecoder.decode(5815), ajc$initFailureCause);
        }
        return aspectInstance;
    }

    public static boolean hasAspect() {
        return ajc$perSingletonInstance != null;
    }

    /**
     * Runs Log.d and returns its int; MobileProtectWebview$AjcClosure1.run calls it and boxes the
     * result.
     */
    static final int d_aroundBody0(MobileProtectWebview aspectInstance, String tag, String message) {
        return Log.d(tag, message);
    }

    @Around("call(void android.webkit.WebView.load*(..))")
    public void aroundLoadFunctions(ProceedingJoinPoint joinPoint) throws Throwable {
        Application hostApplication = MobileProtect._hostApplication;
        if (hostApplication == null) {
            joinPoint.proceed(joinPoint.getArgs());
            return;
        }
        // Assumes MobileProtect._config is set whenever _hostApplication is. A missing WEBVIEWS
        // entry hands a decoded tag and message to MobileProtectLogging's advice and lets the load
        // proceed unchanged.
        IndividualConfig individualConfig = MobileProtect._config.getIndividualConfigMap().get(MobileProtectConfig.WEBVIEWS);
        if (individualConfig == null) {
            String tag = StringDecoder.decode(5816);
            String message = StringDecoder.decode(5817);
            MobileProtectLogging.aspectOf().ajc$around$MobileProtectLogging$5$8a6434b9(tag, message, new MobileProtectWebview$AjcClosure1(new Object[]{this, tag, message}));
            joinPoint.proceed(joinPoint.getArgs());
            return;
        }
        String invokingClassName = CallStackInspector.getInvokingClassName(Thread.currentThread().getStackTrace(), StringDecoder.decode(5818));
        Iterator<String> it = individualConfig.getExceptionList().iterator();
        boolean isExcepted = false;
        while (it.hasNext()) {
            // An entry matches when it contains the caller's name as a substring, e.g. entry
            // a.b.WebActivity excepts caller b.WebActivity.
            if (it.next().contains(invokingClassName)) {
                isExcepted = true;
                break;
            }
        }
        // Callers on the exception list are left untouched
        if (isExcepted) {
            joinPoint.proceed(joinPoint.getArgs());
            return;
        }
        // One payload, holding the caller's class name under a decoded key, is shared by every
        // event logged for this load.
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put(StringDecoder.decode(5819), invokingClassName);
        WebView webView = (WebView) joinPoint.getTarget();
        boolean allowFileAccess = webView.getSettings().getAllowFileAccess();
        boolean allowFileAccessFromFileURLs = webView.getSettings().getAllowFileAccessFromFileURLs();
        boolean allowUniversalAccessFromFileURLs = webView.getSettings().getAllowUniversalAccessFromFileURLs();
        // Secure only when all three flags are off; e.g. allowFileAccess true with the other two
        // false logs InsecureWebViewInitialized. The check runs before any change, so it reports
        // the app's own settings.
        if (!allowFileAccess && !allowFileAccessFromFileURLs && !allowUniversalAccessFromFileURLs) {
            SdkEvent.logNewEvent(new MPEvent.SecureWebView.Initialized(hashMap), hostApplication);
        } else {
            SdkEvent.logNewEvent(new MPEvent.InsecureWebViewInitialized(hashMap), hostApplication);
        }
        // When enabled, all three flags are cleared even if already off, so a secure WebView gets
        // both an Initialized and an InitializedByMP event.
        if (individualConfig.isEnabled()) {
            webView.getSettings().setAllowFileAccess(false);
            webView.getSettings().setAllowFileAccessFromFileURLs(false);
            webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
            SdkEvent.logNewEvent(new MPEvent.SecureWebView.InitializedByMP(hashMap), hostApplication);
        }
        joinPoint.proceed(joinPoint.getArgs());
    }
}
