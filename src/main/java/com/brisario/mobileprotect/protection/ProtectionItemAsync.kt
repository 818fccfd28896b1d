package com.brisario.mobileprotect.protection

import android.app.Application

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async

/*
Base structure for every protection item that can be executed async
and can return a value of type T
*/

typealias SuspendedExecutor<T> = suspend () -> T

abstract class ProtectionItemAsync<T> : ProtectionItem() {

    /**
     * Each executor yields one result, which is handed to onProtectionItemResult.
     */
    abstract val protectionItemExecutors: List<() -> T>

    abstract val protectionItemExecutorsAsync: List<suspend () -> T>

    open fun initJobs(scope: CoroutineScope, appContext: Application): List<Job> {
        // All jobs start at once in scope. Synchronous executors come first in the returned list,
        // followed by the suspending ones.
        val jobs = protectionItemExecutors.map {protectionItemExecutor ->
            scope.async {
                protectionItemExecutor.invoke()
            }
        } + protectionItemExecutorsAsync.map {protectionItemExecutor ->
            scope.async {
                protectionItemExecutor.invoke()
            }
        }

        // Each job's result is post-processed exactly once, on whichever thread completes that
        // job. A job that failed or was cancelled has no result to process.
        jobs.forEach { job ->
            job.invokeOnCompletion { cause ->
                if (cause == null) onProtectionItemResult(job.getCompleted(), appContext)
            }
        }

        return jobs
    }

    // Function utilized to post process the result of the protection item
    abstract fun onProtectionItemResult(result: T, appContext: Application)
}
