/*
 * Shared fixture for the protection tests. Each test class instance gets its own IO scope with a
 * SupervisorJob, so one failing check job does not cancel its siblings, and a thread-safe list
 * that the anti-fraud callback fills. tearDown cancels the scope, which stops any jobs a test left
 * running.
 */
package com.brisario.mobileprotect.protection

import android.app.Application
import com.brisario.mobileprotect.model.MPEvent
import com.brisario.mobileprotect.model.SdkEvent
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment

/** Runs the checks in a scope of their own, in dry-run mode, and records the events they log. */
abstract class ProtectionTestBase {
    protected val app: Application = RuntimeEnvironment.getApplication()
    protected val events = CopyOnWriteArrayList<MPEvent>()
    protected val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    @Before
    fun setUp() {
        CrashHelper.dryRun = true
        SdkEvent.antiFraudCallback = { events.add(it) }
    }

    @After
    fun tearDown() = scope.cancel()

    /**
     * withTimeout throws after ten seconds, so a stuck check fails the test instead of hanging the
     * run.
     */
    protected fun join(jobs: List<Job>) = runBlocking { withTimeout(10_000) { jobs.joinAll() } }

    protected fun join(vararg jobs: Job) = join(jobs.toList())
}
