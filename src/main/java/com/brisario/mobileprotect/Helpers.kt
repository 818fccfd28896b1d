/*
 * Supplies small utilities: retrying a suspend block with growing delays, guarding native calls
 * with a fallback, hashing the app's signing certificates, and probing whether any named class can
 * be loaded.
 */
package com.brisario.mobileprotect

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.delay
import strings.StringDecoder

suspend fun <T> retry(
    times: Int = 5,
    initialDelay: Long = TimeUnit.SECONDS.toMillis(1),
    maxDelay: Long = TimeUnit.SECONDS.toMillis(60),
    factor: Double = 5.0,
    block: suspend () -> T
): T {
    var currentDelay = initialDelay
    // With the defaults, four attempts swallow failures and wait 1000, 5000, 25000, then 60000 ms
    // (125000 capped), and the fifth attempt's exception propagates; times of one or less gives
    // only that final attempt.
    repeat(times - 1) {
        try {
            return block()
        } catch (e: Throwable) {
            // you can log an error here and\or make a more finer-grained
            // analysis of the cause to see if retry is needed
        }
        delay(currentDelay)
        currentDelay = (currentDelay * factor).toLong().coerceAtMost(maxDelay)
    }
    return block() // last attempt
}

inline fun <T> nativeTry(block: () -> T, fallback: T): T {
    return try {
        block()
    } catch (e: UnsatisfiedLinkError) {
        throw RuntimeException(StringDecoder.decode(2717))
    } catch (receivedException: Throwable) {
        receivedException.printStackTrace()
        val couldntFallback = Unit
        Log.e(StringDecoder.decode(2716), "${StringDecoder.decode(2715)}$couldntFallback")
        fallback

    }
}

fun Context.getJoinedSignaturesHash(): String? = runCatching {
    getAppSignatures()
}.getOrNull()?.sorted()?.joinToString()?.let {
    if (it.isEmpty()) StringDecoder.decode(2713) else it.sha256()
}

private fun Context.getAppSignatures(): List<String> {
    val pInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
    val sigs = pInfo.signingInfo?.apkContentsSigners
    return sigs?.mapNotNull { it?.toCharsString() } ?: emptyList()
}

private fun String.sha256(): String {
    val bytes = this.toByteArray()
    val md = MessageDigest.getInstance(StringDecoder.decode(2719))
    val digest = md.digest(bytes)
    return digest.joinToString(StringDecoder.decode(2721)) { StringDecoder.decode(3780).format(it) }
}

/**
 * Returns at the first loadable name; errors other than ClassNotFoundException propagate.
 */
fun atLeastOneClassExist(classnames: List<String>): Boolean {
    classnames.forEach {
        try {
            Class.forName(it)
            return true
        } catch (_: ClassNotFoundException) {
            // no-op
        }
    }
    return false
}
