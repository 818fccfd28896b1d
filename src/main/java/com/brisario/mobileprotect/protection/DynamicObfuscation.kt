/*
 * Starts native detection on a coroutine, but only when the page size is 4096 bytes and the config
 * entry exists and is enabled. b maps an integer code to DetectionEvent, logs a tampering-detected
 * event for three of the four codes, and forwards every recognised code to an optional
 * NativeCallback. appContext is shared between the two paths and is stored before a is called.
 */
package com.brisario.mobileprotect.protection

import android.annotation.SuppressLint
import android.app.Application
import android.system.Os
import android.system.OsConstants
import android.util.Log

import com.brisario.mobileprotect.MobileProtectConfig
import com.brisario.mobileprotect.model.MPEvent
import com.brisario.mobileprotect.model.SdkEvent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import utrsh.V

/**
 *  Native protection that reports tampering events detected by the native library.
 */
internal object DynamicObfuscation : ProtectionItem() {
    override val protectionItem = (MobileProtectConfig.DYNAMIC_OBFUSCATION)

    /**
     * Assigned only after the page-size check passes. Reading it in b before then throws
     * UninitializedPropertyAccessException, though CHECK_IN never reads it.
     */
    private lateinit var appContext: Application

    /* Enum list corresponding events from native library */
    enum class DetectionEvent(val value: Int) {
        CHECK_IN(0),
        CODE_INTEGRITY_VIOLATION(1),
        ART_HOOK_DETECTED(2),
        FRIDA_TRACE_DETECTED(3);

        companion object {
            /**
             * Unknown codes throw, so b with a value such as 4 fails before reaching the callback.
             */
            fun fromInt(value: Int) = values().firstOrNull { it.value == value }
                ?: throw IllegalArgumentException(
                    V.a(5755) + value
                )
        }
    }

    fun initializeAsync(
        scope: CoroutineScope,
        appContext: Application,
        mpConfig: MobileProtectConfig
    ) = scope.launch {
        // Other page sizes, such as 16384, return before appContext is set.
        if (Os.sysconf(OsConstants._SC_PAGE_SIZE) != 4096L) return@launch    // Cannot perform the protection, return
        this@DynamicObfuscation.appContext = appContext

        // A missing or disabled entry skips the native call, but appContext has already been
        // stored.
        val dynamicObfuscationConfig = mpConfig.individualConfigMap[MobileProtectConfig.DYNAMIC_OBFUSCATION]
        if (dynamicObfuscationConfig != null && dynamicObfuscationConfig.isEnabled) {
            try {
                a(shouldBlock)
            } catch (e: UnsatisfiedLinkError) {
                // UnsatisfiedLinkError is caught first, since the Throwable clause would otherwise
                // take it. It is rethrown and fails the coroutine, while other errors are only
                // logged.
                throw RuntimeException(V.a(610))
            } catch (t: Throwable) {
                t.printStackTrace()
                Log.e(V.a(609), V.a(608) + t)
            }
        }
    }

    private external fun a(shouldBlock: Boolean)

    /**
     * Null means events are only logged; passing null to setNativeCallback removes a listener.
     */
    private var nativeCallback: NativeCallback? = null

    fun setNativeCallback(callback: NativeCallback?) {
        nativeCallback = callback
    }

    /* Called from the native library with detected events */
    @Suppress("unused")
    @JvmStatic
    @SuppressLint("LogNotObfuscated")
    private fun b(eventValue: Int, msg: String) {
        when (DetectionEvent.fromInt(eventValue)) {
            DetectionEvent.CODE_INTEGRITY_VIOLATION -> {
                SdkEvent.logNewEvent(MPEvent.TamperingAttempt.Detected, appContext)
            }
            DetectionEvent.ART_HOOK_DETECTED -> {
                SdkEvent.logNewEvent(MPEvent.TamperingAttempt.Detected, appContext)
            }
            DetectionEvent.FRIDA_TRACE_DETECTED -> {
                SdkEvent.logNewEvent(MPEvent.TamperingAttempt.Detected, appContext)
            }
            else -> {}
        }

        // Runs after logging for every recognised code, CHECK_IN included.
        nativeCallback?.onNativeMessage(eventValue, msg)
    }
}
