/*
 * Logs an AppRunningOnOutdatedOs event with the SDK level as a string when the device runs API 28
 * or lower.
 */
package com.brisario.mobileprotect_antifraud

import android.content.Context
import android.os.Build
import com.brisario.mobileprotect.model.SdkEvent
import utrsh.V

object OutdatedOSCheck {
    const val threshhold = 0

    init {
        V.a(OutdatedOSCheck::class.java, 166)
    }

    fun checkIfOutdatedOS(context: Context) {
        // The comparison is inclusive, so a device at API 28 is reported and one at API 29 is not.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            SdkEvent.logNewEvent(
                AntifraudEvents.AppRunningOnOutdatedOs(
                    mapOf(V.a(6177) to Build.VERSION.SDK_INT.toString())
                ),
                context
            )
        }
    }
}
