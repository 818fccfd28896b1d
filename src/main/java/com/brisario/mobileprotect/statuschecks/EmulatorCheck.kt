/*
 * Treats the device as an emulator when a build property check matches, then logs a detection
 * event; when the emulator protection is enabled it also logs a block event and asks CrashHelper
 * to crash.
 */
package com.brisario.mobileprotect.statuschecks

import android.app.Application
import android.os.Build
import com.brisario.mobileprotect.MobileProtect
import com.brisario.mobileprotect.MobileProtectConfig
import com.brisario.mobileprotect.model.MPEvent
import com.brisario.mobileprotect.model.SdkEvent
import com.brisario.mobileprotect.protection.CrashHelper

object EmulatorCheck {
    fun performEmulatorCheck(hostApplication: Application) {
        // One match is enough: a generic fingerprint, an sdk_gphone model, or goldfish or ranchu
        // hardware.
        val isEmulator = Build.FINGERPRINT.startsWith("generic") ||
                Build.MODEL.startsWith("sdk_gphone") ||
                Build.HARDWARE == "goldfish" || Build.HARDWARE == "ranchu"
        if (!isEmulator) return

        // A missing config entry counts as disabled.
        val shouldBlock = MobileProtect._config.individualConfigMap[MobileProtectConfig.EMULATOR_PROTECTION]?.isEnabled == true
        SdkEvent.logNewEvent(MPEvent.Emulator.Detected, hostApplication)
        if (shouldBlock) {
            SdkEvent.logNewEvent(MPEvent.Emulator.Blocked, hostApplication)
        }
        CrashHelper.crashIfNeeded(MobileProtectConfig.EMULATOR_PROTECTION, shouldBlock)
    }
}
