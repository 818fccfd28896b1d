/*
 * Sends the app's joined signature hash as an AppSignature event, skipping a null or empty hash
 * and swallowing any Throwable, so a failure logs nothing.
 */
package com.brisario.mobileprotect_antifraud

import android.content.Context
import com.brisario.mobileprotect.getJoinedSignaturesHash
import com.brisario.mobileprotect.model.SdkEvent
import utrsh.V

object SignatureCheck {
    fun sendApkSignature(context: Context) {
        try {
            val signature: String? = context.getJoinedSignaturesHash()
            if (!signature.isNullOrEmpty()) {
                SdkEvent.logNewEvent(
                    AntifraudEvents.AppSignature(mapOf(V.a(2201) to signature)), context
                )
            }
        } catch (_: Throwable) { }
    }
}
