/*
 * Polls on a coroutine until a debugger is attached. On the first true result it logs a detected
 * event, adds a blocked event when blocking is on, and hands off to CrashHelper; hasSentDebugEvent
 * stops repeats. A separate launch logs one event when the APK's debuggable flag is set.
 */
package com.brisario.mobileprotect.protection

import android.app.Application
import android.content.pm.ApplicationInfo
import android.os.Debug

import com.brisario.mobileprotect.MobileProtectConfig
import com.brisario.mobileprotect.model.MPEvent
import com.brisario.mobileprotect.model.SdkEvent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 *  This protection detects and blocks anyone from attaching a debugger to your app
 */
internal object DebuggerProtection : ProtectionItemAsync<Boolean>() {
    override val protectionItem = MobileProtectConfig.DEBUGGER_PROTECTION
    override val protectionItemExecutors = emptyList<() -> Boolean>()
    override val protectionItemExecutorsAsync = listOf(::checkForDebugger)
    var hasSentDebugEvent = false

    override fun onProtectionItemResult(result: Boolean, appContext: Application) {
        // A false result does nothing. Once the flag is set, later true results skip both the
        // logging and the crash call.
        if (result && !hasSentDebugEvent) {
            SdkEvent.logNewEvent(MPEvent.DebuggingAttempt.Detected, appContext)
            if (shouldBlock) {
                SdkEvent.logNewEvent(MPEvent.DebuggingAttempt.Blocked, appContext)
            }
            hasSentDebugEvent = true

            CrashHelper.crashIfNeeded(protectionItem, shouldBlock)
        }
    }

    @Suppress("BlockingMethodInNonBlockingContext")
    private suspend fun checkForDebugger(): Boolean {
        // Never returns false: it checks every 500 ms and suspends until a debugger appears,
        // stopping only if the coroutine is cancelled during delay.
        while(true) {
            if (Debug.isDebuggerConnected()) {
                return true
            }
            delay(500)
        }
    }

    /**
     *  android:debuggable="true"
     *  Send an event to the SDK API if this application is debuggable.
     */
    fun checkDebugEnabledApkAsync(scope: CoroutineScope, appContext: Application) = scope.launch {
        // Infix and binds tighter than !=, so the flags are masked first; flags holding bit 0x2
        // give a nonzero result and true.
        val isApkDebuggable = appContext.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
        if (isApkDebuggable) {
            SdkEvent.logNewEvent(MPEvent.DebugEnabledApk, appContext)
        }
    }
}
