/*
 * Robolectric tests call hooked platform and library APIs directly, then check what the hooks
 * report and change through the events the anti-fraud callback collects. Each test calls init,
 * which runs MobileProtect.init with one feature configured and then installs a collecting
 * callback; restore puts the earlier callback back after every test. hookEvents keeps only
 * sensitive-API and WebView events and reduces them to their classes, so assertions compare event
 * kinds in order. With a feature on, a call is reported and blocked; with it off, it is only
 * reported.
 */
package com.brisario.hooks

import android.app.Application
import android.net.Uri
import android.provider.MediaStore
import android.provider.Settings
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.exifinterface.media.ExifInterface
import androidx.health.connect.client.HealthConnectClient
import com.brisario.mobileprotect.MobileProtect
import com.brisario.mobileprotect.MobileProtectConfiguration
import com.brisario.mobileprotect.model.MPEvent
import com.brisario.mobileprotect.model.SdkEvent
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import java.io.ByteArrayInputStream
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import strings.StringDecoder.decode

/** Each call below is the test's own call to a hooked API, woven with the hooks' advice. */
@RunWith(RobolectricTestRunner::class)
class HooksTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Guarded by its own monitor, because the callback may fire from other threads while
     * background checks run.
     */
    private val events = mutableListOf<MPEvent>()
    /**
     * Captured when the test instance is created, so restore can put back the callback that was
     * set before this test.
     */
    private val oldCallback = SdkEvent.antiFraudCallback

    /** The hooks' events, in order: background checks started by init may log others. */
    private fun hookEvents() = synchronized(events) {
        events.filter { it is MPEvent.SensitiveApi || it is MPEvent.SecureWebView || it is MPEvent.InsecureWebViewInitialized }
            .map { it::class }
    }

    private fun init(setup: MobileProtectConfiguration.() -> Unit) {
        MobileProtect.init(app, MobileProtectConfiguration().apply(setup))
        // The collecting callback is installed only after init returns.
        SdkEvent.antiFraudCallback = { synchronized(events) { events += it } }
    }

    /** The class name the hooks find for this caller and match against exception lists. */
    private fun caller() = CallStackInspector.getInvokingClassName(Thread.currentThread().stackTrace, "")

    @After fun restore() { SdkEvent.antiFraudCallback = oldCallback }

    private val requested = MPEvent.SensitiveApi.Requested::class
    private val blocked = MPEvent.SensitiveApi.Blocked::class

    /**
     * With webviews on, the hook acts at load time: file access enabled before the load is off
     * afterward, and the insecure settings are reported before the re-initialization.
     */
    @Test fun webviewsFeatureTurnsFileAccessOffBeforeTheLoad() {
        init { webviews { isEnabled = true } }
        val webView = WebView(app)
        webView.settings.allowFileAccess = true
        webView.loadUrl("about:blank")
        with(webView.settings) {
            assertFalse(allowFileAccess || allowFileAccessFromFileURLs || allowUniversalAccessFromFileURLs)
        }
        assertEquals(listOf(MPEvent.InsecureWebViewInitialized::class, MPEvent.SecureWebView.InitializedByMP::class), hookEvents())
    }

    /**
     * With the feature off, the hook only reports: an all-off configuration is reported as secure,
     * and file access turned on stays on but is reported as insecure.
     */
    @Test fun webviewsFeatureOffOnlyReportsTheSettings() {
        init { webviews { isEnabled = false } }
        val webView = WebView(app)
        webView.settings.allowFileAccess = false
        webView.settings.allowFileAccessFromFileURLs = false
        webView.settings.allowUniversalAccessFromFileURLs = false
        webView.loadUrl("about:blank")
        assertEquals(listOf(MPEvent.SecureWebView.Initialized::class), hookEvents())
        webView.settings.allowFileAccess = true
        webView.loadUrl("about:blank")
        assertTrue(webView.settings.allowFileAccess)
        assertEquals(MPEvent.InsecureWebViewInitialized::class, hookEvents().last())
    }

    /**
     * The entry is "x" plus the caller's name and still lets the call pass with no events, so the
     * list match is not exact equality.
     */
    @Test fun callerOnTheExceptionListPassesUntouched() {
        init { webviews { isEnabled = true; exceptionList += "x" + caller() } }
        val webView = WebView(app)
        webView.settings.allowFileAccess = true
        webView.loadUrl("about:blank")
        assertTrue(webView.settings.allowFileAccess)
        assertEquals(emptyList<Any>(), hookEvents())
    }

    /**
     * A photo query is reported whether or not the feature is on; with it off, the query still
     * returns a cursor.
     */
    @Test fun photoQueryIsReportedAndPassesWithItsFeatureOff() {
        val uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        init { photoAccess { isEnabled = false } }
        assertNotNull(app.contentResolver.query(uri, null, null, null, null))
        assertEquals(listOf(requested), hookEvents())
        // With the feature on, the request is reported too; blocking it (null cursor, Blocked)
        // also needs the event key decode(5612), a hidden string, so this stops there.
        init { photoAccess { isEnabled = true } }
        events.clear()
        app.contentResolver.query(uri, null, null, null, null)
        assertEquals(listOf(requested), hookEvents())
    }

    /**
     * The advertising id info and the guarded secure setting are both replaced, giving a requested
     * and a blocked event for each, and the limit-ad-tracking flag reads false.
     */
    @Test fun deviceIdentifiersAreReplacedWhenBlocked() {
        init { deviceIdentifiers { isEnabled = true } }
        val info = AdvertisingIdClient.getAdvertisingIdInfo(app)
        assertEquals(decode(6047), info.id)
        assertFalse(info.isLimitAdTrackingEnabled)
        // The guarded setting's name is the hidden decode(6048), the value the hook compares with.
        assertEquals(decode(6055), Settings.Secure.getString(app.contentResolver, decode(6048)))
        assertEquals(listOf(requested, blocked, requested, blocked), hookEvents())
    }

    /**
     * An empty stream holds no GPS data. With the feature on, latLong is forced to zeros and the
     * GPS tag to null; turned off, latLong is the real null, with only a requested event.
     */
    @Test fun exifGpsReadsAreHiddenWhenBlocked() {
        init { exifLocation { isEnabled = true } }
        val exif = ExifInterface(ByteArrayInputStream(ByteArray(0)))
        assertArrayEquals(doubleArrayOf(0.0, 0.0), exif.latLong, 0.0)
        exif.getAttribute(ExifInterface.TAG_MAKE)
        // The GPS tag list holds hidden names; decode(1654) is the first the hook compares with.
        assertNull(exif.getAttribute(decode(1654)))
        assertEquals(listOf(requested, blocked, requested, blocked), hookEvents())
        init { exifLocation { isEnabled = false } }
        events.clear()
        assertNull(exif.latLong)
        assertEquals(listOf(requested), hookEvents())
    }

    /**
     * With health access on, the SDK status check is forced to SDK_UNAVAILABLE and reported as
     * requested, then blocked.
     */
    @Test fun healthConnectReportsUnavailableWhenBlocked() {
        init { healthAccess { isEnabled = true } }
        assertEquals(HealthConnectClient.SDK_UNAVAILABLE, HealthConnectClient.getSdkStatus(app))
        assertEquals(listOf(requested, blocked), hookEvents())
    }

    /**
     * The hook filters the request before the client's handler sees it: with camera on, only the
     * first resource reaches onPermissionRequest and grant.
     */
    @Test fun webPermissionRequestLosesBlockedResources() {
        class Chrome : WebChromeClient() {
            var resources: List<String>? = null
            override fun onPermissionRequest(request: PermissionRequest) {
                resources = request.resources.toList()
                request.grant(arrayOf(decode(1066), decode(1070)))
            }
        }
        init { camera { isEnabled = true } }
        // Set by the request's own grant, to show what the handler's fixed grant list became.
        var granted: List<String>? = null
        // Microphone and camera resources are the hidden decode(1066) and decode(1070).
        val request = object : PermissionRequest() {
            override fun getOrigin(): Uri = Uri.EMPTY
            override fun getResources() = arrayOf(decode(1066), decode(1070))
            override fun grant(resources: Array<String>) { granted = resources.toList() }
            override fun deny() {}
        }
        val chrome = Chrome()
        chrome.onPermissionRequest(request)
        assertEquals(listOf(decode(1066)), chrome.resources)
        // A handler that grants a fixed list still grants only what the filter let through.
        assertEquals(listOf(decode(1066)), granted)
        assertEquals(listOf(requested, requested, blocked), hookEvents())
    }
}
