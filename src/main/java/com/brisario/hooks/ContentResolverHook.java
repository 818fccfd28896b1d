/*
 * Intercepts calls to three ContentResolver.query overloads and, for certain media, contacts,
 * calendar, call-log and download URIs, may return null in place of the Cursor. Each advice asks
 * shouldBlock. shouldBlock finds the calling class through CallStackInspector, maps the uri to a
 * QueryTypeAccess, and forEvent looks up that type's IndividualConfig in MobileProtect._config.
 * forEvent skips excluded callers, logs a Requested event and reports whether the config is
 * enabled, and shouldBlock then logs a Blocked event. State shared across calls is the static
 * MobileProtect._hostApplication and _config, and one eventArgs map is filled across both methods.
 */
package com.brisario.hooks;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.provider.CallLog;
import android.provider.MediaStore;
import android.util.Log;

import com.brisario.mobileprotect.IndividualConfig;
import com.brisario.mobileprotect.MobileProtect;
import com.brisario.mobileprotect.MobileProtectConfig;
import com.brisario.mobileprotect.model.MPEvent;
import com.brisario.mobileprotect.model.SdkEvent;

import java.util.HashMap;

import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

import strings.StringDecoder;

@Aspect
public class ContentResolverHook {

    public static ContentResolverHook ajc$perSingletonInstance;
    /**
     * Keeps any exception from creating the singleton so aspectOf can report it as the cause.
     */
    private static Throwable initFailure;
    static {
        try {
            initSingleton();
        } catch (Throwable initFailure) {
            ContentResolverHook.initFailure = initFailure;
        }
    }

    private static void initSingleton() {
        ajc$perSingletonInstance = new ContentResolverHook();
    }

    /**
     * Returns the single instance made in the static block, or throws NoAspectBoundException
     * carrying initFailure when that creation failed.
     */
    public static ContentResolverHook aspectOf() {
        if (ajc$perSingletonInstance == null) {
            throw new NoAspectBoundException(StringDecoder.decode(5602), initFailure);
        }
        return ajc$perSingletonInstance;
    }

    public static boolean hasAspect() {
        return ajc$perSingletonInstance != null;
    }

    /**
     * Pairs each MobileProtectConfig key with the label written into the event map;
     * DOWNLOAD_ACCESS_TYPE serves three different download and file URIs.
     */
    public enum QueryTypeAccess {
        PHOTO_ACCESS_TYPE(MobileProtectConfig.PHOTO_ACCESS, "PHOTO_ACCESS"),
        VIDEO_ACCESS_TYPE(MobileProtectConfig.VIDEO_ACCESS, "VIDEO"),
        DOWNLOAD_ACCESS_TYPE(MobileProtectConfig.DOWNLOAD_ACCESS, "DOWNLOADS"),
        CALENDAR_ACCESS_TYPE(MobileProtectConfig.CALENDAR_ACCESS, "CALENDAR"),
        CONTACTS_ACCESS_TYPE(MobileProtectConfig.CONTACTS, "CONTACTS"),
        AUDIO_ACCESS_TYPE(MobileProtectConfig.AUDIO_ACCESS, "AUDIO"),
        CALL_LOG_ACCESS_TYPE(MobileProtectConfig.CALL_LOG_ACCESS, "CALL_LOG");

        final String mobileProtectConfigKey;
        final String sensitiveApiName;

        QueryTypeAccess(String mobileProtectConfigKey, String sensitiveApiName) {
            this.mobileProtectConfigKey = mobileProtectConfigKey;
            this.sensitiveApiName = sensitiveApiName;
        }
    }

    /**
     * A blocked query returns null to the caller instead of a Cursor; otherwise the call proceeds
     * with its original arguments unchanged.
     */
    @Around("call(android.database.Cursor android.content.ContentResolver.query(android.net.Uri, String[], android.os.Bundle, android.os.CancellationSignal)) && args(uri, projection, queryArgs, cancellationSignal)")
    public Object aroundQuery(ProceedingJoinPoint joinPoint, Uri uri, String[] projection,
                              Bundle queryArgs, CancellationSignal cancellationSignal )
        throws Throwable {
            if (shouldBlock(uri)) {
                return null;
            }
            return joinPoint.proceed(joinPoint.getArgs());
    }

    @Around("call(android.database.Cursor android.content.ContentResolver.query(android.net.Uri, String[], String, String[], String)) && args(uri, projection, selection, selectionArgs, sortOrder)")
    public Object aroundQuery(ProceedingJoinPoint joinPoint, Uri uri, String[] projection,
                              String selection, String[] selectionArgs, String sortOrder )
        throws Throwable {
            if (shouldBlock(uri)) {
                return null;
            }
            return joinPoint.proceed(joinPoint.getArgs());
    }

    @Around("call(android.database.Cursor android.content.ContentResolver.query(android.net.Uri, String[], String, String[], String, android.os.CancellationSignal)) && args(uri, projection, selection, selectionArgs, sortOrder, cancellationSignal)")
    public Object aroundQuery(ProceedingJoinPoint joinPoint, Uri uri, String[] projection,
                              String selection, String[] selectionArgs, String sortOrder,
                              CancellationSignal cancellationSignal )
        throws Throwable {
            if (shouldBlock(uri)) {
                return null;
            }
            return joinPoint.proceed(joinPoint.getArgs());
    }

    /**
     * Returns false without checking anything while no host application is set. The else-if chain
     * takes the first matching branch, so each uri maps to at most one access type.
     */
    private boolean shouldBlock(Uri uri) {
        Application hostApplication = MobileProtect._hostApplication;
        if (hostApplication == null) {
            return false;
        }
        HashMap<String, String> eventArgs = new HashMap<>();
        // Get the invoking Class Name of the query
        StackTraceElement[] currentStackTrace = Thread.currentThread().getStackTrace();
        String invokingClassName = CallStackInspector.getInvokingClassName(
            currentStackTrace,
            StringDecoder.decode(5607)
        );
        eventArgs.put(
            StringDecoder.decode(5608),
            invokingClassName
        );

        boolean isEnabledAndListed = false;
        // A null uri or a uri with no authority throws NullPointerException in the comparisons. So
        // does a null _config or exception list inside forEvent, and the catch below turns every
        // such case into no block.
        try {
            if (uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) {
                isEnabledAndListed = forEvent(uri, invokingClassName, eventArgs,
                    hostApplication, QueryTypeAccess.PHOTO_ACCESS_TYPE);
            }
            else if (uri.equals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI)) {
                isEnabledAndListed = forEvent(uri, invokingClassName, eventArgs,
                    hostApplication, QueryTypeAccess.VIDEO_ACCESS_TYPE);
            }
            else if (uri.getAuthority().equals(StringDecoder.decode(5609))) {
                isEnabledAndListed = forEvent(uri, invokingClassName, eventArgs,
                    hostApplication, QueryTypeAccess.CONTACTS_ACCESS_TYPE);
            }
            else if (uri.getAuthority().equals(StringDecoder.decode(5610))) {
                isEnabledAndListed = forEvent(uri, invokingClassName, eventArgs,
                    hostApplication, QueryTypeAccess.CALENDAR_ACCESS_TYPE);
            }
            else if (uri.equals(CallLog.Calls.CONTENT_URI) || uri.equals(CallLog.Calls.CONTENT_URI_WITH_VOICEMAIL)) {
                isEnabledAndListed = forEvent(uri, invokingClassName, eventArgs,
                    hostApplication, QueryTypeAccess.CALL_LOG_ACCESS_TYPE);
            }
            else if (uri.equals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)) {
                isEnabledAndListed = forEvent(uri, invokingClassName, eventArgs,
                    hostApplication, QueryTypeAccess.AUDIO_ACCESS_TYPE);
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    && uri.equals(MediaStore.Downloads.EXTERNAL_CONTENT_URI)) {
                isEnabledAndListed = forEvent(uri, invokingClassName, eventArgs,
                    hostApplication, QueryTypeAccess.DOWNLOAD_ACCESS_TYPE);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    && uri.equals(MediaStore.Downloads.getContentUri(StringDecoder.decode(5611)))) {
                isEnabledAndListed = forEvent(uri, invokingClassName, eventArgs,
                    hostApplication, QueryTypeAccess.DOWNLOAD_ACCESS_TYPE);
            } else if (uri.equals(MediaStore.Files.getContentUri(StringDecoder.decode(5611)))) {
                isEnabledAndListed = forEvent(uri, invokingClassName, eventArgs,
                    hostApplication, QueryTypeAccess.DOWNLOAD_ACCESS_TYPE);
            }
        }
        catch (NullPointerException ignored) {}

        // Blocking needs forEvent to report an enabled config and a non-null value in eventArgs
        // under this key; otherwise the query proceeds and only the Requested event, if any, is
        // recorded.
        if (isEnabledAndListed && eventArgs.get(StringDecoder.decode(5612)) != null) {
            // This passes the same map instance that forEvent already passed to the Requested
            // event.
            SdkEvent.logNewEvent(
                new MPEvent.SensitiveApi.Blocked(eventArgs),
                hostApplication
            );
            return true;
        }
        return false;
    }

    /**
     * Returns false and logs no event when the access type has no IndividualConfig or the caller
     * is excluded. Otherwise it adds the access label to eventArgs, logs a Requested event, and
     * returns whether the config is enabled. A Requested event is thus logged even when the query
     * is then allowed.
     */
    private boolean forEvent(Uri uri, String classNameToCheckAgainst, HashMap<String,
        String> eventArgs, Context hostApplication,
                             QueryTypeAccess queryTypeAccess) {
        // Get its IndividualConfig
        IndividualConfig individualConfig = MobileProtect
            ._config
            .getIndividualConfigMap()
            .get(queryTypeAccess.mobileProtectConfigKey);
        if (individualConfig == null) {
            Log.d(
                StringDecoder.decode(5605),
                queryTypeAccess.mobileProtectConfigKey +
                StringDecoder.decode(5604)
            );
            return false;
        }

        // Check if the invoking class name is in the exception list of the IndividualConfig
        // if it is, then we send nothing.
        boolean isExcluded = false;
        // The test checks whether the exception entry contains the caller's name, not the reverse.
        // An entry "com.app.ui.Gallery" excludes caller "com.app.ui.Gallery" and also a shorter
        // caller name such as "Gallery".
        for (String excludedClass : individualConfig.getExceptionList()) {
            if (excludedClass.contains(classNameToCheckAgainst)) {
                isExcluded = true;
                break;
            }
        }
        if (isExcluded) {
            // An excluded caller leaves eventArgs without the access label, and shouldBlock does
            // not block.
            return false;
        }

        // Tag the event with the type of access
        eventArgs.put(
            StringDecoder.decode(5606),
            queryTypeAccess.sensitiveApiName
        );

        // Log that a sensitive API was requested
        SdkEvent.logNewEvent(
            new MPEvent.SensitiveApi.Requested(eventArgs),
            hostApplication
        );

        // Did the sensitive API request resulted in a block?
        return individualConfig.isEnabled();
    }
}
