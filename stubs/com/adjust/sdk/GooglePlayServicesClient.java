package com.adjust.sdk;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the library class com.adjust.sdk.GooglePlayServicesClient and its nested
 * GooglePlayServicesInfo: reads the advertising id info from Play Services off the calling
 * thread and gives up after the timeout.
 */
public class GooglePlayServicesClient {
    public static GooglePlayServicesInfo getGooglePlayServicesInfo(final Context context, long timeoutMilliSeconds)
            throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            Future<AdvertisingIdClient.Info> future = executor.submit(new Callable<AdvertisingIdClient.Info>() {
                @Override
                public AdvertisingIdClient.Info call() throws Exception {
                    return AdvertisingIdClient.getAdvertisingIdInfo(context);
                }
            });
            AdvertisingIdClient.Info info = future.get(timeoutMilliSeconds, TimeUnit.MILLISECONDS);
            return new GooglePlayServicesInfo(info.getId(), !info.isLimitAdTrackingEnabled());
        } finally {
            executor.shutdownNow();
        }
    }

    public static final class GooglePlayServicesInfo {
        private final String gpsAdid;
        private final Boolean trackingEnabled;

        GooglePlayServicesInfo(String gpsAdid, Boolean trackingEnabled) {
            this.gpsAdid = gpsAdid;
            this.trackingEnabled = trackingEnabled;
        }

        public String getGpsAdid() {
            return gpsAdid;
        }

        public Boolean isTrackingEnabled() {
            return trackingEnabled;
        }
    }
}
