/*
 * Looks for known cheating tools among the installed packages and reports the first one it finds
 * as an event, crashing the app when blocking applies. Engines with no match strings are found by
 * package name alone. If none of those is installed, the packages of the remaining engines have
 * their archives opened and scanned for the engine's strings. Only the first hit from the name
 * check, or else from the archive scan, is logged, then checked against the exception list before
 * a crash.
 */
package com.brisario.mobileprotect.protection

import android.app.Application
import android.content.Context
import android.content.pm.PackageInfo
import com.brisario.mobileprotect.MobileProtectConfig
import com.brisario.mobileprotect.model.MPEvent
import com.brisario.mobileprotect.model.SdkEvent
import java.util.zip.ZipFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.selects.select
import strings.StringDecoder

@Suppress("TooManyFunctions")
internal object CheatingProtection : ProtectionItem() {
    override val protectionItem: String = MobileProtectConfig.CHEATING_DETECTION

    /**
     * The returned job is the async work started in the given scope; it checks every entry of
     * CheatEngine.
     */
    fun initAsync(
        scope: CoroutineScope,
        appContext: Application
    ): Job = scope.async {
        detectCheatEngines(appContext, CheatEngine.entries)
    }

    suspend fun detectCheatEngines(
        context: Context,
        cheatEngines: List<CheatEngine>
    ) {
        val packageManager = context.packageManager

        // Flag 0 asks for no extra package details; the archive scan needs only
        // applicationInfo.sourceDir.
        packageManager.getInstalledPackages(0)
            .let { installedPackages ->
                val (quickSearchCheatEngines, deepSearchCheatEngines) = cheatEngines.partition { it.stringsToMatch == null }
                // The archive scan runs only when the name check returns null, so an installed
                // name-only tool wins over any archive hit.
                quickSearch(installedPackages.map { pack -> pack.packageName }, quickSearchCheatEngines)
                    ?: deepSearch(installedPackages, deepSearchCheatEngines)
            }
            ?.let { detectedCheatEngine ->
                logAndCrashIfNeeded(detectedCheatEngine, context)
            }
    }

    private fun logAndCrashIfNeeded(
        cheatEngine: CheatEngine,
        appContext: Context
    ) {
        SdkEvent.logNewEvent(MPEvent.CheatingAttempt.Detected(cheatEngine.cheatEngineName), appContext)
        // A null config means nothing is exempt.
        val exceptionList = config?.exceptionList ?: emptyList()
        // The detection event is logged whatever happens; blocking needs shouldBlock and a name
        // that is absent from exceptionList.
        if (shouldBlock && !exceptionList.contains(cheatEngine.cheatEngineName)) {
            // The blocked event is logged before crashIfNeeded so it is recorded before the app
            // may stop.
            SdkEvent.logNewEvent(MPEvent.CheatingAttempt.Blocked(cheatEngine.cheatEngineName), appContext)
            CrashHelper.crashIfNeeded(protectionItem, true)
        }
    }

    /**
     * Builds a map from package name to engine; if two engines shared a name, toMap would keep the
     * later one.
     */
    private fun quickSearch(
        installedPackages: List<String>,
        quickSearchCheatEngines: List<CheatEngine>
    ): CheatEngine? = quickSearchCheatEngines
        .flatMap { cheatEngine -> cheatEngine.packageNames.map { it to cheatEngine } }
        .toMap()
        .run {
            // Installed packages are walked in the order the package manager gave them, so the
            // first installed match decides, e.g. an installed com.xmodlite yields XModGames.
            installedPackages.firstOrNull { packageName -> keys.contains(packageName) }?.let { matchingPackageName ->
                get(matchingPackageName)
            }
        }

    /**
     * Only installed packages that some deep-search engine claims are opened, and only those
     * engines are checked in that archive; the first non-null result stops the walk.
     */
    private suspend fun deepSearch(
        installedPackages: List<PackageInfo>,
        deepSearchCheatEngines: List<CheatEngine>
    ): CheatEngine? = installedPackages
        .filter { packageInfo -> deepSearchCheatEngines.flatMap { it.packageNames }.contains(packageInfo.packageName) }
        .firstNotNullOfOrNull { packageInfo ->
            val matchingCheatEngines =
                deepSearchCheatEngines.filter { cheatEngine -> cheatEngine.packageNames.contains(packageInfo.packageName) }

            // Packages whose archive cannot be opened or scanned are skipped
            try {
                // A package with no applicationInfo or sourceDir yields null and the next package
                // is tried.
                packageInfo.applicationInfo?.sourceDir?.let { sourcePath ->
                    ZipFile(sourcePath).use { zip ->
                        if (hasMobileProtect(zip)) {
                            // An archive that passes hasMobileProtect is not scanned, and the next
                            // package is tried.
                            null
                        } else {
                            checkCheatsOnZip(zip, matchingCheatEngines)
                        }
                    }
                }
            } catch (e: Throwable) {
                null
            }
        }

    /**
     * True when any archive entry name ends with the decoded suffix.
     */
    private fun hasMobileProtect(zip: ZipFile): Boolean = zip.entries()
        .asSequence()
        .any { entry -> entry.name.endsWith(StringDecoder.decode(2660)) }

    /**
     * Runs two searches on the same open archive and returns the first engine whose match strings
     * occur as a substring of a text line; coroutineScope returns only after both searches end.
     */
    private suspend fun checkCheatsOnZip(
        zip: ZipFile,
        listOfCheatEngineToCheck: List<CheatEngine>
    ): CheatEngine? = coroutineScope {
        val dexSearch = async {
            // Reads one named entry line by line; if the entry is missing this search gives null.
            zip.getEntry(StringDecoder.decode(1710))?.let { entry ->
                zip.getInputStream(entry)
                    ?.bufferedReader()
                    ?.use { fileReader ->
                        fileReader
                            .lineSequence()
                            .firstNotNullOfOrNull { line ->
                                listOfCheatEngineToCheck.firstOrNull { cheatEngine ->
                                    cheatEngine.stringsToMatch?.any { stringToMatch -> line.contains(stringToMatch) } == true
                                }
                            }
                    }
            }
        }
        // Scans every entry whose name has the decoded prefix and suffix, stopping at the first
        // entry with a matching line.
        val resSearch = async {
            zip.entries()
                .asSequence()
                .filter { entry -> entry.name.startsWith(StringDecoder.decode(6466)) && entry.name.endsWith(StringDecoder.decode(
                    6467
                )) }
                .firstNotNullOfOrNull { entry ->
                    zip.getInputStream(entry)
                        ?.bufferedReader()
                        ?.use { fileReader ->
                            fileReader
                                .lineSequence()
                                .firstNotNullOfOrNull { line ->
                                    listOfCheatEngineToCheck.firstOrNull { cheatEngine ->
                                        cheatEngine.stringsToMatch?.any { stringToMatch -> line.contains(stringToMatch) } == true
                                    }
                                }
                        }
                }
        }
        // The first search to finish decides, unless it found nothing; then both results are checked
        select<CheatEngine?> {
            // select takes whichever result is ready first; a null from it leads to awaitAll,
            // where the entry-search result is preferred over the prefix-and-suffix result if both
            // found something.
            dexSearch.onAwait { it }
            resSearch.onAwait { it }
        } ?: awaitAll(dexSearch, resSearch)
            .firstOrNull { it != null }
    }

    /**
     * An engine with stringsToMatch left null is found by package name only; one with strings is
     * reported only when its package's archive contains one of them, since the null check in the
     * line scan never matches a null list.
     */
    enum class CheatEngine(
        val cheatEngineName: String,
        val packageNames: List<String>,
        val stringsToMatch: List<String>? = null
    ) {
        GameGuardian(
            cheatEngineName = "GameGuardian",
            packageNames = listOf(
                "catch_.me_.if_.you_.can_",
                "com.ifz.ghku.lftak.ejidz"
            )
        ),
        LuckyPatcher(
            cheatEngineName = "LuckyPatcher",
            packageNames = listOf(
                "ru.aaaaacax.installer",
                "ru.aaaaaccy.installer",
                "com.luckypatchers.installer"
            )
        ),
        Hackerbot(
            cheatEngineName = "HackerBot",
            packageNames = listOf("net.hackerbot.hbsiteapp")
        ),
        XModGames(
            cheatEngineName = "XModGames",
            packageNames = listOf(
                "com.xmodlite",
                "com.xmodgame",
                "com.game.easytweak"
            )
        ),
        FreedomAPK(
            cheatEngineName = "FreedomAPK",
            packageNames = listOf("cc.madkite.freedom")
        ),
        /**
         * The only engine with match strings here, so these package names alone never trigger a
         * detection; the installed archive must contain the string.
         */
        Wyflac(
            cheatEngineName = "Wyflac",
            packageNames = listOf(
                "com.spotify.music",
                "com.instagram.android"
            ),
            stringsToMatch = listOf("wyflac.com")
        ),
        HackAppData(
            cheatEngineName = "HackAppData",
            packageNames = listOf("com.gmail.sampledev.appdm")
        ),
        LuluBox(
            cheatEngineName = "LuluBox",
            packageNames = listOf(
                "com.lulu.lulubox",
                "com.lulu.luluboxpro"
            )
        ),
        GameKiller(
            cheatEngineName = "GameKiller",
            packageNames = listOf("com.gk.speed.booster.tool")
        ),
        SBGameHacker(
            cheatEngineName = "SBGameHacker",
            packageNames = listOf(
                "com.sbgamehacker",
                "org.sbtools.gamehack"
            )
        ),
        CreeHack(
            cheatEngineName = "CreeHack",
            packageNames = listOf("apps.exampleuser.hack")
        ),
        LeoPlayCard(
            cheatEngineName = "LeoPlayCard",
            packageNames = listOf("com.leo.playcard")
        ),
        GameCIH(
            cheatEngineName = "GameCIH",
            packageNames = listOf(
                "io.gonative.android.yknnba",
                "io.gonative.android.bebenq"
            )
        )
    }
}
