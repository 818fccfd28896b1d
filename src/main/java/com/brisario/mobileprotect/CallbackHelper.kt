/*
 * Runs the registered suspend callback after waiting at most one second for an activity signal, on
 * the main or IO dispatcher as requested.
 */
package com.brisario.mobileprotect

import android.util.Log
import com.brisario.mobileprotect.protection.CrashHelper
import com.brisario.mobileprotect.protection.EMPTY_SUSPENDABLE_CALLBACK
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import strings.StringDecoder

object CallbackHelper {
    /*
        We launch the callback with a timeout in case there is no activity around.
     */
    suspend fun executeCallbackAfterActivityWithTimeout(
        reason: String, cb: suspend (reason: String) -> Unit, invokeCallbackOnMainThread: Boolean
    ) {
        // Skips the wait and dispatch entirely when the default empty callback is still set.
        if (cb == EMPTY_SUSPENDABLE_CALLBACK) return
        val activityReference = withTimeoutOrNull(1000) {
            CrashHelper.hasActivity.await()
        }
        withContext(if (invokeCallbackOnMainThread) Dispatchers.Main else Dispatchers.IO) { cb(reason) }
        // Null means the wait timed out; the callback still ran, so only an error is logged.
        if (activityReference == null) {
            Log.e(StringDecoder.decode(6478), StringDecoder.decode(6479))
        }
    }
}
