/*
 * Clears the primary clip a set time after the user copies non-blank text, if clipboard expiration
 * is enabled in the config. Nothing happens until init stores the timeout and registers the change
 * listener. Each change with text restarts a 500 ms debounce timer. When that timer fires, the
 * service either logs a paste without expiration or restarts the clear timer, which clears the
 * clip after timeoutMs and logs the event. For example, copies at 0 and 300 ms fire the debounce
 * at 800 ms and clear the clip at 60800 ms with the default timeout.
 */
package com.brisario.mobileprotect.remediations

import android.content.ClipboardManager
import android.content.Context
import android.util.Log
import com.brisario.mobileprotect.MobileProtectConfig
import com.brisario.mobileprotect.model.MPEvent
import com.brisario.mobileprotect.model.SdkEvent
import java.util.Timer
import java.util.TimerTask
import strings.StringDecoder

internal const val DEFAULT_TIMEOUT = 60_000L
internal const val DEBOUNCE_DURATION = 500L

/**
 * Checks only the first item, coerced to text; no clip, blank text or any thrown error gives
 * false, so such changes never start the timers.
 */
internal fun ClipboardManager.containsPrimaryClip(context: Context) = try {
    !primaryClip?.getItemAt(0)?.coerceToText(context).isNullOrBlank()
} catch (e: Throwable) {
    false
}

internal class ClipboardExpirationService(
    val context: Context,
    mobileProtectConfig: MobileProtectConfig
) {

    /**
     * Read once at construction; a missing entry leaves expiration off.
     */
    private val config =
        mobileProtectConfig.individualConfigMap[MobileProtectConfig.CLIPBOARD]

    private val debounceTimerLock = Any()
    private val clearTimerLock = Any()

    private var timeoutMs = DEFAULT_TIMEOUT
    private var debounceTimer = Timer()
    private var clearTimer = Timer()

    private val clipboardManager by lazy {
        context.getSystemService(StringDecoder.decode(3554)) as ClipboardManager
    }

    fun init(timeout: Long = DEFAULT_TIMEOUT) {
        timeoutMs = timeout

        clipboardManager.addPrimaryClipChangedListener(primaryClipChangedListener)
    }

    // Restarts the short delay so that only the last of several quick clipboard changes is handled
    private fun debounce() = synchronized(debounceTimerLock) {
        // Cancelling and replacing the Timer under the lock drops any pending run, so at most one
        // debounce task is queued.
        debounceTimer.cancel()
        debounceTimer = Timer()
        debounceTimer.schedule(
            object : TimerTask() {
                override fun run() {
                    // The config is checked when the debounce fires, not when the clip changed.
                    if (expirationEnabled) {
                        cleanClipboardAfterTimeout()
                    } else {
                        SdkEvent.logNewEvent(MPEvent.PasteWithoutExpiration, context)
                    }
                }
            },
            DEBOUNCE_DURATION,
        )
    }

    /**
     * A new copy before the timeout restarts the full countdown from that copy.
     */
    private fun cleanClipboardAfterTimeout() = synchronized(clearTimerLock) {
        clearTimer.cancel()
        clearTimer = Timer()
        clearTimer.schedule(
            object : TimerTask() {
                override fun run() {
                    cleanClipboard()
                }
            },
            timeoutMs,
        )
    }

    private fun cleanClipboard() {
        try {
            clipboardManager.clearPrimaryClip()
            SdkEvent.logNewEvent(MPEvent.MobileProtectAddedClipboardExpiration, context)
        } catch (e: Throwable) {
            Log.e(StringDecoder.decode(6457), StringDecoder.decode(6458), e)
        }
    }

    private val primaryClipChangedListener = ClipboardManager.OnPrimaryClipChangedListener {
        if (clipboardManager.containsPrimaryClip(context)) {
            debounce()
        }
    }

    private val expirationEnabled: Boolean get() = config?.isEnabled == true
}
