@file:JvmName("ClipboardExpirationServiceKt")

package com.brisario.mobileprotect.remediations

import android.content.ClipboardManager
import android.content.Context

internal const val DEFAULT_TIMEOUT = 60_000L
internal const val DEBOUNCE_DURATION = 500L

/**
 * Only the first item is checked. Any exception while reading the clip counts as no clip.
 */
internal fun ClipboardManager.containsPrimaryClip(context: Context) = try {
    !primaryClip?.getItemAt(0)?.coerceToText(context).isNullOrBlank()
} catch (e: Throwable) {
    false
}
