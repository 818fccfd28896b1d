/*
 * Detects whether the app runs inside one of a fixed set of virtualization apps, using three
 * checks: scanning resolved directory entries, scanning a command's output for the current
 * process, and comparing system properties. The two synchronous checks and the suspending one are
 * handed to the ProtectionItemAsync base class. A non-null result reaches onProtectionItemResult,
 * which logs the detection and may block. The enum pairs each app's display name with a
 * case-insensitive regex built from its package names and, optionally, the property values
 * expected inside it.
 */
package com.brisario.mobileprotect.protection

import android.app.Application
import androidx.annotation.VisibleForTesting
import com.brisario.mobileprotect.MobileProtectConfig
import com.brisario.mobileprotect.SystemProperties
import com.brisario.mobileprotect.SystemProperties.PropertyWeCareAbout
import com.brisario.mobileprotect.SystemProperties.PropertyWeCareAbout.ARGH
import com.brisario.mobileprotect.SystemProperties.PropertyWeCareAbout.INIT_SVC_SUDEAMON
import com.brisario.mobileprotect.SystemProperties.PropertyWeCareAbout.RO_BOOT_HARDWARE
import com.brisario.mobileprotect.SystemProperties.PropertyWeCareAbout.RO_HARDWARE_EGL
import com.brisario.mobileprotect.SystemProperties.PropertyWeCareAbout.RO_HARDWARE_GRALLOC
import com.brisario.mobileprotect.SystemProperties.PropertyWeCareAbout.RO_SETUPWIZARD_MODE
import com.brisario.mobileprotect.SystemProperties.PropertyWeCareAbout.VENDOR_RILD_LIBPATH
import com.brisario.mobileprotect.executeSimpleCommand
import com.brisario.mobileprotect.model.MPEvent
import com.brisario.mobileprotect.model.SdkEvent
import java.io.File
import strings.StringDecoder.decode

internal object VirtualizationProtection : ProtectionItemAsync<VirtualizationProtection.VirtualizationApp?>() {
    override val protectionItem = MobileProtectConfig.VIRTUALIZATION_APP_DETECTION
    override val protectionItemExecutors = listOf(
        this::detectInFileDescriptors,
        this::detectInLsof,
    )

    override val protectionItemExecutorsAsync = listOf<suspend () -> VirtualizationApp?>(
        this::detectWithSystemProps,
    )

    override fun onProtectionItemResult(result: VirtualizationApp?, appContext: Application) {
        result?.let {
            logVirtualizationApp(it, appContext)
        }
    }

    @VisibleForTesting
    internal fun detectInFileDescriptors(): VirtualizationApp? {
        // listFiles yields null when the path is not a readable directory, and the check then
        // reports no app.
        val openFilesAndDirectories = File(decode(7754)).listFiles() ?: return null
        // All entries are joined into one string so that each app's regex is searched once rather
        // than once per entry.
        val stringToSearch = openFilesAndDirectories.joinToString(separator = decode(7755)) {
            try {
                it.canonicalPath
            } catch (e: Exception) {
                it.path
            }
        }
        return VirtualizationApp.getMatchingVirtualizationApp(stringToSearch)
    }

    @VisibleForTesting
    internal fun detectInLsof(): VirtualizationApp? {
        // The current process id is appended to the second command argument, which scopes the
        // command's output to this process.
        val pid = android.os.Process.myPid()
        val commands = arrayOf(
            decode(7756),
            decode(7757) + pid,
        )
        val stringToSearch = executeSimpleCommand(commands)
        // If the command yields no output (null), nothing is matched and null is returned.
        return stringToSearch?.let { VirtualizationApp.getMatchingVirtualizationApp(it) }
    }

    // An app matches when every one of its system properties has the expected value.
    @VisibleForTesting
    internal suspend fun detectWithSystemProps(): VirtualizationApp? {
        VirtualizationApp.entries.forEach { app ->
            val systemProperties = app.systemProperties ?: return@forEach
            // A present but empty map would count as a match with zero lookups, while a null map
            // skips the app entirely.
            if (systemProperties.isEmpty()) {
                return app
            }

            var appMatches = true
            for ((property, value) in systemProperties) {
                // Each lookup suspends, and the break below stops at the first mismatch; a
                // VPhoneGaga check whose first property differs costs one lookup.
                val foundValue = SystemProperties.getPropAsync(property)

                // Values are compared by exact, case-sensitive equality, so "Titan" does not
                // satisfy an expected "titan".
                if (foundValue != value) {
                    appMatches = false
                    break
                }
            }

            if (appMatches) {
                return app
            }
        }

        return null
    }

    private fun logVirtualizationApp(virtualizationApp: VirtualizationApp, context: Application) {
        val sdkEventDetected = MPEvent.VirtualizationApp.Detected(
            virtualizationAppName = virtualizationApp.appName,
        )
        SdkEvent.logNewEvent(sdkEventDetected, context)

        if (shouldBlock) {
            val sdkEventBlocked = MPEvent.VirtualizationApp.Blocked(
                virtualizationAppName = virtualizationApp.appName,
            )
            SdkEvent.logNewEvent(sdkEventBlocked, context)
        }
        // This runs after both events are logged, so the events are recorded before any crash.
        CrashHelper.crashIfNeeded(protectionItem, shouldBlock)
    }

    /**
     * packageNames is a plain constructor parameter, not a property, and is used only to build
     * matcher.
     */
    enum class VirtualizationApp(
        val appName: String,
        packageNames: List<String>,
        val systemProperties: Map<PropertyWeCareAbout, String>? = null,
    ) {
        VirtualXposed(
            appName = "VirtualXposed",
            packageNames = listOf("io.va.exposed64"),
        ),
        NoxApp(
            appName = "NoxApp+",
            packageNames = listOf("com.nox.mopen.app")
        ),
        VMOS(
            appName = "VMOS",
            packageNames = listOf("com.vmos.google")
        ),
        VPhoneOS(
            appName = "VPhoneOS",
            packageNames = listOf("com.yoyo.snake.rush"),
            systemProperties = mapOf(
                ARGH to "ARGH",
                RO_HARDWARE_EGL to "titan",
                RO_HARDWARE_GRALLOC to "titan",
                INIT_SVC_SUDEAMON to "running",
                RO_SETUPWIZARD_MODE to "EMULATOR",
            )
        ),
        VPhoneGaga(
            appName = "VPhoneGaga",
            packageNames = listOf("com.vphonegaga.titan"),
            systemProperties = mapOf(
                RO_BOOT_HARDWARE to "titan",
                RO_HARDWARE_EGL to "titan",
                RO_HARDWARE_GRALLOC to "titan",
                VENDOR_RILD_LIBPATH to "/vendor/lib64/libtitan-ril.so"
            )
        ),
        ;

        /**
         * Regex.escape quotes each name, so dots are literal. For VMOS this gives
         * "(?i)\Qcom.vmos.google\E", which matches "COM.VMOS.GOOGLE" but not "comXvmosXgoogle".
         */
        val matcher = Regex(
            packageNames.joinToString(prefix = "(?i)", separator = "|") { Regex.escape(it) }
        )

        companion object {
            fun getMatchingVirtualizationApp(stringToSearch: String): VirtualizationApp? {
                // Entries are tried in declaration order, so text containing both VirtualXposed's
                // and NoxApp's package names reports VirtualXposed.
                return entries.firstOrNull { it.matcher.containsMatchIn(stringToSearch) }
            }
        }
    }
}
