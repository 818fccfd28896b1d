package com.brisario.mobileprotect.protection

import android.app.Activity
import com.brisario.mobileprotect.CallbackHelper
import java.lang.ref.WeakReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 *  Empty suspendable callback that does nothing with the given message.
 */
internal val EMPTY_SUSPENDABLE_CALLBACK: suspend (String) -> Unit = {}
/**
 * A single lock instance, created once when this file's class loads.
 */
internal val crashLock = Mutex()

object CrashHelper {
    var callback: suspend (String) -> Unit = EMPTY_SUSPENDABLE_CALLBACK
    var dryRun = false
    var invokeCallbackOnMainThread = true

    /**
     * Completed with the first resumed activity.
     */
    val hasActivity = CompletableDeferred<WeakReference<Activity>>()

    /**
     * When shouldBlock, runs the protection callback, then throws a RuntimeException unless in
     * dry-run mode. One crash at a time: the work runs under the shared lock.
     */
    fun crashIfNeeded(protectionName: String, shouldBlock: Boolean) {
        if (!shouldBlock) return
        CoroutineScope(Dispatchers.IO).launch {
            crashLock.withLock {
                CallbackHelper.executeCallbackAfterActivityWithTimeout(protectionName, callback, invokeCallbackOnMainThread)
                if (!dryRun) throw RuntimeException(protectionName)
            }
        }
    }
}
