package com.adjust.sdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.Date;
import java.util.Locale;

import strings.StringDecoder;

/**
 * Device, app and locale attributes, all captured once in the constructor. The advertising id
 * (playAdId), tracking flag (trackingEnabled), android id (androidId) and the
 * playIdsAttempt/androidIdRead markers are left at their defaults until readPlayIds(AdjustConfig)
 * or readAndroidId(AdjustConfig) runs, because those depend on config checks.
 */
public final class DeviceInfo {
    /**
     * Attempt number, 1 to 3, at which readPlayIds(AdjustConfig) got both the advertising id and
     * the tracking flag. It is -1 before any refresh and whenever no attempt supplied both values.
     */
    public int playIdsAttempt = -1;
    /**
     * Set once readAndroidId(AdjustConfig) has read the android id, so later calls skip the
     * lookup.
     */
    public boolean androidIdRead = false;

    public String packageName;
    public String appVersion;
    public String deviceType;
    public String deviceModel;
    public String deviceManufacturer;
    public String n;
    public String osVersion;
    public String apiLevel;
    public String language;
    public String country;

    public String screenSize;
    public String screenLayoutLong;
    public String screenDensity;
    public String displayWidth;
    public String displayHeight;
    public String h;
    public String g;
    public Boolean trackingEnabled;
    public String androidId;
    public String playAdId;
    public String playIdsSource;
    public String buildDisplay;
    public String cpuAbi;
    public String buildId;
    public String appInstallTime;
    public String appUpdateTime;
    public int uiModeType;

    /**
     * Every field apart from playAdId, playIdsSource, playIdsAttempt, trackingEnabled,
     * androidIdRead and androidId is assigned here. Each call reads only its argument or Build, so
     * no step depends on the order of the others.
     */
    public DeviceInfo(Context context, String sdkPrefix) {
        Resources resources = context.getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        Configuration configuration = resources.getConfiguration();

        Locale locale = Util.getLocale(configuration);
        int screenLayout = configuration.screenLayout;

        packageName = getPackageName(context);
        appVersion = getAppVersion(context);

        deviceType = getDeviceType(configuration);
        e();
        deviceModel = Build.MODEL;
        d();
        deviceManufacturer = Build.MANUFACTURER;
        n = StringDecoder.decode(3933);
        g();
        osVersion = Build.VERSION.RELEASE;
        apiLevel = getApiLevel();
        language = getLanguage(locale);
        country = getCountry(locale);

        screenSize = getScreenSize(screenLayout);
        screenLayoutLong = getScreenLayoutLong(screenLayout);
        screenDensity = getScreenDensity(displayMetrics);
        displayWidth = getDisplayWidth(displayMetrics);
        displayHeight = getDisplayHeight(displayMetrics);

        h = a(sdkPrefix);
        g = d(context);
        f();

        buildDisplay = Build.DISPLAY;
        cpuAbi = getCpuAbi();
        buildId = getBuildId();
        appInstallTime = getAppInstallTime(context);
        appUpdateTime = getAppUpdateTime(context);
        uiModeType = getUiModeType(configuration);
    }

    /**
     * Prefers the first entry of the supported ABI list. Falls back to the single CPU ABI when
     * that list is null or empty.
     */
    public final String getCpuAbi() {
        String[] supportedAbis = Util.getSupportedAbis();
        return supportedAbis == null || supportedAbis.length == 0
                ? Util.getCpuAbi()
                : supportedAbis[0];
    }

    /**
     * Only the long/not-long bits of screenLayout are inspected; an undefined value yields null.
     */
    public final String getScreenLayoutLong(final int screenLayout) {
        switch (screenLayout & Configuration.SCREENLAYOUT_LONG_MASK) {
            case Configuration.SCREENLAYOUT_LONG_NO:
                return StringDecoder.decode(3935);
            case Configuration.SCREENLAYOUT_LONG_YES:
                return StringDecoder.decode(3934);
            default:
                return null;
        }
    }

    /**
     * Formats the app's first install time with Util.dateFormatter. Any package manager failure
     * returns null instead of propagating, so this field may be null.
     */
    public final String getAppInstallTime(final Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            long installedAt = packageInfo.firstInstallTime;
            return Util.dateFormatter.format(new Date(installedAt));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Television UI mode takes precedence over screen size, so a TV reporting a large screen still
     * gets the TV value. Small and normal share one value, large and xlarge another, and an
     * undefined size gives null.
     */
    public final String getDeviceType(final Configuration configuration) {
        if (
                (configuration.uiMode & Configuration.UI_MODE_TYPE_MASK) ==
                        Configuration.UI_MODE_TYPE_TELEVISION
        ) {
            return StringDecoder.decode(3936);
        }

        switch(configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                return StringDecoder.decode(3938);
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                return StringDecoder.decode(3937);
            default:
                return null;
        }
    }

    public final String getDisplayHeight(final DisplayMetrics displayMetrics) {
        return String.valueOf(displayMetrics.heightPixels);
    }

    /**
     * Without a prefix the decoded suffix is returned alone. With one, both go through the decoded
     * format string, prefix first.
     */
    public final String a(final String sdkPrefix) {
        String suffix = StringDecoder.decode(3939);
        if (sdkPrefix == null) {
            return suffix;
        }
        Object[] items = new Object[]{sdkPrefix, suffix};
        return Util.formatString(StringDecoder.decode(3940), items);
    }

    public final String getCountry(final Locale locale) {
        return locale.getCountry();
    }

    /**
     * Reads the android id at most once per instance, and only when the config allows non-Play
     * ids. A refused check leaves androidIdRead false, so a later call can still read it.
     */
    public final void readAndroidId(AdjustConfig config) {
        if (!Util.canReadNonPlayIds(config)) {
            return;
        }

        if (androidIdRead) {
            return;
        }

        Context context = config.context;
        androidId = Util.getAndroidId(context);
        androidIdRead = true;
    }

    /**
     * Returns the raw UI mode type bits, the same value compared with UI_MODE_TYPE_TELEVISION in
     * getDeviceType(Configuration), not a string.
     */
    public final int getUiModeType(final Configuration configuration) {
        return configuration.uiMode & Configuration.UI_MODE_TYPE_MASK;
    }

    public final String getApiLevel() {
        return new StringBuilder(StringDecoder.decode(3941))
                .append(Build.VERSION.SDK_INT).toString();
    }

    /**
     * Gives each of the four size buckets its own value, unlike getDeviceType(Configuration),
     * which pairs them.
     */
    public final String getScreenSize(final int screenLayout) {
        switch (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                return StringDecoder.decode(3945);
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                return StringDecoder.decode(3944);
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                return StringDecoder.decode(3943);
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                return StringDecoder.decode(3942);
            default:
                return null;
        }
    }

    public final String getAppUpdateTime(final Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            long updatedAt = packageInfo.lastUpdateTime;
            return Util.dateFormatter.format(new Date(updatedAt));
        } catch (Exception e) {
            return null;
        }
    }

    public final String getDisplayWidth(final DisplayMetrics displayMetrics) {
        return String.valueOf(displayMetrics.widthPixels);
    }

    public final String getLanguage(final Locale locale) {
        return locale.getLanguage();
    }

    /**
     * Refreshes the advertising id (playAdId) and tracking flag (trackingEnabled). The old values
     * are saved and the fields cleared first, so a source must supply them again. playIdsSource
     * records which source succeeded and playIdsAttempt the attempt number.
     */
    public final void readPlayIds(AdjustConfig config) {
        if (!Util.canReadPlayIds(config)) {
            return;
        }

        Context context = config.context;
        String oldAdid = playAdId;
        Boolean oldTrackingEnabled = trackingEnabled;

        // clear attempt
        playIdsAttempt = -1;
        playAdId = null;
        playIdsSource = null;
        trackingEnabled = null;

        int maxAttempts = 3;
        // 3000*n milliseconds timeout for attempt n
        long waitTimeBetweenAttempts = 3000;

        // read from Google Play Services first
        for (int i = 1; i <= maxAttempts; i++) {
            // The timeout grows linearly: 3000, 6000, then 9000 ms, so this loop can wait up to 18
            // s in total.
            long timeoutMilliSeconds = i * waitTimeBetweenAttempts;
            // Any exception from the client counts as a failed attempt, and the loop moves on to
            // the next one.
            try {
                GooglePlayServicesClient.GooglePlayServicesInfo googlePlayServicesInfo =
                        GooglePlayServicesClient.getGooglePlayServicesInfo(context, timeoutMilliSeconds);
                // A value found in an earlier attempt is kept; later attempts fill only what is
                // still null.
                if (playAdId == null) {
                    playAdId = googlePlayServicesInfo.getGpsAdid();
                }
                if (trackingEnabled == null) {
                    trackingEnabled = googlePlayServicesInfo.isTrackingEnabled();
                }
                if (playAdId != null && trackingEnabled != null) {
                    playIdsSource = StringDecoder.decode(3946);
                    playIdsAttempt = i;
                    return;
                }
            } catch (Exception e) { }
        }

        // Reached only when the Play Services loop did not supply both values. A partial result
        // from it is kept and completed here. Timeouts are fixed here: 11000 ms for the info
        // object and 1000 ms for each read.
        for (int i = 1; i <= maxAttempts; i++) {
            Object adInfo = Util.getAdvertisingInfoObject(context, // fallback timeout
                    11000L);
            if (adInfo != null) {
                if (playAdId == null) {
                    playAdId = Util.getPlayAdId(context, adInfo, 1000L);
                }
                if (trackingEnabled == null) {
                    trackingEnabled = Util.isPlayTrackingEnabled(context, adInfo, 1000L);
                }
                if (playAdId != null && trackingEnabled != null) {
                    playIdsSource = StringDecoder.decode(3947);
                    playIdsAttempt = i;
                    return;
                }
            }
        }

        // found nothing
        if (playAdId == null) {
            // Old values are restored field by field, so a fresh id can end up paired with an old
            // flag, or the reverse. In this case playIdsAttempt stays -1 and playIdsSource stays
            // null.
            playAdId = oldAdid;
        }
        if (trackingEnabled == null) {
            trackingEnabled = oldTrackingEnabled;
        }
    }

    public final String getBuildId() {
        return Build.ID;
    }

    public final String getAppVersion(final Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A densityDpi of 0 means unknown and returns null. Below 140 gives one value, above 200
     * another, and 140 to 200 inclusive the middle one; for example, 160 dpi falls in the middle
     * bucket.
     */
    public final String getScreenDensity(final DisplayMetrics displayMetrics) {
        int density = displayMetrics.densityDpi;
        if (density == 0) {
            return null;
        }

        if (density < 140) {
            return StringDecoder.decode(3948);
        } else if (density > 200) {
            return StringDecoder.decode(3949);
        } else {
            return StringDecoder.decode(3950);
        }
    }

    /**
     * Returns null unless the named package has exactly one signature whose char string equals the
     * decoded expected value. Only then is the provider queried, and only the first row is read. A
     * null cursor, an empty result or any exception also returns null.
     */
    public final String d(final Context context) {
        String columnName = StringDecoder.decode(3951);

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(StringDecoder.decode(3952), PackageManager.GET_SIGNATURES);
            Signature[] signatures = packageInfo.signatures;

            if (signatures == null || signatures.length != 1) {
                return null;
            }

            Signature expectedSignature = signatures[0];

            String expectedSignatureString = expectedSignature.toCharsString();

            String definedExpectedSignatureString = StringDecoder.decode(3953);

            if (!definedExpectedSignatureString.equals(expectedSignatureString)) {
                return null;
            }

            try {
                Cursor cursor = context.getContentResolver().query(
                                Uri.parse(StringDecoder.decode(3954)),
                                new String[]{ columnName }, // projection
                                null, //selection
                                null, //selection args
                                null); //sort order
                if (cursor == null) {
                    return null;
                }

                if (!cursor.moveToFirst()) {
                    cursor.close();
                    return null;
                }

                int columnIndex = cursor.getColumnIndex(columnName);
                String value = cursor.getString(columnIndex);
                cursor.close();
                return value;
            } catch (Exception e) { }

        } catch (Exception e) { }

        return null;
    }

    public final void d() {
        String manufacturer = Build.MANUFACTURER;
    }

    public final String getPackageName(final Context context) {
        return context.getPackageName();
    }

    public final void e() {
        String model = Build.MODEL;
    }

    public final void f() {
        String display = Build.DISPLAY;
    }

    public final void g() {
        String release = Build.VERSION.RELEASE;
    }
}
