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
 * Device, app and locale attributes, all captured once in the constructor. The advertising id (a),
 * tracking flag (d), android id (f) and the c/e markers are left at their defaults until
 * b(AdjustConfig) or a(AdjustConfig) runs, because those depend on config checks.
 */
public final class a {
    /**
     * Attempt number, 1 to 3, at which b(AdjustConfig) got both the advertising id and the
     * tracking flag. It is -1 before any refresh and whenever no attempt supplied both values.
     */
    public int c = -1;
    /**
     * Set once a(AdjustConfig) has read the android id, so later calls skip the lookup.
     */
    public boolean e = false;

    public String i;
    public String j;
    public String k;
    public String l;
    public String m;
    public String n;
    public String o;
    public String p;
    public String q;
    public String r;

    public String s;
    public String t;
    public String u;
    public String v;
    public String w;
    public String h;
    public String g;
    public Boolean d;
    public String f;
    public String a;
    public String b;
    public String x;
    public String y;
    public String z;
    public String A;
    public String B;
    public int C;

    /**
     * Every field apart from a, b, c, d, e and f is assigned here. Each call reads only its
     * argument or Build, so no step depends on the order of the others.
     */
    public a(Context context, String sdkPrefix) {
        Resources resources = context.getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        Configuration configuration = resources.getConfiguration();

        Locale locale = Util.getLocale(configuration);
        int screenLayout = configuration.screenLayout;

        i = e(context);
        j = c(context);

        k = a(configuration);
        e();
        l = Build.MODEL;
        d();
        m = Build.MANUFACTURER;
        n = StringDecoder.decode(3933);
        g();
        o = Build.VERSION.RELEASE;
        p = b();
        q = b(locale);
        r = a(locale);

        s = b(screenLayout);
        t = a(screenLayout);
        u = c(displayMetrics);
        v = b(displayMetrics);
        w = a(displayMetrics);

        h = a(sdkPrefix);
        g = d(context);
        f();

        x = Build.DISPLAY;
        y = a();
        z = c();
        A = a(context);
        B = b(context);
        C = b(configuration);
    }

    /**
     * Prefers the first entry of the supported ABI list. Falls back to the single CPU ABI when
     * that list is null or empty.
     */
    public final String a() {
        String[] supportedAbis = Util.getSupportedAbis();
        return supportedAbis == null || supportedAbis.length == 0
                ? Util.getCpuAbi()
                : supportedAbis[0];
    }

    /**
     * Only the long/not-long bits of screenLayout are inspected; an undefined value yields null.
     */
    public final String a(final int screenLayout) {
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
    public final String a(final Context context) {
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
    public final String a(final Configuration configuration) {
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

    public final String a(final DisplayMetrics displayMetrics) {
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

    public final String a(final Locale locale) {
        return locale.getCountry();
    }

    /**
     * Reads the android id at most once per instance, and only when the config allows non-Play
     * ids. A refused check leaves e false, so a later call can still read it.
     */
    public final void a(AdjustConfig config) {
        if (!Util.canReadNonPlayIds(config)) {
            return;
        }

        if (e) {
            return;
        }

        Context context = config.context;
        f = Util.getAndroidId(context);
        e = true;
    }

    /**
     * Returns the raw UI mode type bits, the same value compared with UI_MODE_TYPE_TELEVISION in
     * a(Configuration), not a string.
     */
    public final int b(final Configuration configuration) {
        return configuration.uiMode & Configuration.UI_MODE_TYPE_MASK;
    }

    public final String b() {
        return new StringBuilder(StringDecoder.decode(3941))
                .append(Build.VERSION.SDK_INT).toString();
    }

    /**
     * Gives each of the four size buckets its own value, unlike a(Configuration), which pairs
     * them.
     */
    public final String b(final int screenLayout) {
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

    public final String b(final Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            long updatedAt = packageInfo.lastUpdateTime;
            return Util.dateFormatter.format(new Date(updatedAt));
        } catch (Exception e) {
            return null;
        }
    }

    public final String b(final DisplayMetrics displayMetrics) {
        return String.valueOf(displayMetrics.widthPixels);
    }

    public final String b(final Locale locale) {
        return locale.getLanguage();
    }

    /**
     * Refreshes the advertising id (a) and tracking flag (d). The old values are saved and the
     * fields cleared first, so a source must supply them again. b records which source succeeded
     * and c the attempt number.
     */
    public final void b(AdjustConfig config) {
        if (!Util.canReadPlayIds(config)) {
            return;
        }

        Context context = config.context;
        String oldAdid = a;
        Boolean oldTrackingEnabled = d;

        // clear attempt
        c = -1;
        a = null;
        b = null;
        d = null;

        // 3 attempts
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
                if (a == null) {
                    a = googlePlayServicesInfo.getGpsAdid();
                }
                if (d == null) {
                    d = googlePlayServicesInfo.isTrackingEnabled();
                }
                if (a != null && d != null) {
                    b = StringDecoder.decode(3946);
                    c = i;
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
                if (a == null) {
                    a = Util.getPlayAdId(context, adInfo, 1000L);
                }
                if (d == null) {
                    d = Util.isPlayTrackingEnabled(context, adInfo, 1000L);
                }
                if (a != null && d != null) {
                    b = StringDecoder.decode(3947);
                    c = i;
                    return;
                }
            }
        }

        // found nothing
        if (a == null) {
            // Old values are restored field by field, so a fresh id can end up paired with an old
            // flag, or the reverse. In this case c stays -1 and b stays null.
            a = oldAdid;
        }
        if (d == null) {
            d = oldTrackingEnabled;
        }
    }

    public final String c() {
        return Build.ID;
    }

    public final String c(final Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String versionName = packageInfo.versionName;
            return versionName;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A densityDpi of 0 means unknown and returns null. Below 140 gives one value, above 200
     * another, and 140 to 200 inclusive the middle one; for example, 160 dpi falls in the middle
     * bucket.
     */
    public final String c(final DisplayMetrics displayMetrics) {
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

    public final String e(final Context context) {
        String packageName = context.getPackageName();
        return packageName;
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
