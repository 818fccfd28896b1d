/*
 * When the activity coverage metric is enabled in the config, logs a view-presented event carrying
 * the newly shown activity's class name. Any failure, including a missing config entry, is caught
 * and logged, so the caller's activity setup continues.
 */
package com.brisario.mobileprotect.remediations.activitylifecyclecallbackprotections;

import android.app.Activity;
import android.util.Log;

import com.brisario.mobileprotect.IndividualConfig;
import com.brisario.mobileprotect.MobileProtectConfig;
import com.brisario.mobileprotect.model.MPEvent;
import com.brisario.mobileprotect.model.SdkEvent;

import java.util.Collections;
import java.util.Map;

import utrsh.V;

public class ActivityTrackingMetrics {

    public static void initialize(Activity newActivity, MobileProtectConfig config) {
        try {
            // A missing entry yields null, and the isEnabled call then throws. The catch turns
            // that into a log line, and no event is logged.
            IndividualConfig individualConfig = config.getIndividualConfigMap()
                    .get(MobileProtectConfig.ACTIVITY_COVERAGE_METRICS);

            if (individualConfig.isEnabled()) {
                Map<String, String> eventData = Collections.singletonMap(
                                                V.a(1998),
                                                newActivity.getClass().getName());
                MPEvent.ViewPresented viewPresentedEvent = new MPEvent.ViewPresented(eventData);
                SdkEvent.logNewEvent(viewPresentedEvent, newActivity);
            }
        } catch (Exception e) {
            Log.d(V.a(1999), e.getMessage());
        }
    }
}
