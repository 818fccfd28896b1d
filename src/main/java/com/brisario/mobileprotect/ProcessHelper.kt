/*
 * Runs external commands in two ways: runCommand hands the command to a native function, and
 * executeSimpleCommand starts a process and collects its output. executeSimpleCommand reads stdout
 * and stderr on two threads and waits up to a timeout. It returns the trimmed stdout only when
 * nothing reached stderr and no read failed.
 */
package com.brisario.mobileprotect

import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

fun runCommand(command: String): String? {
    return nativeRunCommand(command)
}

/**
 * Returns null when the process cannot start, when any read fails, or when anything is written to
 * stderr.
 */
fun executeSimpleCommand(command: Array<String>, timeoutMs: Long = 200L): String? {
    val process = try {
        ProcessBuilder(*command).start()
    } catch (e: Throwable) {
        return null
    }

    // Drain stdout and stderr on separate threads
    val outputErrorBuilder = StringBuilder()
    val outputBuilder = StringBuilder()
    val hasIOError = AtomicBoolean(false)

    // Each stream gets its own reader, so a full pipe on one side cannot stall the child while the
    // other is being read.
    val outputParser = Thread {
        try {
            process.inputStream.bufferedReader().useLines { lines ->
                lines.forEach { outputBuilder.appendLine(it) }
            }
        } catch (e: Exception) {
            hasIOError.set(true)
        }
    }
    outputParser.start()

    val errorParser = Thread {
        try {
            process.errorStream.bufferedReader().useLines { lines ->
                lines.forEach { outputErrorBuilder.appendLine(it) }
            }
        } catch (e: Exception) {
            hasIOError.set(true)
        }
    }
    errorParser.start()

    // False means the process was still running when the timeout ran out.
    val hasCompleted = process.waitForTimeout(timeoutMs, TimeUnit.MILLISECONDS)

    try {
        if (!hasCompleted) {
            // The process is killed and then awaited, so its pipes close and both readers reach
            // end of stream.
            process.destroyForcibly()
            process.waitFor()
        }
        // Each reader gets up to 50 ms more. Lines not read by then are left out of the result.
        outputParser.join(50)
        errorParser.join(50)
    } catch (e: InterruptedException) {
        // Go on with whatever output was read so far
    }
    return if (hasIOError.get() || outputErrorBuilder.isNotEmpty()) {
        null
    } else {
        // For example, the output "  a\n  b\n" becomes "a\nb": trimEnd drops the trailing newline,
        // and trimIndent removes the shared two-space indent.
        outputBuilder.toString().trimEnd().trimIndent()
    }
}

private fun Process.waitForTimeout(timeout: Long, unit: TimeUnit): Boolean {
    return waitFor(timeout, unit)
}

private external fun nativeRunCommand(command: String): String?
