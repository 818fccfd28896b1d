/*
 * Starts native memory-scan monitoring in a coroutine and reports detections as SDK events,
 * blocking and crashing when the item's config says to. initializeAsync must run first, because it
 * stores the Application that every event from reportMemoryScan receives. Before that call, the
 * stored context is null.
 */
package com.brisario.mobileprotect.protection

import android.app.Application
import android.util.Log

import com.brisario.mobileprotect.MobileProtectConfig
import com.brisario.mobileprotect.model.MPEvent
import com.brisario.mobileprotect.model.SdkEvent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import utrsh.V

object MemoryProtection : ProtectionItem() {

    private var appContext: Application? = null
    override val protectionItem: String = MobileProtectConfig.MEMORY_SCAN_PROTECTION

    external fun a()

    private external fun b()

    fun initializeAsync(scope: CoroutineScope, hostApplication: Application): Job {
        appContext = hostApplication

        return scope.launch {
            try {
                a()
            } catch (ex: UnsatisfiedLinkError) {
                throw RuntimeException(V.a(2737))
            } catch (throwable: Throwable) {
                throwable.printStackTrace()
                Log.e(V.a(2736), "${V.a(2735)}${throwable}")
            }
        }
    }

    // Reports a detected memory scan; when blocking is enabled, runs the native countermeasure and crashes if configured
    @JvmStatic
    private fun reportMemoryScan() {
        SdkEvent.logNewEvent(MPEvent.MemoryScan.Detected, appContext)
        if (shouldBlock) {
            try {
                b()
            } catch (ex: UnsatisfiedLinkError) {
                throw RuntimeException(V.a(3856))
            } catch (throwable: Throwable) {
                throwable.printStackTrace()
                Log.e(V.a(3855), "${V.a(3854)}${throwable}")
            }

            // Blocked is still logged when the native call threw anything other than
            // UnsatisfiedLinkError, because those errors are only logged.
            SdkEvent.logNewEvent(MPEvent.MemoryScan.Blocked, appContext)
            CrashHelper.crashIfNeeded(protectionItem, shouldBlock)
        }
    }
}
