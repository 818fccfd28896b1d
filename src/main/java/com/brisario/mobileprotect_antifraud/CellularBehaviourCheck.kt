/*
 * Detects frequent carrier changes. With the permission granted, it stores the TelephonyManager
 * and registers a non-exported receiver for two decoded actions. Each broadcast adds the current
 * network operator string to a set that is shared through the object's fields. When the set holds
 * more than 10 distinct values, one event is logged, and only once per process.
 */
package com.brisario.mobileprotect_antifraud

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat
import com.brisario.mobileprotect.model.SdkEvent
import strings.StringDecoder

object CellularBehaviourCheck {
    private var telephonyManager: TelephonyManager? = null
    private val MCCMNCs = mutableSetOf<String>()
    /**
     * Lives only in memory, so it resets when the process restarts.
     */
    private var hasSentEvent: Boolean = false

    fun checkCellularBehaviour(context: Context) {
        try {
            val hasPermission = ContextCompat.checkSelfPermission(
                context, StringDecoder.decode(953)
            ) == PackageManager.PERMISSION_GRANTED
            // Without the permission no receiver is registered and the set stays empty for the
            // process.
            if (!hasPermission) {
                return
            }
            // The current operator is not recorded here; values are added only when a broadcast
            // arrives.
            telephonyManager = ContextCompat.getSystemService(context, TelephonyManager::class.java)
            val filter = IntentFilter().apply {
                addAction(StringDecoder.decode(954))
                addAction(StringDecoder.decode(955))
            }
            ContextCompat.registerReceiver(context, networkChangeReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        } catch (e: Throwable) {}
    }

    private val networkChangeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            try {
                // Because this is a set, switching back and forth between two operators keeps its
                // size at 2; only the 11th distinct value triggers the event.
                addMCCMNCToList()
                //Sending event if the device switches between more than 10 different MCC MNC
                if (MCCMNCs.size > 10 && !hasSentEvent) {
                    SdkEvent.logNewEvent(AntifraudEvents.CellularBehaviourCheckFailed, context)
                    // The flag is set only after logging succeeds, so if logging throws, a later
                    // broadcast tries again.
                    hasSentEvent = true
                }
            } catch (e: Throwable) {}
        }
    }

    /**
     * If the TelephonyManager was never obtained, or the operator is null, nothing is added.
     */
    private fun addMCCMNCToList(){
        telephonyManager?.let { tMgr ->
            tMgr.networkOperator?.let { MCCMNCs.add(it) }
        }
    }
}
