/*
 * Reports root access found by the asynchronous root check. The single async executor runs
 * IntegrityChecks.detectRoot, and the result handler logs a detected event, adds a blocked event
 * when shouldBlock is set, then lets CrashHelper decide whether to crash.
 */
package com.brisario.mobileprotect.protection

import android.app.Application

import com.brisario.mobileprotect.MobileProtectConfig
import com.brisario.mobileprotect.model.MPEvent
import com.brisario.mobileprotect.model.SdkEvent
import com.brisario.mobileprotect.statuschecks.IntegrityChecks

import utrsh.V

/**
 * Protection implementation for detecting root access on the device.
 * Detection runs asynchronously through [IntegrityChecks].
 */
internal object RootProtection : ProtectionItemAsync<IntegrityChecks.DetectionMethod?>() {
    override val protectionItem = MobileProtectConfig.ROOT_DETECTION

    /**
     * No synchronous executors are supplied; root detection comes from the async list below.
     */
    override val protectionItemExecutors: List<() -> IntegrityChecks.DetectionMethod>
        get() = emptyList()

    override val protectionItemExecutorsAsync
        get() = listOf(
            IntegrityChecks::detectRoot,
        )

    override fun onProtectionItemResult(result: IntegrityChecks.DetectionMethod?, appContext: Application) {
        // A null result ends handling with no event and no crash check.
        if (result == null) return

        val additionalInfo = buildMap {
            put(V.a(57), result.name)
            // The second entry is added only when the detection method carries additional info.
            result.additionalInfo?.let { put(V.a(58), it) }
        }

        SdkEvent.logNewEvent(MPEvent.Root.Detected(additionalInfo), context = appContext)
        if (shouldBlock) {
            SdkEvent.logNewEvent(MPEvent.Root.Blocked(additionalInfo), context = appContext)
        }
        // Runs whether or not shouldBlock is set; the flag is passed on for CrashHelper to decide.
        CrashHelper.crashIfNeeded(protectionItem, shouldBlock)
    }
}
