/*
 * Makes each activity's root view filter touches while its window is obscured, when the config
 * enables this, and logs which of three states applied. The exception list only stops the flag
 * from being added. An activity that already set the flag is reported as protected either way.
 */
package com.brisario.mobileprotect.remediations.activitylifecyclecallbackprotections;

import android.app.Activity;
import android.util.Log;

import com.brisario.mobileprotect.IndividualConfig;
import com.brisario.mobileprotect.MobileProtectConfig;
import com.brisario.mobileprotect.model.MPEvent;
import com.brisario.mobileprotect.model.SdkEvent;

import utrsh.V;

public class TapJackingProtection {

    public static void initialize(Activity activity, MobileProtectConfig config) {
        try {
            IndividualConfig individualConfig = config.getIndividualConfigMap()
                    .get(MobileProtectConfig.TAPJACKING_PROTECTION);

            boolean tapJackingProtectionEnabled = individualConfig.isEnabled();

            // Canonical names use dots for nested classes and are null for anonymous or local
            // classes, so such classes never match the exception list.
            String className = activity.getClass().getCanonicalName();
            if (individualConfig.getExceptionList().contains(className)) tapJackingProtectionEnabled = false;

            // A flag the app set itself takes precedence over both the config and the exception
            // list.
            boolean appHasTapJackingProtection = activity.getWindow().getDecorView().getRootView().getFilterTouchesWhenObscured();

            MPEvent activityEvent;

            if (appHasTapJackingProtection) {
                activityEvent = MPEvent.Activity.WithAppScreenProtection.INSTANCE;
            } else {
                if (tapJackingProtectionEnabled) {
                    // The flag is changed only when it was off and protection is enabled for this
                    // class.
                    activity.getWindow().getDecorView().getRootView().setFilterTouchesWhenObscured(true);
                    activityEvent = MPEvent.Activity.WithTapJackingProtectionAddedByMp.INSTANCE;
                } else {
                    activityEvent = MPEvent.Activity.WithoutTapJackingProtection.INSTANCE;
                }
            }
            // Exactly one of the three events is logged per call, with the activity passed along.
            SdkEvent.logNewEvent(activityEvent, activity);
        } catch (Exception e) {
            Log.d(V.a(6114), e.getMessage());
        }
    }
}
