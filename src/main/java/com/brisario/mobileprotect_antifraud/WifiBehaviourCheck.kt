/*
 * Collects the distinct network names reported by the WifiManager each time a registered system
 * broadcast arrives. Once more than ten distinct names are gathered, it logs
 * WifiBehaviourCheckFailed a single time. checkWifiBehaviour must run first, because it stores the
 * manager and registers the receiver, and it does both only when two permissions are granted.
 */
package com.brisario.mobileprotect_antifraud

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import androidx.core.content.ContextCompat
import com.brisario.mobileprotect.model.SdkEvent
import utrsh.V

object WifiBehaviourCheck {
    /**
     * This is set after the first report, so later broadcasts never log again even as the set
     * keeps growing.
     */
    private var hasSentEvent: Boolean = false
    /**
     * This is a set, so reconnecting to a network already seen adds nothing, and entries are never
     * removed.
     */
    private val SSIDs = mutableSetOf<String>()
    private var wifiManager: WifiManager? = null

    private val wifiReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            try {
                addSSIDToList()
                if (SSIDs.size > 10 && !hasSentEvent) {
                    SdkEvent.logNewEvent(AntifraudEvents.WifiBehaviourCheckFailed, context)
                    hasSentEvent = true
                }
                // If SSIDs size > 10 -> send WifiBehaviourCheckFailed, and don't try
                // again to send it
                // If SSIDs size <= 10 -> wait for another scan notify.
            } catch (_: Throwable) { }
        }
    }

    fun checkWifiBehaviour(context: Context) {
        try {
            if (ContextCompat.checkSelfPermission(context,
                    V.a(7822)) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context,
                    V.a(7823)) == PackageManager.PERMISSION_GRANTED
            ) {
                wifiManager =
                    ContextCompat.getSystemService(context, WifiManager::class.java)

                val filter = IntentFilter(V.a(7824))

                ContextCompat.registerReceiver(
                    context, wifiReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED
                )
            }
        } catch (_: Throwable) { }
    }

    private fun addSSIDToList() {
        // A null manager or null connection info yields null, and then nothing is added.
        val ssid: String? = wifiManager?.connectionInfo?.ssid?.removeSurrounding(V.a(7820))
        if (ssid != null) {
            SSIDs.add(ssid)
        }
    }

}
