/*
 * Filters what a WebView permission request exposes to the app's handler. Around the execution of
 * any void onPermissionRequest(PermissionRequest), each requested resource matching one of two
 * decoded names is logged as a sensitive API request with the caller's class. It is then dropped
 * and logged as blocked when its MICROPHONE_ACCESS or CAMERA config exists and is enabled. The
 * handler receives an MPPermissionRequest that reports only the kept resources and forwards grant
 * and deny to the original. If the filtering throws, the error is logged and the handler gets the
 * original arguments.
 */
package com.brisario.hooks;

import android.app.Application;
import android.net.Uri;
import android.util.Log;
import android.webkit.PermissionRequest;

import com.brisario.mobileprotect.IndividualConfig;
import com.brisario.mobileprotect.MobileProtect;
import com.brisario.mobileprotect.MobileProtectConfig;
import com.brisario.mobileprotect.model.MPEvent;
import com.brisario.mobileprotect.model.SdkEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

import strings.StringDecoder;

@Aspect
public class WebViewHook {
    public static WebViewHook ajc$perSingletonInstance;
    private static Throwable ajc$initFailureCause;

    static {
        try {
            ajc$postClinit();
        } catch (Throwable e) {
            ajc$initFailureCause = e;
        }
    }

    private static void ajc$postClinit() {
        ajc$perSingletonInstance = new WebViewHook();
    }

    public static WebViewHook aspectOf() {
        WebViewHook aspectInstance = ajc$perSingletonInstance;
        if (aspectInstance == null) {
            throw new NoAspectBoundException(StringDecoder.decode(1064), ajc$initFailureCause);
        }
        return aspectInstance;
    }

    public static boolean hasAspect() {
        return ajc$perSingletonInstance != null;
    }

    /**
     * execution() with args() matches the method body in any class declaring this signature and
     * binds its argument to permissionRequest.
     */
    @Around("execution(void onPermissionRequest(android.webkit.PermissionRequest)) && args(permissionRequest)")
    public void aroundOnPermissionRequest(ProceedingJoinPoint joinPoint, PermissionRequest permissionRequest) throws Throwable {
        Object[] args = joinPoint.getArgs();
        Object[] filteredArgs;
        try {
            Application hostApplication = MobileProtect._hostApplication;
            // A mutable copy, since Arrays.asList is fixed-size; the loop walks the original
            // array, so removals never disturb the iteration.
            ArrayList<String> filteredResources = new ArrayList<>(Arrays.asList(permissionRequest.getResources()));
            // Without a host application nothing is logged or removed, yet the handler still gets
            // a wrapper listing every resource.
            if (hostApplication != null) {
                HashMap<String, IndividualConfig> individualConfigMap = MobileProtect._config.getIndividualConfigMap();
                String invokingClassName = CallStackInspector.getInvokingClassName(Thread.currentThread().getStackTrace(), StringDecoder.decode(1065));
                for (String resource : permissionRequest.getResources()) {
                    if (resource.equals(StringDecoder.decode(1066))) {
                        boolean isMicrophoneBlocked = false;
                        // Blocked only when the key is present and enabled; a missing key means
                        // the request is logged but kept.
                        if (individualConfigMap.containsKey(MobileProtectConfig.MICROPHONE_ACCESS) && individualConfigMap.get(MobileProtectConfig.MICROPHONE_ACCESS).isEnabled()) {
                            isMicrophoneBlocked = true;
                        }
                        HashMap<String, String> hashMap = new HashMap<>();
                        hashMap.put(StringDecoder.decode(1068), StringDecoder.decode(1069));
                        hashMap.put(StringDecoder.decode(1067), invokingClassName);
                        // The same map, with a decoded kind value and the caller, backs both the
                        // Requested and the Blocked event.
                        SdkEvent.logNewEvent(new MPEvent.SensitiveApi.Requested(hashMap), hostApplication);
                        if (isMicrophoneBlocked) {
                            // remove takes out one occurrence, so a resource listed twice is
                            // removed and logged once per occurrence.
                            filteredResources.remove(resource);
                            SdkEvent.logNewEvent(new MPEvent.SensitiveApi.Blocked(hashMap), hostApplication);
                        }
                    } else if (resource.equals(StringDecoder.decode(1070))) {
                        boolean isCameraBlocked = false;
                        if (individualConfigMap.containsKey(MobileProtectConfig.CAMERA) && individualConfigMap.get(MobileProtectConfig.CAMERA).isEnabled()) {
                            isCameraBlocked = true;
                        }
                        HashMap<String, String> hashMap2 = new HashMap<>();
                        hashMap2.put(StringDecoder.decode(1068), StringDecoder.decode(1071));
                        hashMap2.put(StringDecoder.decode(1067), invokingClassName);
                        SdkEvent.logNewEvent(new MPEvent.SensitiveApi.Requested(hashMap2), hostApplication);
                        if (isCameraBlocked) {
                            filteredResources.remove(resource);
                            SdkEvent.logNewEvent(new MPEvent.SensitiveApi.Blocked(hashMap2), hostApplication);
                        }
                    }
                }
            }
            filteredArgs = new Object[]{new MPPermissionRequest(permissionRequest, filteredResources.toArray(new String[0]))};
        } catch (Throwable exception) {
            try {
                Log.e(StringDecoder.decode(1072), StringDecoder.decode(1073), exception);
            } finally {
                // In finally so the handler still runs if Log.e throws; that exception then
                // propagates after proceed.
                joinPoint.proceed(args);
            }
            return;
        }
        // Outside the try, so an exception from the handler itself propagates instead of
        // triggering a second proceed.
        joinPoint.proceed(filteredArgs);
    }

    /**
     * Reports the filtered resources. getOrigin, grant and deny go to the wrapped request, and
     * grant forwards only the resources of the array that the filtered list still holds.
     */
    private static class MPPermissionRequest extends PermissionRequest {
        PermissionRequest mPermissionRequest;
        String[] mResources;

        public MPPermissionRequest(PermissionRequest permissionRequest, String[] resources) {
            this.mResources = resources;
            this.mPermissionRequest = permissionRequest;
        }

        @Override // android.webkit.PermissionRequest
        public Uri getOrigin() {
            return this.mPermissionRequest.getOrigin();
        }

        @Override // android.webkit.PermissionRequest
        public String[] getResources() {
            return this.mResources;
        }

        @Override // android.webkit.PermissionRequest
        public void grant(String[] resources) {
            ArrayList<String> grantedResources = new ArrayList<>(Arrays.asList(resources));
            // Keeps the handler's order and drops anything filtered out; e.g. with kept [A],
            // granting [A, B] forwards only [A].
            grantedResources.retainAll(Arrays.asList(this.mResources));
            this.mPermissionRequest.grant(grantedResources.toArray(new String[0]));
        }

        @Override // android.webkit.PermissionRequest
        public void deny() {
            this.mPermissionRequest.deny();
        }
    }
}
