/*
 * Checks MobileProtect features that act on Android components. Activity lifecycle callbacks set
 * FLAG_SECURE and touch filtering and react to screen recording. The file also covers
 * ProtectedWebViewClient's host reporting, the security provider installer and
 * JsonReportGenerator. Screen recording is driven by reflection on the platform singleton
 * android.view.ScreenRecordingCallbacks: the tests clear its listeners and call its notifier
 * directly, then idle the main looper so the posted callbacks run. initForActivities must run
 * before startActivity, because the lifecycle callbacks that init registers only see activities
 * created after them.
 */
package com.brisario.mobileprotect.core

import android.app.Activity
import android.os.Looper
import android.util.ArrayMap
import android.view.WindowManager.LayoutParams.FLAG_SECURE
import android.webkit.WebView
import com.brisario.mobileprotect.MobileProtect
import com.brisario.mobileprotect.ProtectedWebViewClient
import com.brisario.mobileprotect.mobileProtectConfiguration
import com.brisario.mobileprotect.model.EventContext
import com.brisario.mobileprotect.model.MPEvent
import com.brisario.mobileprotect.model.SdkEvent
import com.brisario.mobileprotect.network.JsonReportGenerator
import com.brisario.mobileprotect.protection.CrashHelper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import utrsh.V

/** Lifecycle protections, web view client, provider installer and report. */
@RunWith(RobolectricTestRunner::class)
class MobileProtectServicesTest : CoreTestBase() {
    /**
     * Fetched again on each access through the class's static getInstance.
     */
    private val recordingCallbacks: Any
        get() = ReflectionHelpers.callStaticMethod(Class.forName("android.view.ScreenRecordingCallbacks"), "getInstance")

    /** Leaves only the lifecycle callbacks of the next init, and no recording listeners of older activities. */
    private fun initForActivities(configure: com.brisario.mobileprotect.MobileProtectConfiguration.() -> Unit) {
        // Removes lifecycle callbacks left by earlier inits in this process, matched by class
        // name, so only the next init's callbacks react.
        ReflectionHelpers.getField<ArrayList<Any>>(app, "mActivityLifecycleCallbacks")
            .removeIf { it.javaClass.name.contains("ActivityLifecycleCallbackManager") }
        // Sends a recording-stopped notice before the listeners are cleared, so each test begins
        // from a not-recording state.
        screenRecording(false)
        ReflectionHelpers.getField<ArrayMap<*, *>>(recordingCallbacks, "mCallbacks").clear()
        MobileProtect.init(app, mobileProtectConfiguration(configure))
    }

    /** What the window manager tells the app when recording of its window starts or stops. */
    private fun screenRecording(visible: Boolean) {
        // The notifier can be null when no listener was ever registered; nothing is sent then.
        val notifier = ReflectionHelpers.getField<Any?>(recordingCallbacks, "mCallbackNotifier") ?: return
        ReflectionHelpers.callInstanceMethod<Any>(notifier, "onScreenRecordingStateChanged",
            ClassParameter.from(Boolean::class.javaPrimitiveType, visible))
        // Runs the notifications that the call posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * setup drives the activity through create, start and resume; idling one more second lets
     * delayed main-thread work run before the assertions.
     */
    private fun startActivity() = Robolectric.buildActivity(Activity::class.java).setup().also {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    @Test
    fun activityLifecycleProtections() {
        initForActivities {
            screenCastingProtection { isEnabled = true }
            tapJackingProtection { isEnabled = true }
        }
        val controller = startActivity()
        val activity = controller.get()
        assertTrue(activity.window.attributes.flags and FLAG_SECURE != 0)
        assertTrue(activity.window.decorView.rootView.filterTouchesWhenObscured)
        assertTrue(logged(MPEvent.Activity.WithAppScreenProtectionAddedByMP.name))
        assertTrue(logged(MPEvent.Activity.WithTapJackingProtectionAddedByMp.name))
        assertTrue(snapshot().filterIsInstance<MPEvent.ViewPresented>()
            .any { it.eventContext!!.contextValuesMap[V.a(1998)] == Activity::class.java.name })
        assertTrue(CrashHelper.hasActivity.isCompleted)

        screenRecording(true)
        assertTrue(logged(MPEvent.AppScreenRecorded.BlockedByMp.name))
        // Stopped: its recording listener is removed.
        controller.pause().stop()
        events.clear()
        // Stopping and starting recording again: the stopped activity's listener must not report
        // anything.
        screenRecording(false)
        screenRecording(true)
        assertFalse(snapshot().any { it is MPEvent.AppScreenRecorded })
    }

    @Test
    fun exemptedActivityIsLeftUnprotected() {
        initForActivities {
            // Activity is a top-level class, so its canonical name equals the name the lifecycle
            // code sees.
            screenCastingProtection { isEnabled = true; exceptionList.add(Activity::class.java.canonicalName!!) }
            tapJackingProtection { isEnabled = true; exceptionList.add(Activity::class.java.canonicalName!!) }
            // Coverage metrics are off, so no ViewPresented event is expected.
            activityCoverageMetrics { isEnabled = false }
        }
        val controller = startActivity()
        val activity = controller.get()
        assertEquals(0, activity.window.attributes.flags and FLAG_SECURE)
        assertFalse(activity.window.decorView.rootView.filterTouchesWhenObscured)
        assertTrue(logged(MPEvent.Activity.WithoutAppScreenProtection.name))
        assertTrue(logged(MPEvent.Activity.WithoutTapJackingProtection.name))
        assertFalse(snapshot().any { it is MPEvent.ViewPresented })
        screenRecording(true)
        assertTrue(logged(MPEvent.AppScreenRecorded.Detected.name))
        controller.pause().stop()
        // Leaves recording stopped for the next test.
        screenRecording(false)
    }

    @Suppress("DEPRECATION")
    @Test
    fun protectedWebViewClient() {
        MobileProtect.init(app, mobileProtectConfiguration {
            // The exception list holds one full URL and one bare host; requests to either host
            // below are let through without a report.
            skimmingProtection { exceptionList.addAll(listOf("https://trusted.example/x", "bare.example")) }
        })
        val client = ProtectedWebViewClient()
        val view = WebView(app)
        assertNull(client.shouldInterceptRequest(view, "https://trusted.example/page"))
        assertNull(client.shouldInterceptRequest(view, "https://bare.example/page"))
        // Not blocking: unknown hosts are only reported, once per host.
        assertNull(client.shouldInterceptRequest(view, "https://evil.example/a"))
        assertNull(client.shouldInterceptRequest(view, "https://evil.example/b"))
        // A null URL also returns null and produces no report.
        assertNull(client.shouldInterceptRequest(view, null as String?))
        assertTrue(waitFor { snapshot().any { it is MPEvent.WebViewUnauthorizedRequestDetected } })
        // The extra 300 ms gives a duplicate report time to appear, so the single-host assertion
        // can catch it.
        Thread.sleep(300)
        val hosts = snapshot().filterIsInstance<MPEvent.WebViewUnauthorizedRequestDetected>()
            .flatMap { it.eventContext!!.contextValuesMap.values }
        assertEquals(listOf("evil.example"), hosts)
    }

    @Test
    fun securityProviderInstaller() {
        // No Play services on the device: installIfNeeded fails and the provider is reported outdated.
        MobileProtect.init(app, mobileProtectConfiguration { TLSProviderSecurity { isEnabled = true } })
        // The longer wait gives the background installer time to fail and report.
        assertTrue(waitFor(5000) { logged(MPEvent.SecurityProvider.Outdated.name) })
        assertFalse(logged(MPEvent.SecurityProvider.UpToDate.name) || logged(MPEvent.SecurityProvider.UpdatedByMp.name))
    }

    @Test
    fun jsonReportGenerator() {
        MobileProtect.setUserIdentifier("user-9")
        // A stored event whose context holds the V.a(7361) key next to an ordinary pair.
        val event = SdkEvent().apply {
            eventId = "id-1"; eventType = "type-1"; eventTimeStamp = 42
            eventContext = EventContext(mapOf(V.a(7361) to "ctx", "k" to "v"))
        }
        val report = JsonReportGenerator.getEventsReportJson(listOf(event), app)
        // The first entry of the report's events array.
        val json = report.getJSONArray(V.a(7367)).getJSONObject(0)
        assertEquals("id-1", json.getString(V.a(7362)))
        assertEquals("type-1", json.getString(V.a(7363)))
        assertEquals(42L, json.getLong(V.a(7364)))
        val context = json.getJSONObject(V.a(7366))
        // The generator moves the V.a(7361) value out of the context: it is absent as a key and is
        // the first element of the array under V.a(7365), while other keys are copied as they are.
        assertFalse(context.has(V.a(7361)))
        assertEquals("ctx", context.getJSONArray(V.a(7365)).getString(0))
        assertEquals("v", context.getString("k"))
        assertEquals(app.packageName, report.getString(V.a(7369)))
        // The report also carries the package name and the user identifier set at the start of
        // this test.
        assertEquals("user-9", report.getString(V.a(7378)))
        assertTrue(report.has(V.a(7380)))
        // The stored event keeps its context key.
        assertTrue(event.eventContext!!.contextValuesMap.containsKey(V.a(7361)))
    }
}
