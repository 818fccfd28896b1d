/*
 * Gives each Robolectric test a fresh MobileProtect state and records what the SDK reports.
 * resetState runs before every test. It saves the user identifier, the default uncaught-exception
 * handler and SdkEvent.antiFraudCallback, then swaps in hooks that append to events and uncaught.
 * restoreState first waits on crashLock so a crash still in flight finishes under this test's
 * hooks, then puts the saved values back. Subclasses read events through snapshot, logged and
 * waitFor. Both lists are synchronized because SDK callbacks can add to them from threads other
 * than the test's.
 */
package com.brisario.mobileprotect.core

import android.app.Application
import android.os.Looper
import com.brisario.mobileprotect.MobileProtect
import com.brisario.mobileprotect.model.MPEvent
import com.brisario.mobileprotect.model.SdkEvent
import com.brisario.mobileprotect.protection.CrashHelper
import com.brisario.mobileprotect.protection.crashLock
import java.time.Duration
import java.util.Collections
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Collects the events MobileProtect logs and resets the SDK's shared state around each test. */
abstract class CoreTestBase {
    protected lateinit var app: Application
    /**
     * Every MPEvent handed to SdkEvent.antiFraudCallback during the current test, in arrival
     * order.
     */
    protected val events: MutableList<MPEvent> = Collections.synchronizedList(mutableListOf())
    /**
     * Throwables that reach the default handler installed in resetState, so a protection crash is
     * recorded instead of ending the test run.
     */
    protected val uncaught: MutableList<Throwable> = Collections.synchronizedList(mutableListOf())
    private var savedHandler: Thread.UncaughtExceptionHandler? = null
    private var savedAntiFraudCallback: (MPEvent) -> Unit = {}
    private var savedUserIdentifier = ""

    /**
     * Clears the events callback and the protection callback between tests.
     */
    private fun resetCallbacks() {
        MobileProtect.resetEventsCallback()
        // Turns dry-run mode off before the reset, since resetProtectionCallback alone keeps the
        // current dry-run setting.
        MobileProtect.setProtectionCallback({}, enableDryRunMode = false)
        MobileProtect.resetProtectionCallback()
    }

    @Before
    fun resetState() {
        app = RuntimeEnvironment.getApplication()
        savedUserIdentifier = MobileProtect.userData.userIdentifier
        MobileProtect.userData.userIdentifier = ""
        resetCallbacks()
        // Crash callbacks run on the calling thread during tests, so no main-looper idling is
        // needed; restoreState sets this back to true.
        CrashHelper.invokeCallbackOnMainThread = false
        savedHandler = Thread.getDefaultUncaughtExceptionHandler()
        // The previous handler was saved on the line above, so restoreState can reinstate exactly
        // that one.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> uncaught.add(e) }
        savedAntiFraudCallback = SdkEvent.antiFraudCallback
        SdkEvent.antiFraudCallback = { events.add(it) }
    }

    @After
    fun restoreState() {
        // Lets a crash still waiting on the protection lock finish under this test's settings.
        Thread.sleep(50)
        // Acquiring and releasing crashLock blocks until any crash holding it is done; after 3000
        // ms withTimeout throws TimeoutCancellationException instead of hanging the teardown.
        runBlocking { withTimeout(3000) { crashLock.withLock {} } }
        SdkEvent.antiFraudCallback = savedAntiFraudCallback
        Thread.setDefaultUncaughtExceptionHandler(savedHandler)
        resetCallbacks()
        CrashHelper.invokeCallbackOnMainThread = true
        MobileProtect.userData.userIdentifier = savedUserIdentifier
    }

    /**
     * Copies the list while holding its own monitor, which Collections.synchronizedList needs for
     * iteration to be consistent.
     */
    protected fun snapshot() = synchronized(events) { events.toList() }

    /**
     * Compares event names rather than types, so any subtype with that name counts.
     */
    protected fun logged(name: String) = snapshot().any { it.name == name }

    /** Polls [done] for up to [ms], letting the main looper run meanwhile. */
    protected fun waitFor(ms: Long = 3000, done: () -> Boolean): Boolean {
        // Each round checks done, advances the Robolectric main looper by 20 ms and sleeps 20 ms
        // of real time, so both main-thread posts and background work make progress. The last
        // check after the deadline catches work that finished during the final sleep.
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            if (done()) return true
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
        return done()
    }
}
