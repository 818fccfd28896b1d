/*
 * Robolectric tests that start single protection checks through their async init functions or
 * result handlers and assert on the events those checks log into the recorder that
 * ProtectionTestBase installs. Each test first sets device state: installed packages, Build
 * fields, global settings or the page size. It then starts a check and blocks in join until every
 * job has finished, so the event list is complete before any assertion reads it. All tests share
 * the base class's scope and event list. A loop that repeats a check must therefore clear events
 * and reset Build state itself.
 */
package com.brisario.mobileprotect.protection

import android.content.pm.PackageInfo
import android.provider.Settings
import android.system.OsConstants
import com.brisario.mobileprotect.MobileProtect
import com.brisario.mobileprotect.MobileProtectConfiguration
import com.brisario.mobileprotect.model.MPEvent
import com.brisario.mobileprotect.model.SdkEvent
import com.brisario.mobileprotect.statuschecks.DeveloperOptions
import com.brisario.mobileprotect.statuschecks.IntegrityChecks
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowOs

/** The rules and branches the protection checks rest on. */
@RunWith(RobolectricTestRunner::class)
class ProtectionRulesTest : ProtectionTestBase() {
    @Test
    fun blockedOnlyWhenEnabledAndNotExempt() {
        // Emulator protection left out of the configuration (disabled); cheating enabled, FreedomAPK exempt.
        MobileProtect.init(app, MobileProtectConfiguration().apply {
            cheatingDetection { isEnabled = true; exceptionList.add("FreedomAPK") }
        })
        // The recorder is set again after MobileProtect.init, so it is the callback in place when
        // the checks run, whatever init left there.
        SdkEvent.antiFraudCallback = { events.add(it) }
        // This installed package is what the cheating check reports. Because its tool is on the
        // exception list, the check should report it without blocking it.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "cc.madkite.freedom" })
        // This fingerprint is what makes the emulator check report Detected, which the assertion
        // below expects.
        ShadowBuild.setFingerprint("generic/sdk_phone/generic:15")
        // Both checks run at once in the shared scope, and join waits up to ten seconds for all
        // their jobs.
        join(CheatingProtection.initAsync(scope, app), IntegrityChecks.initializeAsync(scope, app))
        // Only Detected classes are expected, with no Blocked one: cheating because the tool is
        // exempt, emulator because its protection is disabled. A set of classes ignores the order
        // in which the two concurrent checks log.
        assertEquals(setOf(MPEvent.CheatingAttempt.Detected::class, MPEvent.Emulator.Detected::class),
            events.filter { it is MPEvent.CheatingAttempt || it is MPEvent.Emulator }.map { it::class }.toSet())
    }

    @Test
    fun emulatorSeenByModelOrHardwareAlone() {
        // Each lambda changes one Build field only, so every pass shows that this field alone is
        // enough for detection.
        val states = listOf<() -> Unit>({ ShadowBuild.setModel("sdk_gphone64_x86_64") },
            { ShadowBuild.setHardware("ranchu") }, { ShadowBuild.setHardware("goldfish") })
        for (state in states) {
            // Resetting before each state stops a field set in an earlier pass from making a later
            // pass succeed.
            ShadowBuild.reset()
            events.clear()
            state()
            join(IntegrityChecks.initializeAsync(scope, app))
            // Here the order is checked: Blocked must follow Detected, with nothing else from the
            // emulator check.
            assertEquals(listOf(MPEvent.Emulator.Detected, MPEvent.Emulator.Blocked), events.filterIsInstance<MPEvent.Emulator>())
        }
    }

    @Test
    fun usbDebuggingReportedWithoutDeveloperOptions() {
        // Developer options are switched off while ADB stays on, to show the USB check does not
        // depend on that flag.
        Settings.Global.putInt(app.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0)
        Settings.Global.putInt(app.contentResolver, Settings.Global.ADB_ENABLED, 1)
        join(DeveloperOptions.runChecksAsync(scope, app))
        // Filtering by identity keeps all other events out of the comparison, so exactly one
        // UsbDebuggingOn and no DeveloperOptionsOn is expected.
        assertEquals(listOf(MPEvent.UsbDebuggingOn),
            events.filter { it === MPEvent.DeveloperOptionsOn || it === MPEvent.UsbDebuggingOn })
    }

    @Test
    fun toolMatchersTakePackageNamesLiterallyInAnyCase() {
        val vApp = VirtualizationProtection.VirtualizationApp
        // An upper-case path still matches, so the package-name match ignores case.
        assertEquals(VirtualizationProtection.VirtualizationApp.VMOS, vApp.getMatchingVirtualizationApp("/data/app/COM.VMOS.GOOGLE-1/base.apk"))
        // With every dot replaced by X the path does not match, so the dots are matched literally
        // and not as regex wildcards.
        assertNull(vApp.getMatchingVirtualizationApp("/data/app/comXvmosXgoogle/base.apk"))
        val dualSpace = CloneProtection.CloningTools.DualSpace.matcher
        assertTrue(dualSpace.containsMatchIn("/data/data/Com.Ludashi.DualSpace/files"))
        // Underscores in place of dots do not match either, which shows the cloning-tool matcher
        // also takes dots literally.
        assertTrue(!dualSpace.containsMatchIn("/data/data/com_ludashi_dualspace/files"))
    }

    @Test
    fun checksStartedInACancelledScopeEndWithoutAResult() {
        // Unconfined, the cancelled jobs have ended before their completion handlers are added.
        val cancelled = CoroutineScope(Dispatchers.Unconfined + Job().apply { cancel() })
        // initJobs returns its jobs at once, and in a scope whose Job is already cancelled each of
        // them must end cancelled. Note that all is also true for an empty list.
        assertTrue(TamperProtection.initJobs(cancelled, app).all { it.isCancelled })
    }

    @Test
    fun tamperingReportedOncePerProcess() {
        // The flag lives for the whole process, so an earlier test may have set it. It is cleared
        // here so the first true result can report.
        TamperProtection.hasReportedTampering = false
        // A false result must log nothing. Of the two true results that follow, only the first may
        // add the Detected and Blocked pair.
        TamperProtection.onProtectionItemResult(false, app)
        TamperProtection.onProtectionItemResult(true, app)
        TamperProtection.onProtectionItemResult(true, app)
        assertEquals(listOf(MPEvent.TamperingAttempt.Detected, MPEvent.TamperingAttempt.Blocked),
            events.filterIsInstance<MPEvent.TamperingAttempt>())
    }

    @Test
    fun dynamicObfuscationSkipsNativeEngineOnOtherPageSizeOrWhenDisabled() {
        // The native callback may run on another thread than the test, so the list is thread-safe.
        val calls = CopyOnWriteArrayList<Int>()
        DynamicObfuscation.setNativeCallback(object : NativeCallback {
            override fun onNativeMessage(eventValue: Int, msg: String) { calls.add(eventValue) }
        })
        ShadowOs.setSysconfValue(OsConstants._SC_PAGE_SIZE, 16384)
        join(DynamicObfuscation.initializeAsync(scope, app, MobileProtect._config))
        // The second run goes back to 4096-byte pages but turns the feature off in the shared
        // config, so the feature flag alone must stop the engine.
        ShadowOs.setSysconfValue(OsConstants._SC_PAGE_SIZE, 4096)
        MobileProtect._config.individualConfigMap.getValue(com.brisario.mobileprotect.MobileProtectConfig.DYNAMIC_OBFUSCATION).isEnabled = false
        join(DynamicObfuscation.initializeAsync(scope, app, MobileProtect._config))
        // The callback is removed so later tests do not add into this list.
        DynamicObfuscation.setNativeCallback(null)
        // An empty list means neither run sent a native message.
        assertEquals(emptyList<Int>(), calls)
    }
}
