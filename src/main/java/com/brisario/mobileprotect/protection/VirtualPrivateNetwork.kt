/*
 * Polls the active network every 500 ms for a VPN transport. On the first hit it logs a detection
 * event, adds a blocked event when shouldBlock is set, calls CrashHelper, and ends the loop.
 * checkForVpnAsync first checks a decoded permission. Without that permission no polling starts,
 * and an already completed Job is returned, so joining it returns at once.
 */
package com.brisario.mobileprotect.protection

import android.app.Application
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.core.app.ActivityCompat
import com.brisario.mobileprotect.MobileProtectConfig
import com.brisario.mobileprotect.model.MPEvent
import com.brisario.mobileprotect.model.SdkEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import strings.StringDecoder

internal object VirtualPrivateNetwork : ProtectionItem() {

    override val protectionItem: String = MobileProtectConfig.VIRTUAL_PRIVATE_NETWORK

    fun checkForVpnAsync(scope: CoroutineScope, appContext: Application): Job {
        if (ActivityCompat.checkSelfPermission(
                appContext,
                StringDecoder.decode(1122)
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return Job().apply { complete() }
        }
        return scope.launch {
            // The loop ends only on a VPN hit or when the scope is cancelled; delay is the
            // suspension point where cancellation takes effect.
            while (true) {
                val vpn = try {
                    val conMgr = (appContext.getSystemService(StringDecoder.decode(5883))
                            as ConnectivityManager)
                    val networkCapabilities = conMgr.getNetworkCapabilities(conMgr.activeNetwork)
                    // No active network or null capabilities is treated as no VPN.
                    networkCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ?: false
                } catch (t: Throwable) {
                    // Any failure counts as no VPN for this round, and polling continues.
                    false
                }
                if (vpn) {
                    SdkEvent.logNewEvent(MPEvent.VPN.Detected, appContext)
                    if (shouldBlock) {
                        SdkEvent.logNewEvent(MPEvent.VPN.Blocked, appContext)
                    }
                    CrashHelper.crashIfNeeded(protectionItem, shouldBlock)
                    break
                }
                delay(500) // in ms
            }
        }
    }
}
