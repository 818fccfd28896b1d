/*
 * Logs a DeviceWithoutPhoneNumber event when the app holds either of two permissions and the
 * telephony service reports no line number. Any Exception raised during the check is swallowed, so
 * no event is logged in that case.
 */
package com.brisario.mobileprotect_antifraud

import android.content.Context
import android.content.pm.PackageManager
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat
import com.brisario.mobileprotect.model.SdkEvent
import utrsh.V

object PhoneNumberCheck {
    fun checkHasPhoneNumber(context: Context) {
        try {
            if (checkCanReadPhoneNumber(context)) {
                val telephonyManager: TelephonyManager? = ContextCompat.getSystemService(context, TelephonyManager::class.java)
                val phoneNumber = telephonyManager?.line1Number
                // A missing telephony manager, a null number and an empty string all count as
                // having no number, so each of them logs the event.
                if (phoneNumber.isNullOrEmpty()) {
                    SdkEvent.logNewEvent(AntifraudEvents.DeviceWithoutPhoneNumber, context)
                }
            }
        } catch (e: Exception) { }
    }

    private fun checkCanReadPhoneNumber(context: Context): Boolean {
        return ContextCompat.checkSelfPermission(
            context, V.a(2082)
        ) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(
            context, V.a(2083)
        ) == PackageManager.PERMISSION_GRANTED
    }
}
