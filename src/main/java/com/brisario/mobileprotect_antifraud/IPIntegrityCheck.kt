/*
 * Tracks distinct non-loopback IP addresses. On a call, it records the addresses on all network
 * interfaces and then registers a non-exported receiver for a decoded action. Each broadcast
 * re-scans the interfaces into the same set, which is never cleared. When the set holds more than
 * 10 addresses, one event is logged per process. Each call registers another anonymous receiver.
 */
package com.brisario.mobileprotect_antifraud

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import com.brisario.mobileprotect.model.SdkEvent
import java.net.NetworkInterface
import java.util.Collections
import java.util.Enumeration
import strings.StringDecoder

object IPIntegrityCheck {
    private val ips = mutableSetOf<String>()
    private var hasSentEvent: Boolean = false

    fun checkIpAddress(context: Context) {
        try {
            // Addresses present before any broadcast count toward the limit. If this scan throws,
            // startListening is skipped because both calls share one try.
            addIpAddressToList()
            startListening(context)
        } catch (e: Throwable) {

        }
    }

    private fun startListening(context: Context){
        val filter = IntentFilter().apply {
            addAction(StringDecoder.decode(531))
        }
        ContextCompat.registerReceiver(context, object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                try {
                    addIpAddressToList()
                    //Sending event if the device switches between more than 10 different IP addresses
                    if (ips.size > 10 && !hasSentEvent) {
                        SdkEvent.logNewEvent(AntifraudEvents.IpIntegrityCheckFailed, context)
                        // The flag is set only after logging succeeds, so a failed log is retried
                        // on the next broadcast.
                        hasSentEvent = true
                    }
                } catch (e: Throwable) {

                }
            }
        }, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    private fun addIpAddressToList(){
        val networkInterfaces: Enumeration<NetworkInterface> = NetworkInterface.getNetworkInterfaces()

        for (networkInterface in Collections.list(networkInterfaces)) {
            val inetAddresses = networkInterface.inetAddresses

            for (inetAddress in Collections.list(inetAddresses)) {
                // Loopback addresses never count. Every other address counts separately, so one
                // interface with an IPv4 and two IPv6 addresses adds 3 entries.
                if (!inetAddress.isLoopbackAddress) {
                    inetAddress.hostAddress?.let { ips.add(it) }
                }
            }
        }
    }
}
