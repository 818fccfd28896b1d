@file:JvmName("CrashHelperKt")

package com.brisario.mobileprotect.protection

import kotlinx.coroutines.sync.Mutex

/**
 *  Empty suspendable callback that does nothing with the given message.
 */
internal val EMPTY_SUSPENDABLE_CALLBACK: suspend (String) -> Unit = {}
/**
 * A single lock instance, created once when this file's class loads.
 */
internal val m = Mutex()
