/*
 * Defines the security events the protection layer reports, each with a name decoded through
 * StringDecoder, an optional EventContext of string key/value pairs, and a readable publicReason.
 * The base class builds the context from an optional map and derives publicReason from the name.
 * Subclasses either pass a caller's map through or override eventContext to build one from typed
 * arguments such as area ids, app lists or jump figures. Detected, Blocked and similar variants
 * share a parent that fixes the context shape and differ only in name, and a few replace
 * publicReason with a fixed text.
 */
package com.brisario.mobileprotect.model

import com.brisario.mobileprotect.MobileProtectConfig
import com.brisario.mobileprotect.gps.RestrictionMode
import strings.StringDecoder

/**
 * Only name is kept as a property; contextMap is consumed by the eventContext initializer. Passing
 * no map, or null, leaves eventContext null unless a subclass overrides it.
 */
abstract class MPEvent(val name: String, contextMap: Map<String, String>? = null) {
    /**
     * Subclasses that override this call the base constructor without a map, so the base
     * initializer still runs but yields null.
     */
    open val eventContext: EventContext? = contextMap?.let { EventContext(it) }

    // Built from the name: split on underscores, each part gets an upper-case first letter.
    open val publicReason: String = name.lowercase().split('_').joinToString(
        separator = StringDecoder.decode(5783),
        transform = { it.replaceFirstChar { char -> char.uppercase() } },
    )

    class InsecureWebViewInitialized(contextMap: Map<String, String>) : MPEvent(
        StringDecoder.decode(2725),
        contextMap,
    )

    /**
     * The host is wrapped into a single-entry map under a fixed key.
     */
    class WebViewUnauthorizedRequestDetected(host: String) : MPEvent(
        StringDecoder.decode(5633),
        mapOf(
            StringDecoder.decode(5632) to host,
        ),
    )

    /**
     * A singleton with no map, so its eventContext is null.
     */
    object UserIdentifierSet : MPEvent(StringDecoder.decode(7700))

    sealed class PreciseLocation(name: String, contextMap: Map<String, String>) : MPEvent(name, contextMap) {
        class Requested(contextMap: Map<String, String>) : PreciseLocation(
            StringDecoder.decode(3422),
            contextMap,
        )

        class Downgraded(contextMap: Map<String, String>) : PreciseLocation(
            StringDecoder.decode(5616),
            contextMap,
        )
    }

    /**
     * Its fixed two-entry context is built once, when the object is first used, and shared by
     * every report.
     */
    object EncryptedFileCreated : MPEvent(
        StringDecoder.decode(2431),
        mapOf(
            StringDecoder.decode(2427) to StringDecoder.decode(2428),
            StringDecoder.decode(2429) to StringDecoder.decode(2430),
        ),
    )

    object DeveloperOptionsOn : MPEvent(StringDecoder.decode(471))

    object UsbDebuggingOn : MPEvent(StringDecoder.decode(1860))

    /**
     * Uses a fixed decoded text instead of the one derived from the name.
     */
    object UnlockedBootloaderDetected : MPEvent(StringDecoder.decode(1327)) {
        override val publicReason = StringDecoder.decode(1326)
    }

    object PasteWithoutExpiration : MPEvent(StringDecoder.decode(1829))

    object MobileProtectAddedClipboardExpiration : MPEvent(StringDecoder.decode(6664))

    /**
     * The ids stay public so callers can read which areas matched; the context holds them only as
     * one joined string.
     */
    sealed class RestrictedAreasEntered(name: String, val ids: Set<String>, restrictionMode: RestrictionMode) :
        MPEvent(name) {
        /**
         * reduce throws on an empty set, so at least one id is required. For ids a, b and c it
         * yields a, separator, b, separator, c in the set's iteration order. The mode is stored by
         * its constant name.
         */
        override val eventContext: EventContext = EventContext(
            mapOf(
                StringDecoder.decode(6309) to ids.reduce { acc, s -> acc + StringDecoder.decode(6308) + s },
                StringDecoder.decode(6310) to restrictionMode.name,
            ),
        )

        class Detected(ids: Set<String>, restrictionMode: RestrictionMode) :
            RestrictedAreasEntered(StringDecoder.decode(1696), ids, restrictionMode)

        class Blocked(ids: Set<String>, restrictionMode: RestrictionMode) :
            RestrictedAreasEntered(StringDecoder.decode(2498), ids, restrictionMode)
    }

    class ViewPresented(contextMap: Map<String, String>) : MPEvent(
        StringDecoder.decode(1559),
        contextMap,
    )

    /**
     * An empty list yields a null eventContext rather than an entry with an empty value.
     */
    sealed class GpsSpoofer(name: String, appsList: List<String>) : MPEvent(name) {
        override val eventContext = appsList.takeIf { it.isNotEmpty() }?.let {
            // For apps x and y the single value is x, then the decoded separator, then y.
            it.joinToString(StringDecoder.decode(7720)).let { printableAppList ->
                EventContext(
                    mapOf(
                        StringDecoder.decode(7721) to printableAppList,
                    ),
                )
            }
        }

        class Detected(appsList: List<String>) : GpsSpoofer(StringDecoder.decode(3764), appsList)
        class Blocked(appsList: List<String>) : GpsSpoofer(StringDecoder.decode(5763), appsList)
    }

    sealed class GpsJumping(name: String, jump: JumpData, postJump: JumpData) : MPEvent(name) {
        /**
         * One sample of location motion: speed, acceleration, jerk and the location provider it
         * came from.
         */
        class JumpData(
            val speedMs: Double,
            val accel: Double,
            val jerk: Double,
            val provider: String,
        ) {
            /**
             * Labels from StringDecoder are interleaved with provider, speed, acceleration and
             * jerk, in that order, to form one readable value.
             */
            override fun toString(): String {
                return StringDecoder.decode(5388) +
                    provider +
                    StringDecoder.decode(5389) +
                    speedMs.formatDouble() +
                    StringDecoder.decode(5390) +
                    accel.formatDouble() +
                    StringDecoder.decode(5391) +
                    jerk.formatDouble() +
                    StringDecoder.decode(5392)
            }

            /**
             * String.format without a Locale uses the device's default locale, so the decimal
             * separator can differ between devices.
             */
            private fun Double.formatDouble() = String.format(StringDecoder.decode(5386), this)
        }

        /**
         * Stores the jump sample and the sample after it under two keys, each as its toString
         * text.
         */
        override val eventContext: EventContext = EventContext(
            mapOf(
                StringDecoder.decode(1652) to jump.toString(),
                StringDecoder.decode(1653) to postJump.toString(),
            ),
        )

        class Detected(jump: JumpData, postJump: JumpData) : GpsJumping(StringDecoder.decode(7592), jump, postJump)
        class Blocked(jump: JumpData, postJump: JumpData) : GpsJumping(StringDecoder.decode(3596), jump, postJump)
    }

    object RunningAsRoot : MPEvent(StringDecoder.decode(6736))

    object SelinuxDisabled : MPEvent(StringDecoder.decode(1373)) {
        override val publicReason: String = StringDecoder.decode(1372)
    }

    sealed class SecureWebView(name: String, contextMap: Map<String, String>) : MPEvent(name, contextMap) {
        class Initialized(contextMap: Map<String, String>) : SecureWebView(
            StringDecoder.decode(1188),
            contextMap,
        )
        class InitializedByMP(contextMap: Map<String, String>) : SecureWebView(
            StringDecoder.decode(7321),
            contextMap,
        )
    }

    /**
     * Three singletons with no context, told apart only by name.
     */
    sealed class SecurityProvider(name: String) : MPEvent(name) {
        object UpToDate : SecurityProvider(StringDecoder.decode(2203))
        object Outdated : SecurityProvider(StringDecoder.decode(39))
        object UpdatedByMp : SecurityProvider(StringDecoder.decode(6140))
    }

    /**
     * Five singletons with no context, each naming one screen or tap-jacking protection state of
     * an activity.
     */
    sealed class Activity(name: String) : MPEvent(name) {
        object WithAppScreenProtection : Activity(StringDecoder.decode(2007))
        object WithoutAppScreenProtection : Activity(StringDecoder.decode(6056))
        object WithAppScreenProtectionAddedByMP : Activity(StringDecoder.decode(591))
        object WithTapJackingProtectionAddedByMp : Activity(StringDecoder.decode(6991))
        object WithoutTapJackingProtection : Activity(StringDecoder.decode(1947))
    }

    /**
     * The app name is the only context entry, shared by both variants.
     */
    sealed class VirtualizationApp(name: String, virtualizationAppName: String) : MPEvent(name) {
        override val eventContext = EventContext(mapOf(StringDecoder.decode(5588) to virtualizationAppName))

        /**
         * Detected takes its reason from MobileProtectConfig, while Blocked keeps the one derived
         * from its name.
         */
        class Detected(virtualizationAppName: String) : VirtualizationApp(StringDecoder.decode(7324), virtualizationAppName) {
            override val publicReason = MobileProtectConfig.VIRTUALIZATION_APP_DETECTION
        }
        class Blocked(virtualizationAppName: String) : VirtualizationApp(StringDecoder.decode(5357), virtualizationAppName)
    }

    /**
     * The cheat engine name is the only context entry for both variants.
     */
    sealed class CheatingAttempt(name: String, cheatEngineName: String) : MPEvent(name) {
        override val eventContext = EventContext(mapOf(StringDecoder.decode(5997) to cheatEngineName))

        class Detected(cheatEngineName: String) : CheatingAttempt(StringDecoder.decode(280), cheatEngineName)
        class Blocked(cheatEngineName: String) : CheatingAttempt(StringDecoder.decode(3462), cheatEngineName)
    }

    /**
     * MemoryScan itself does not extend MPEvent; its two objects extend MPEvent directly, so a
     * check against MemoryScan matches neither of them and each must be matched on its own.
     */
    sealed class MemoryScan {
        object Detected : MPEvent(StringDecoder.decode(2504))
        object Blocked : MPEvent(StringDecoder.decode(1228))
    }

    /**
     * Three singletons with no context; the variant tells whether recording was only seen or was
     * blocked, and by which layer.
     */
    sealed class AppScreenRecorded(name: String) : MPEvent(name) {
        object Detected : AppScreenRecorded(StringDecoder.decode(2411))
        object BlockedByMp : AppScreenRecorded(StringDecoder.decode(2783))
        object BlockedByOs : AppScreenRecorded(StringDecoder.decode(1613))
    }

    /**
     * Only Detected replaces the derived reason.
     */
    sealed class DebuggingAttempt(name: String) : MPEvent(name) {
        object Detected : DebuggingAttempt(StringDecoder.decode(1440)) {
            override val publicReason = MobileProtectConfig.DEBUGGER_PROTECTION
        }

        object Blocked : DebuggingAttempt(StringDecoder.decode(3459))
    }

    object DebugEnabledApk : MPEvent(StringDecoder.decode(5355))

    /**
     * Both variants take the expected signature before the actual one, while the map lists the
     * actual entry first; mapOf keeps that insertion order.
     */
    sealed class AppSignatureMismatch(name: String, expectedSignature: String, actualSignature: String) : MPEvent(name) {
        override val eventContext: EventContext = EventContext(
            mapOf(
                StringDecoder.decode(5779) to actualSignature,
                StringDecoder.decode(5780) to expectedSignature,
            ),
        )

        class Blocked(expectedSignature: String, actualSignature: String) :
            AppSignatureMismatch(StringDecoder.decode(559), expectedSignature, actualSignature)

        class Detected(expectedSignature: String, actualSignature: String) :
            AppSignatureMismatch(StringDecoder.decode(916), expectedSignature, actualSignature)
    }

    /**
     * Only Detected replaces the derived reason, with a MobileProtectConfig text.
     */
    sealed class TamperingAttempt(name: String) : MPEvent(name) {
        object Blocked : TamperingAttempt(StringDecoder.decode(2008))
        object Detected : TamperingAttempt(StringDecoder.decode(3553)) {
            override val publicReason = MobileProtectConfig.TAMPER_DETECTION
        }
    }

    /**
     * A stand-alone event that passes the caller's map through unchanged, separate from
     * PreciseLocation.Requested.
     */
    class LocationRequested(contextMap: Map<String, String>) : MPEvent(StringDecoder.decode(7337), contextMap)
    /**
     * Only Detected replaces the derived reason.
     */
    sealed class Emulator(name: String) : MPEvent(name) {
        object Detected : Emulator(StringDecoder.decode(2267)) {
            override val publicReason = MobileProtectConfig.EMULATOR_PROTECTION
        }

        object Blocked : Emulator(StringDecoder.decode(6307))
    }

    /**
     * The tool name is the only context entry for both variants.
     */
    sealed class AppCloner(name: String, toolName: String) : MPEvent(name) {
        override val eventContext = EventContext(mapOf(StringDecoder.decode(2196) to toolName))

        class Detected(toolName: String) : AppCloner(StringDecoder.decode(7014), toolName) {
            override val publicReason = MobileProtectConfig.CLONED_APP_DETECTION
        }

        class Blocked(toolName: String) : AppCloner(StringDecoder.decode(590), toolName)
    }

    /**
     * Two singletons with no context.
     */
    sealed class VPN(name: String) : MPEvent(name) {
        object Blocked : VPN(StringDecoder.decode(548))
        object Detected : VPN(StringDecoder.decode(6663))
    }

    /**
     * The caller's map is passed through unchanged, so its keys are whatever the caller supplies.
     */
    sealed class SensitiveApi(name: String, contextMap: Map<String, String>) : MPEvent(name, contextMap) {
        class Blocked(contextMap: Map<String, String>) : SensitiveApi(StringDecoder.decode(5842), contextMap)
        class Requested(contextMap: Map<String, String>) : SensitiveApi(StringDecoder.decode(3641), contextMap)
    }

    /**
     * Both variants pass the caller's map through; only Detected replaces the derived reason.
     */
    sealed class Root(name: String, contextMap: Map<String, String>) : MPEvent(name, contextMap) {
        class Blocked(contextMap: Map<String, String>) : Root(StringDecoder.decode(5846), contextMap)

        class Detected(contextMap: Map<String, String>) : Root(StringDecoder.decode(109), contextMap) {
            override val publicReason = MobileProtectConfig.ROOT_DETECTION
        }
    }
}
