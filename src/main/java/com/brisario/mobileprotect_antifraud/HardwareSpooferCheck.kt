/*
 * Flags a device whose build identity looks spoofed. It logs one event per call if any of six
 * Build values fully matches a combined regex or parses as a UUID. Exceptions are swallowed.
 */
package com.brisario.mobileprotect_antifraud

import android.content.Context
import android.os.Build
import com.brisario.mobileprotect.model.SdkEvent
import java.util.UUID
import strings.StringDecoder

object HardwareSpooferCheck {
    /**
     * The values are read once, when the object is first initialized.
     */
    val listOfHardwareInfosToCheck = listOf(
        Build.MANUFACTURER, Build.MODEL, Build.BRAND, Build.HARDWARE, Build.DEVICE, Build.PRODUCT
    )

    /**
     * Nine decoded patterns are joined with the first decoded argument as the separator and the
     * second as the prefix, forming a single regex.
     */
    val fakeHardwareNamesMatcher = listOf(
        StringDecoder.decode(3626),
        StringDecoder.decode(3627),
        StringDecoder.decode(3628),
        StringDecoder.decode(3629),
        StringDecoder.decode(3630),
        StringDecoder.decode(3631),
        StringDecoder.decode(3632),
        StringDecoder.decode(3633),
        StringDecoder.decode(3634),
    ).joinToString(StringDecoder.decode(3635),
        StringDecoder.decode(3636)
    ).let { Regex(it) }

    fun checkForHardwareSpoofer(context: Context) {
        try {
            // Regex.matches needs the whole value to match, not just a substring. Both conditions
            // are evaluated per call, so repeated calls can log repeated events.
            if (listOfHardwareInfosToCheck.any { fakeHardwareNamesMatcher.matches(it) } || listOfHardwareInfosToCheck.any{ isUUID(it) }) {
                SdkEvent.logNewEvent(AntifraudEvents.HardwareSpooferDetected, context)
            }
        }
        catch (e: Exception){

        }
    }

    /**
     * Returns true when UUID.fromString parses the value without throwing
     * IllegalArgumentException. Any other exception goes to the caller's catch.
     */
    private fun isUUID(string: String): Boolean {
        return try {
            UUID.fromString(string)
            true
        } catch (e: IllegalArgumentException) {
            false
        }
    }
}
