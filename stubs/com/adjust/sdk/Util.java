package com.adjust.sdk;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the library class com.adjust.sdk.Util, holding only the members the callers use,
 * each done with the Android API and the Play Services advertising id client.
 */
public class Util {
    public static final SimpleDateFormat dateFormatter =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'Z", Locale.US);

    public static Locale getLocale(Configuration configuration) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return configuration.getLocales().get(0);
        }
        return configuration.locale;
    }

    public static String[] getSupportedAbis() {
        return Build.SUPPORTED_ABIS;
    }

    @SuppressWarnings("deprecation")
    public static String getCpuAbi() {
        return Build.CPU_ABI;
    }

    public static String formatString(String format, Object... args) {
        return String.format(Locale.US, format, args);
    }

    /** Play ids may be read unless the app is marked as a kids app. */
    public static boolean canReadPlayIds(AdjustConfig config) {
        return !config.playStoreKidsAppEnabled;
    }

    /** Other device ids may be read unless the app is a kids app or COPPA compliant. */
    public static boolean canReadNonPlayIds(AdjustConfig config) {
        return !config.playStoreKidsAppEnabled && !config.coppaCompliantEnabled;
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** The advertising id info from Play Services, or null on failure or after the timeout. */
    public static Object getAdvertisingInfoObject(final Context context, long timeoutMilliSeconds) {
        return runWithTimeout(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                return AdvertisingIdClient.getAdvertisingIdInfo(context);
            }
        }, timeoutMilliSeconds);
    }

    public static String getPlayAdId(Context context, final Object advertisingInfoObject, long timeoutMilliSeconds) {
        return runWithTimeout(new Callable<String>() {
            @Override
            public String call() {
                return ((AdvertisingIdClient.Info) advertisingInfoObject).getId();
            }
        }, timeoutMilliSeconds);
    }

    public static Boolean isPlayTrackingEnabled(Context context, final Object advertisingInfoObject, long timeoutMilliSeconds) {
        return runWithTimeout(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !((AdvertisingIdClient.Info) advertisingInfoObject).isLimitAdTrackingEnabled();
            }
        }, timeoutMilliSeconds);
    }

    /** Runs the task on its own thread; any failure or the timeout gives null. */
    private static <T> T runWithTimeout(Callable<T> task, long timeoutMilliSeconds) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            return executor.submit(task).get(timeoutMilliSeconds, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            return null;
        } finally {
            executor.shutdownNow();
        }
    }
}
