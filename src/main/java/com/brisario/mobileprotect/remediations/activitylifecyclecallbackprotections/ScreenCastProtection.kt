/*
 * Applies FLAG_SECURE to an activity window when the config asks for protection against recording.
 * It logs one of three events: the flag was already set, the flag was added here, or the window
 * stays unprotected. An already set flag wins over the config.
 */
package com.brisario.mobileprotect.remediations.activitylifecyclecallbackprotections

import android.app.Activity
import android.util.Log
import android.view.WindowManager
import com.brisario.mobileprotect.MobileProtectConfig
import com.brisario.mobileprotect.model.MPEvent
import com.brisario.mobileprotect.model.SdkEvent
import strings.StringDecoder

internal object ScreenCastProtection {
    @JvmStatic
    fun initialize(activity: Activity, mpConfig: MobileProtectConfig)
    {
        try {
            val enableAntiScreenRecording: Boolean =
                mpConfig.isProtectingActivityAgainstRecording(
                    activity
                )
            if ((activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE) != 0) {
                SdkEvent.logNewEvent(
                    MPEvent.Activity.WithAppScreenProtection,
                    activity
                )
            } else if (enableAntiScreenRecording) { // Prevent screenshots of the screen
                // setFlags with the same value and mask sets only this bit and leaves the window's
                // other flags as they were.
                activity.window.setFlags(
                    WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE
                )
                SdkEvent.logNewEvent(
                    MPEvent.Activity.WithAppScreenProtectionAddedByMP,
                    activity
                )

            } else {
                SdkEvent.logNewEvent(
                    MPEvent.Activity.WithoutAppScreenProtection,
                    activity
                )
            }
        } catch (e: Exception) {
            // Falls back to the full stack trace when the exception has no message; no event is
            // logged on failure.
            val internalExceptionDescription : String = e.message ?: e.stackTraceToString();
            Log.d(StringDecoder.decode(5592), internalExceptionDescription)
        }
    }
}
