/*
 * Detects whether the app is running inside a known app-cloning tool, using two synchronous
 * checks. One looks for tool-specific classes. The other lists the entries of a decoded directory
 * and matches their resolved paths against each tool's package names. A non-null result given to
 * onProtectionItemResult logs a detection event, plus a block event when shouldBlock is set, and
 * then hands the decision to CrashHelper.
 */
package com.brisario.mobileprotect.protection

import android.app.Application
import com.brisario.mobileprotect.MobileProtectConfig
import com.brisario.mobileprotect.atLeastOneClassExist
import com.brisario.mobileprotect.model.MPEvent
import com.brisario.mobileprotect.model.SdkEvent
import java.io.File
import strings.StringDecoder

internal object CloneProtection :
    ProtectionItemAsync<CloneProtection.CloningTools?>() {
    override val protectionItem: String = MobileProtectConfig.CLONED_APP_DETECTION

    /**
     * Each executor returns the first matching tool in enum declaration order, or null when none
     * matches.
     */
    override val protectionItemExecutors
        get() = listOf(
            CloneProtection::detectClassReference,
            ::detectInFileDescriptors
        )

    /**
     * There are no suspending checks, so this list is empty.
     */
    override val protectionItemExecutorsAsync
        get() = emptyList<SuspendedExecutor<CloningTools>>()

    override fun onProtectionItemResult(
        result: CloningTools?,
        appContext: Application
    ) {
        // A null result means no tool was found, so nothing is logged and no crash is requested.
        result?.let {
            logCloningTool(it, appContext)
        }
    }

    private fun detectClassReference(): CloningTools? {
        CloningTools.values().forEach {
            if (it.classes != null && atLeastOneClassExist(it.classes)) {
                return it
            }
        }
        return null
    }

    private fun detectInFileDescriptors(): CloningTools? {
        // A null listing, such as for a missing or unreadable directory, ends the check with no
        // detection instead of an error.
        val fileDescriptorFiles = File(StringDecoder.decode(7717)).listFiles()
            ?: return null

        // All paths are joined into one string so that each tool's regex is run only once over
        // every entry.
        val allFileDescriptors = fileDescriptorFiles.map {
            // canonicalPath resolves symbolic links to their targets, where a cloner's package
            // name can appear. If resolving one entry throws, its raw path is used so the rest of
            // the scan still runs.
            try {
                it.canonicalPath
            } catch (ex: Exception) {
                it.path
            }
        }.joinToString(StringDecoder.decode(7718))

        CloningTools.values().forEach {
            // containsMatchIn finds a package name anywhere in the joined text, so a path
            // containing io.virtualapp matches SandVXposed.
            if (it.matcher.containsMatchIn(allFileDescriptors)) {
                return it
            }
        }

        return null
    }

    private fun logCloningTool(tool: CloningTools, appContext: Application) {
        SdkEvent.logNewEvent(MPEvent.AppCloner.Detected(tool.toolName), appContext)
        // The blocked event is logged in addition to the detected event, and only when blocking is
        // enabled.
        if (shouldBlock) {
            SdkEvent.logNewEvent(MPEvent.AppCloner.Blocked(tool.toolName), appContext)
        }
        // This runs after both events are logged, so they are recorded before any crash this call
        // may cause.
        CrashHelper.crashIfNeeded(protectionItem, shouldBlock)
    }

    /**
     * Known app cloning tools. Their package names are matched case-insensitively against
     * the resolved file descriptor paths in [CloneProtection.detectInFileDescriptors];
     * the optional class names are checked in [CloneProtection.detectClassReference].
     */
    internal enum class CloningTools(
        val toolName: String,
        packages: List<String>,
        val classes: List<String>? = null
    ) {
        /**
         * AppCloner is the only tool that lists class names, so it is the only one
         * detectClassReference can report.
         */
        AppCloner(
            "AppCloner",
            listOf("app.cloner.clone.parallel.multiple.account"),
            listOf(
                "com.applisto.appcloner.classes.DefaultProvider",
                "com.applisto.appcloner.service.RemoteService",
                "com.applisto.appcloner.classes.AppExitListenerService"
            )
        ),
        KGOMultiSpace("KGOMultiSpace", listOf("com.tencent.mmi")),
        ParallelSpace("ParallelSpace", listOf("com.lbe.parallel.intl", "com.parallel.space.lite")),
        DualSpace("DualSpace", listOf("com.ludashi.dualspace", "com.ludashi.multspace", "com.ludashi.superboost")),
        ParallelAccounts("ParallelAccounts", listOf("com.in.parallel.accounts", "com.parallelspace.multipleaccounts.appclone")),
        TwoFace("2Face", listOf("com.cmcm.multiaccount", "com.thinkmobile.accountmaster")),
        MultiSpace("MultiSpace", listOf("com.dualspace.multispace.android", "com.multiple.space")),
        ClonneApp("ClonneApp", listOf("io.multiple.clone")),
        AppHider("AppHidder", listOf("com.app.hider.master.lite", "com.app.hider.master.pro", "com.app.hider.master.dual.app", "com.app.hider.master.vault.dialer")),
        CalculatorPlus("Calculator+", listOf("com.app.calculator.vault.hider")),
        Multi("Multi", listOf("com.jumobile.multiapp.arm64")),
        Notepad("Notepad", listOf("com.app.notepad.vault.hider")),
        CloneApp("CloneApp", listOf("com.cloneapp.parallelspace.dualspace", "com.py.cloneapp.huawei", "com.pengyou.cloneapp")),
        DOMultipleAccounts("DOMultipleAccounts", listOf("do.multiple.cloner")),
        SandVXposed("SandVXposed", listOf("io.virtualapp")),
        MultiParallel("MultiParallel", listOf("multi.parallel.dualspace.cloner")),
        ForParallel("ForParallel", listOf("com.go.parallel.multiple.accounts"))
        ;

        /**
         * Each package name is quoted with Regex.escape so its dots match only literal dots. The
         * names are then joined with | under a case-insensitive flag. For example, ParallelSpace
         * gives (?i) followed by its two quoted names separated by |.
         */
        val matcher = Regex(
            packages.joinToString(
                separator = "|",
                prefix = "(?i)",
                transform = { Regex.escape(it) }
            )
        )
    }
}
