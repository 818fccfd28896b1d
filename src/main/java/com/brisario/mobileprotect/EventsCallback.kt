/*
 * Shared callback and dispatcher choice, defaulting to the empty callback invoked on the main
 * thread.
 */
package com.brisario.mobileprotect

import com.brisario.mobileprotect.protection.EMPTY_SUSPENDABLE_CALLBACK

object EventsCallback {
    var callback: suspend (reason: String) -> Unit = EMPTY_SUSPENDABLE_CALLBACK
    var invokeCallbackOnMainThread: Boolean = true
}
