/*
 * Runs device integrity checks and reports what they find, either as a DetectionMethod value or as
 * SDK events. detectRoot runs a fixed sequence of probes and returns the first hit, or null when
 * none hits. The probes are three native calls, file paths, a ramdisk file, command output and
 * system properties. initializeAsync and checkUnlockedBootloaderAsync launch work on a scope the
 * caller supplies and log MPEvent values through SdkEvent instead of returning results. The object
 * holds no mutable state, so its functions can be called in any order.
 */
package com.brisario.mobileprotect.statuschecks

import android.app.Application
import android.os.Build
import android.util.Log
import com.brisario.mobileprotect.MobileProtect
import com.brisario.mobileprotect.MobileProtectConfig
import com.brisario.mobileprotect.SystemProperties
import com.brisario.mobileprotect.executeSimpleCommand
import com.brisario.mobileprotect.model.MPEvent
import com.brisario.mobileprotect.model.SdkEvent
import java.io.File
import java.io.FileInputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import strings.StringDecoder

object IntegrityChecks {

    /**
     * Result type of detectRoot. name identifies the hit. The two class variants also carry the
     * matched path or marker in additionalInfo, while the object variants leave it null.
     */
    sealed class DetectionMethod(val name: String, val additionalInfo: String? = null) {
        object SuBinaryDetectViaWhich : DetectionMethod(StringDecoder.decode(116))
        class SuperUserBinaryDetected(detectedPath: String) : DetectionMethod(StringDecoder.decode(6461), detectedPath)
        object ReadableDebugRamdisk : DetectionMethod(StringDecoder.decode(7157))
        class MagiskInMountDetected(detectedMount: String) : DetectionMethod(StringDecoder.decode(3697), detectedMount)
        object DebuggableBuildDetected : DetectionMethod(StringDecoder.decode(6462))
        object EmulatorDebugBuildDetected : DetectionMethod(StringDecoder.decode(604))
        object MagiskFoundInPmList : DetectionMethod(StringDecoder.decode(2503))
        object KSUFoundInPmList : DetectionMethod(StringDecoder.decode(753))
        object APatchFoundInPmList : DetectionMethod(StringDecoder.decode(7391))
    }

    /**
     * Candidate paths that hasSuperUserBinary probes in array order; the first one that exists is
     * the one reported.
     */
    private val rootPaths: Array<String> = arrayOf(
        StringDecoder.decode(6265),
        StringDecoder.decode(6266),
        StringDecoder.decode(6267),
        StringDecoder.decode(6268),
        StringDecoder.decode(6269),
        StringDecoder.decode(6270),
        StringDecoder.decode(6268),
        StringDecoder.decode(6271),
        StringDecoder.decode(6272),
        StringDecoder.decode(6273),
        StringDecoder.decode(6274),
        StringDecoder.decode(6275),
        StringDecoder.decode(6276),
        StringDecoder.decode(6277),
        StringDecoder.decode(6278),
        StringDecoder.decode(6279)
    )
    private fun hasSuBinary(): Boolean {
        val binOutput = executeSimpleCommand(arrayOf(StringDecoder.decode(6285), StringDecoder.decode(6286)))
        // Any non-null, non-blank output counts as a hit. Output made only of whitespace, or a
        // null result, counts as none.
        return binOutput != null && binOutput.isNotBlank()
    }

    private fun isRunningAsRoot(): Boolean {
        val binOutput = executeSimpleCommand(arrayOf(StringDecoder.decode(6290), StringDecoder.decode(6291), StringDecoder.decode(6292)))
        return binOutput != null && binOutput.isNotBlank()
    }

    // Returns the marker found in the command output, or a fixed marker when the output is blank
    private fun findRootInMounts(): String? {
        // A null command result ends the check with no finding. Matching ignores case, and the
        // first marker is tested before the second, so output containing both reports the first.
        val output = executeSimpleCommand(arrayOf(StringDecoder.decode(6280), StringDecoder.decode(6281))) ?: return null
        val firstMarker = StringDecoder.decode(6282)
        if (output.contains(firstMarker, true)) {
            return firstMarker
        }
        val secondMarker = StringDecoder.decode(6283)
        if (output.contains(secondMarker, true)) {
            return secondMarker
        } else if (output.isBlank()) {
            // Blank output still yields a non-null value, which detectRoot reports as
            // MagiskInMountDetected.
            return StringDecoder.decode(6284)
        }
        return null
    }

    private fun hasSuperUserBinary(): String? {
        for (path in rootPaths) {
            // An exception on one path is swallowed and the loop moves on to the next path.
            try {
                if (File(path).exists()) {
                    return path
                }
            } catch (e: Exception) {
            }
        }
        return null
    }

    internal fun isRootedCheckDebugRamdisk(): Boolean {
        val file = File(StringDecoder.decode(6305))
        if (!file.exists()) {
            return false
        }

        // Both branches return true only when the file exists but cannot be used. On API 28 that
        // means opening it throws; on other versions it means canRead is false.
        return if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P) {
            try {
                // Returning inside use leaves the function with false after the stream has been
                // closed.
                FileInputStream(file).use { return false }
            } catch (e: Exception) {
                return true
            }
        } else {
            try {
                !file.canRead()
            } catch (e: Throwable) {
                // A Throwable from canRead is treated as no finding.
                false
            }
        }
    }

    private fun isDeviceOnePlus6T(): Boolean {
        val onePlusModels = arrayOf(StringDecoder.decode(6287), StringDecoder.decode(6288))
        for (modelPrefix in onePlusModels) {
            // This is a prefix match, so any model string that begins with one of the entries
            // counts.
            if (Build.MODEL.startsWith(modelPrefix)) {
                return true
            }
        }
        return false
    }

    /**
     * These three functions are implemented in native code. A call without a bound native
     * implementation throws UnsatisfiedLinkError, which detectRoot turns into a RuntimeException.
     */
    external fun nativeHasMagiskApp(): Boolean
    external fun nativeHasKSUApp(): Boolean

    external fun nativeHasAPatchApp(): Boolean

    /**
     * Probes run in a fixed order and the first hit returns at once, so later probes are skipped.
     * For example, if a root path exists, the ramdisk, mount, command and property checks never
     * run.
     */
    internal suspend fun detectRoot(): DetectionMethod? {
        try {
            if (nativeHasMagiskApp()) {
                return DetectionMethod.MagiskFoundInPmList
            }
        } catch (ule: UnsatisfiedLinkError) {
            // A link failure aborts the whole detection with an exception. Any other Throwable is
            // only logged, and the next probe still runs.
            throw RuntimeException(StringDecoder.decode(6298))
        } catch (t: Throwable) {
            t.printStackTrace()
            Log.e(StringDecoder.decode(6297), StringBuilder(StringDecoder.decode(6296)).append(Unit).toString())
        }

        try {
            if (nativeHasKSUApp()) {
                return DetectionMethod.KSUFoundInPmList
            }
        } catch (ule: UnsatisfiedLinkError) {
            throw RuntimeException(StringDecoder.decode(6298))
        } catch (t: Throwable) {
            t.printStackTrace()
            Log.e(StringDecoder.decode(6297), StringBuilder(StringDecoder.decode(6296)).append(Unit).toString())
        }

        try {
            if (nativeHasAPatchApp()) {
                return DetectionMethod.APatchFoundInPmList
            }
        } catch (ule: UnsatisfiedLinkError) {
            throw RuntimeException(StringDecoder.decode(6298))
        } catch (t: Throwable) {
            t.printStackTrace()
            Log.e(StringDecoder.decode(6297), StringBuilder(StringDecoder.decode(6296)).append(Unit).toString())
        }

        hasSuperUserBinary()?.let { return DetectionMethod.SuperUserBinaryDetected(it) }
        if (isRootedCheckDebugRamdisk()) { return DetectionMethod.ReadableDebugRamdisk }
        findRootInMounts()?.let { return DetectionMethod.MagiskInMountDetected(it) }
        if (hasSuBinary()) { return DetectionMethod.SuBinaryDetectViaWhich }

        val roDebugProp = SystemProperties.getPropAsync(SystemProperties.PropertyWeCareAbout.RO_DEBUGGABLE)
        // A debuggable match is ignored on models that isDeviceOnePlus6T matches.
        if (roDebugProp == StringDecoder.decode(6300) && !isDeviceOnePlus6T()) {
            return DetectionMethod.DebuggableBuildDetected
        }

        val characteristics = SystemProperties.getPropAsync(SystemProperties.PropertyWeCareAbout.RO_BUILD_CHARACTERISTICS)
        // Both this property and the build type must match; either one alone produces no result.
        if (characteristics == StringDecoder.decode(6301)) {
            val debugVal = SystemProperties.getPropAsync(SystemProperties.PropertyWeCareAbout.RO_SYSTEM_BUILD_TYPE)
            if (debugVal == StringDecoder.decode(6302)) {
                return DetectionMethod.EmulatorDebugBuildDetected
            }
        }

        return null
    }

    fun initializeAsync(scope: CoroutineScope, hostApplication: Application): Job {
        // Both checks run one after the other in the same coroutine, so the emulator check starts
        // only after the root check returns. detectRoot is not called here.
        return scope.launch {
            IntegrityChecks.checkRunningAsRoot(hostApplication)

            EmulatorCheck.performEmulatorCheck(hostApplication)
        }
    }

    fun checkRunningAsRoot(hostApplication: Application) {
        // A missing config entry counts as disabled. Because of short-circuiting, the root command
        // only runs when the check is enabled.
        val isEnabled = MobileProtect._config.individualConfigMap[MobileProtectConfig.RUNNING_AS_ROOT_DETECTION]?.isEnabled ?: false
        if (isEnabled && isRunningAsRoot()) {
            SdkEvent.logNewEvent(MPEvent.RunningAsRoot, hostApplication)
        }
    }

    fun checkUnlockedBootloaderAsync(
        scope: CoroutineScope,
        hostApplication: Application
    ): Job {
        return scope.launch {
            // Unlike the root check, this is not gated by config. The else-if logs at most one
            // event per call, since the second property is read only when the first does not
            // match.
            if (SystemProperties.getPropAsync(SystemProperties.PropertyWeCareAbout.RO_DEBUGGABLE) == StringDecoder.decode(965)) {
                SdkEvent.logNewEvent(MPEvent.UnlockedBootloaderDetected, hostApplication)
            } else if (SystemProperties.getPropAsync(SystemProperties.PropertyWeCareAbout.RO_SECURE) == StringDecoder.decode(966)) {
                SdkEvent.logNewEvent(MPEvent.UnlockedBootloaderDetected, hostApplication)
            }
        }
    }
}
