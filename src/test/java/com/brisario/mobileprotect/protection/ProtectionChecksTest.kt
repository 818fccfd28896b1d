package com.brisario.mobileprotect.protection

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.provider.Settings
import android.system.OsConstants
import com.brisario.mobileprotect.MobileProtect
import com.brisario.mobileprotect.model.MPEvent
import com.brisario.mobileprotect.statuschecks.DeveloperOptions
import com.brisario.mobileprotect.statuschecks.IntegrityChecks
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowOs

/**
 * Each protection check from the start MobileProtect.startAllServices gives it, on
 * state set up on Robolectric, under the config the app's Application loaded from
 * res/xml/mobileprotect.xml. Events are read from the SDK's event log hook.
 */
@RunWith(RobolectricTestRunner::class)
class ProtectionChecksTest : ProtectionTestBase() {
    /** Runs [start] twice: clean state first, then after [positive] has set the device state. */
    private inline fun <reified E : MPEvent> cleanThenPositive(positive: () -> Unit, start: () -> List<Job>): List<E> {
        // Events from the first run stay in the list, but since none of type E were allowed, the
        // returned list holds only the second run's E events.
        join(start())
        assertEquals(emptyList<MPEvent>(), events.filterIsInstance<E>())
        positive()
        join(start())
        return events.filterIsInstance<E>()
    }

    @Test
    fun emulator() {
        // This Build fingerprint is enough for IntegrityChecks to report an emulator.
        val found = cleanThenPositive<MPEvent.Emulator>({ ShadowBuild.setFingerprint("generic/sdk_phone/generic:15") }) {
            listOf(IntegrityChecks.initializeAsync(scope, app))
        }
        // Blocked follows Detected under the XML config loaded at app start.
        assertEquals(listOf(MPEvent.Emulator.Detected, MPEvent.Emulator.Blocked), found)
    }

    @Test
    fun developerOptionsAndUsbDebugging() {
        // Both settings are written as 0 so the clean run does not depend on Robolectric's
        // defaults.
        Settings.Global.putInt(app.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0)
        Settings.Global.putInt(app.contentResolver, Settings.Global.ADB_ENABLED, 0)
        join(DeveloperOptions.runChecksAsync(scope, app))
        assertTrue(events.none { it === MPEvent.DeveloperOptionsOn || it === MPEvent.UsbDebuggingOn })
        Settings.Global.putInt(app.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1)
        Settings.Global.putInt(app.contentResolver, Settings.Global.ADB_ENABLED, 1)
        join(DeveloperOptions.runChecksAsync(scope, app))
        // Each is reported exactly once, developer options first.
        assertEquals(listOf(MPEvent.DeveloperOptionsOn, MPEvent.UsbDebuggingOn),
            events.filter { it === MPEvent.DeveloperOptionsOn || it === MPEvent.UsbDebuggingOn })
    }

    @Test
    fun cheatingInstalledPackage() {
        val found = cleanThenPositive<MPEvent.CheatingAttempt>({
            shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "cc.madkite.freedom" })
        }) { listOf(CheatingProtection.initAsync(scope, app)) }
        // Compared by class rather than equality, so only the event kinds and their order matter.
        assertEquals(listOf(MPEvent.CheatingAttempt.Detected::class, MPEvent.CheatingAttempt.Blocked::class), found.map { it::class })
    }

    @Test
    fun debuggableApk() {
        val found = cleanThenPositive<MPEvent.DebugEnabledApk>({
            // The debuggable flag is set directly on the app's ApplicationInfo.
            app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        }) { listOf(DebuggerProtection.checkDebugEnabledApkAsync(scope, app)) }
        assertEquals(listOf(MPEvent.DebugEnabledApk), found)
    }

    /** Clean cases only: each positive case rests on hidden strings (see the report). */
    @Test
    fun cleanDeviceGivesNoRootTamperCloneVirtualizationBootloaderVpnOrDebuggerEvent() {
        // These jobs finish on their own and can be joined.
        val jobs = RootProtection.initJobs(scope, app) + TamperProtection.initJobs(scope, app) +
            CloneProtection.initJobs(scope, app) + VirtualizationProtection.initJobs(scope, app) +
            IntegrityChecks.checkUnlockedBootloaderAsync(scope, app) + VirtualPrivateNetwork.checkForVpnAsync(scope, app)
        // Kept apart from the rest because the debugger check keeps polling and would not end on
        // join.
        val debugger = DebuggerProtection.initJobs(scope, app)
        join(jobs)
        runBlocking { delay(700) } // the debugger poll has looked twice
        // Still active after 700 ms: the poll keeps running after clean looks.
        assertTrue(debugger.all { it.isActive })
        assertEquals(emptyList<MPEvent>(), events.filter {
            it is MPEvent.Root || it is MPEvent.TamperingAttempt || it === MPEvent.SelinuxDisabled ||
                it is MPEvent.AppCloner || it is MPEvent.VirtualizationApp || it === MPEvent.UnlockedBootloaderDetected ||
                it is MPEvent.VPN || it is MPEvent.DebuggingAttempt
        })
    }

    @Test
    fun memoryAndDynamicObfuscationThroughNativeEngine() {
        // Gives sysconf a page size for the memory check to use.
        ShadowOs.setSysconfValue(OsConstants._SC_PAGE_SIZE, 4096)
        val calls = CopyOnWriteArrayList<String>()
        DynamicObfuscation.setNativeCallback(object : NativeCallback {
            override fun onNativeMessage(eventValue: Int, msg: String) { calls.add("$eventValue $msg") }
        })
        join(MemoryProtection.initializeAsync(scope, app), DynamicObfuscation.initializeAsync(scope, app, MobileProtect._config))
        // Cleared after the join, so later tests do not record into calls.
        DynamicObfuscation.setNativeCallback(null)
        // Exactly one native message arrived, with event value 0 and text "check-in".
        assertEquals(listOf("0 check-in"), calls)
        assertTrue(events.none { it === MPEvent.MemoryScan.Detected || it is MPEvent.TamperingAttempt })
    }
}
