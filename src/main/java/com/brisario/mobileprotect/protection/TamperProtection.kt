/*
 * Runs three synchronous checks for signs of a modified runtime and reports a positive result only
 * once per process. onProtectionItemResult turns a true result into a detection event, adds a
 * blocked event when shouldBlock is set, and then hands off to CrashHelper. hasReportedTampering
 * silences every later positive result. initJobs also starts a one-off SELinux property read
 * alongside the base jobs. The file and reflection reads catch any Throwable and fall back to
 * false or null, so a failed read counts as no tampering.
 */
package com.brisario.mobileprotect.protection

import android.app.Application
import android.content.Context
import com.brisario.mobileprotect.MobileProtectConfig
import com.brisario.mobileprotect.SystemProperties
import com.brisario.mobileprotect.model.MPEvent
import com.brisario.mobileprotect.model.SdkEvent
import java.io.File
import kotlin.reflect.jvm.isAccessible
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import strings.StringDecoder

internal object TamperProtection : ProtectionItemAsync<Boolean>() {

    override val protectionItem: String = MobileProtectConfig.TAMPER_DETECTION

    override val protectionItemExecutors: List<() -> Boolean>
        get() = listOf<() -> Boolean>(
            ::findTamperingInProcessMaps,
            ::findTamperingInProcessTasks,
            ::isXposedInStack
        )

    override val protectionItemExecutorsAsync: List<suspend () -> Boolean>
        get() = emptyList()

    /**
     * Stays true after the first report, so onProtectionItemResult returns early for every later
     * positive result, logging nothing and not reaching CrashHelper.
     */
    var hasReportedTampering = false // cached tampering status

    override fun onProtectionItemResult(result: Boolean, appContext: Application) {
        if (!result || hasReportedTampering) return
        SdkEvent.logNewEvent(MPEvent.TamperingAttempt.Detected, appContext)
        if (shouldBlock) {
            SdkEvent.logNewEvent(MPEvent.TamperingAttempt.Blocked, appContext)
        }
        // This is set before crashIfNeeded, so if no crash follows, later detections stay silent.
        hasReportedTampering = true
        CrashHelper.crashIfNeeded(protectionItem, shouldBlock)
    }

    override fun initJobs(scope: CoroutineScope, appContext: Application): List<Job> {
        // This launch is not added to the returned list, so anything waiting on those jobs does
        // not wait for the SELinux read.
        scope.launch {
            readSeLinuxStatus(appContext)
        }
        return super.initJobs(scope, appContext)
    }

    // Detection Methods

    private suspend fun readSeLinuxStatus(appContext: Context) {
        // A match logs SelinuxDisabled and nothing else, with no block or crash path.
        if (SystemProperties.getPropAsync(SystemProperties.PropertyWeCareAbout.RO_BUILD_SELINUX) == StringDecoder.decode(452)) {
            SdkEvent.logNewEvent(MPEvent.SelinuxDisabled, appContext)
        }
    }

    // Xposed

    internal fun isXposedInStack(): Boolean {
        val stackTrace = Thread.currentThread().stackTrace

        // True when the class name of any frame in the current thread's stack contains the decoded
        // fragment.
        val xposedFrameInStack = stackTrace
            .firstOrNull { it.className.contains(StringDecoder.decode(466)) }
            ?.let { true } ?: false

        if (xposedFrameInStack) {
            // A matching exempt frame clears the detection
            val exemptFrameInStack = stackTrace
                .firstOrNull { it.className.contains(StringDecoder.decode(467)) }
                ?.let { true } ?: false
            // A second fragment found anywhere in the stack overrides the frame match and returns
            // before the class-loader lookup runs.
            if (exemptFrameInStack) {
                return false
            }
        }

        val classLoader = ClassLoader.getSystemClassLoader()
        // A reflective failure inside findLoadedClassReflect yields null, which reads here as not
        // loaded.
        val xposedClassFound = classLoader.findLoadedClassReflect(StringDecoder.decode(468)) != null

        // Without an exempt frame, either signal on its own reports tampering.
        return xposedFrameInStack || xposedClassFound
    }

    internal fun findTamperingInProcessMaps(): Boolean {
        return try {
            // Reading stops at the first line that contains either decoded fragment, ignoring
            // case, and use closes the reader on that early exit too.
            File(StringDecoder.decode(453)).bufferedReader().use {
                it.lineSequence().any { line ->
                    line.contains(StringDecoder.decode(454), ignoreCase = true) ||
                            line.contains(StringDecoder.decode(455), ignoreCase = true)
                }
            }
        } catch (t: Throwable) {
            // A missing or unreadable file counts as no tampering.
            false
        }
    }

    internal fun findTamperingInProcessTasks(): Boolean {
        val blockedNames = listOf(StringDecoder.decode(456), StringDecoder.decode(457))
        // The regex is the prefix, then the two names joined by the separator, so one
        // containsMatchIn call tests for both names.
        val blockedRegex = blockedNames.joinToString(prefix = StringDecoder.decode(459), separator = StringDecoder.decode(458)).toRegex()

        // Traversing tasks id
        try {
            // list() gives null for an unreadable directory, which skips the loop, and only
            // entries ending in a digit are kept.
            val taskIds = File(StringDecoder.decode(460))
                .list()
                ?.filter { it.last().isDigit() }

            taskIds?.forEach {

                // The path is a decoded prefix, the entry name and a decoded suffix: entry 1234
                // gives prefix + 1234 + suffix.
                val taskFile = File(StringDecoder.decode(461) + it + StringDecoder.decode(462))

                if (taskFile.exists() && blockedRegex.containsMatchIn(taskFile.readText())) {
                    // The first matching file ends the whole function, and the remaining entries
                    // are left unchecked.
                    return true // Environment tampered
                }
            }
        } catch (t: Throwable) {
            // Ignore
        }

        return false
    }

    /**
     * Finds a member by a decoded name on the loader's runtime class, makes it accessible, and
     * calls it with the loader as receiver and names as arguments; no match or any exception gives
     * null.
     */
    private fun ClassLoader.findLoadedClassReflect(vararg names: Any?): Any? {
        return try {
            javaClass.kotlin.members
                .firstOrNull { it.name == StringDecoder.decode(450) }
                ?.apply { isAccessible = true }
                ?.call(this, *names)
        } catch (t: Throwable) {
            null
        }
    }
}
