/*
 * Launches a coroutine in the given scope that reads two global settings and logs one event for
 * each that equals 1; a missing setting counts as 0.
 */
package com.brisario.mobileprotect.statuschecks

import android.app.Application
import android.provider.Settings
import com.brisario.mobileprotect.model.MPEvent
import com.brisario.mobileprotect.model.SdkEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

object DeveloperOptions {
    fun runChecksAsync(scope: CoroutineScope, hostApplication: Application): Job = scope.launch {
        val resolver = hostApplication.contentResolver
        // Developer options and USB debugging are checked independently, so one run can log both
        // events.
        if (Settings.Global.getInt(resolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 1) {
            SdkEvent.logNewEvent(MPEvent.DeveloperOptionsOn, hostApplication)
        }
        if (Settings.Global.getInt(resolver, Settings.Global.ADB_ENABLED, 0) == 1) {
            SdkEvent.logNewEvent(MPEvent.UsbDebuggingOn, hostApplication)
        }
    }
}
