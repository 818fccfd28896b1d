/*
 * Exercises MobileProtect's public entry points on top of CoreTestBase. These are init from an XML
 * resource, from the configuration builder and from parsed JSON, plus the rules for which source
 * wins and how parse rejects bad input. It also covers the user identifier, the events and
 * protection callbacks, and the app signature check. Results are read from MobileProtect._config
 * or from the events and uncaught lists the base fills. Assertions on background work wait with
 * latches or waitFor. Several tests call init more than once to show that a successful init
 * replaces the whole config rather than merging into it.
 */
package com.brisario.mobileprotect.core

import com.brisario.mobileprotect.InitConfig
import com.brisario.mobileprotect.MobileProtect
import com.brisario.mobileprotect.MobileProtectConfig
import com.brisario.mobileprotect.MobileProtectConfiguration
import com.brisario.mobileprotect.getJoinedSignaturesHash
import com.brisario.mobileprotect.mobileProtectConfiguration
import com.brisario.mobileprotect.model.MPEvent
import com.ixvetor.myteam2k26v2.R
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import strings.StringDecoder
import utrsh.V

/** Init, configuration, user identifier, callbacks and the app signature check of MobileProtect. */
@RunWith(RobolectricTestRunner::class)
class MobileProtectCoreTest : CoreTestBase() {
    /**
     * The !! makes the test fail with a NullPointerException if the config has no entry for that
     * feature name.
     */
    private fun enabled(name: String) = MobileProtect._config.individualConfigMap[name]!!.isEnabled

    /**
     * Builds the JSON text that MobileProtectConfiguration.parse reads. The token "json-token"
     * goes under one key, and the given feature objects are nested under another, with both keys
     * taken from V.a.
     */
    private fun json(vararg features: Pair<String, JSONObject>) = JSONObject()
        .put(V.a(5473), "json-token")
        .put(V.a(5475), JSONObject().apply { features.forEach { put(it.first, it.second) } })
        .toString()

    @Test
    fun initFromXmlResource() {
        // Starting from an empty MobileProtectConfig shows that the values asserted below come
        // from the XML and not from an earlier init.
        MobileProtect._config = MobileProtectConfig()
        MobileProtect.init(app, R.xml.mobileprotect)
        assertSame(app, MobileProtect._hostApplication)
        assertEquals("test-api-key", MobileProtect._config.mobileProtectApiKey)
        assertTrue(enabled(MobileProtectConfig.ROOT_DETECTION))
        assertTrue(enabled(MobileProtectConfig.SCREENCAST_PROTECTION))
        assertFalse(enabled(MobileProtectConfig.CLIPBOARD))
    }

    @Test
    fun initFromConfigurationDslAndJson() {
        MobileProtect.init(app, mobileProtectConfiguration {
            authenticationToken = "dsl-token"
            rootDetection { isEnabled = true }
            coverageMetrics {}
        })
        assertEquals("dsl-token", MobileProtect._config.mobileProtectApiKey)
        assertTrue(enabled(MobileProtectConfig.ROOT_DETECTION))
        assertTrue(enabled(MobileProtectConfig.COVERAGE_METRICS))
        // A fresh config: the XML's emulator setting from app start is not carried over.
        assertFalse(enabled(MobileProtectConfig.EMULATOR_PROTECTION))

        // A feature object whose enabled flag is true and whose exception list holds two class
        // names; both keys come from V.a.
        val exempt = JSONObject().put(V.a(5476), true).put(V.a(5477), JSONArray(listOf("a.B", "c.D")))
        MobileProtect.init(app, MobileProtectConfiguration.parse(json(MobileProtectConfig.SCREENCAST_PROTECTION to exempt)))
        assertEquals("json-token", MobileProtect._config.mobileProtectApiKey)
        val screencast = MobileProtect._config.individualConfigMap[MobileProtectConfig.SCREENCAST_PROTECTION]!!
        assertTrue(screencast.isEnabled)
        assertEquals(listOf("a.B", "c.D"), screencast.exceptionList)
        // Root detection was on after the DSL init, and is off now because the JSON init replaced
        // the config.
        assertFalse(enabled(MobileProtectConfig.ROOT_DETECTION))
    }

    @Test
    fun parseRejectsUnknownFeature() {
        // Feature names are checked during parsing: an unknown name throws JSONException, and its
        // message contains that name.
        val error = assertThrows(JSONException::class.java) {
            MobileProtectConfiguration.parse(json("noSuchFeature" to JSONObject().put(V.a(5476), true)))
        }
        assertTrue(error.message!!.contains("noSuchFeature"))
    }

    @Test
    fun parseAndInitRules() {
        // A parsed feature without the flag is off, even one whose builder defaults to on.
        val parsed = MobileProtectConfiguration.parse(json(MobileProtectConfig.COVERAGE_METRICS to JSONObject()))
        assertFalse(parsed.individualConfigMap[MobileProtectConfig.COVERAGE_METRICS]!!.isEnabled)
        // An empty JSON object parses to the same token the builder starts with.
        assertEquals(MobileProtectConfiguration().authenticationToken, MobileProtectConfiguration.parse("{}").authenticationToken)
        assertThrows(JSONException::class.java) { MobileProtectConfiguration.parse("{") }
        // An entry "x" with value 1 in the features object is rejected as well.
        assertThrows(JSONException::class.java) {
            MobileProtectConfiguration.parse(JSONObject().put(V.a(5475), JSONObject().put("x", 1)).toString())
        }
        // The enabled flag must be a JSON boolean; the string "yes" throws instead of being read
        // as true.
        assertThrows(JSONException::class.java) {
            MobileProtectConfiguration.parse(json(MobileProtectConfig.CAMERA to JSONObject().put(V.a(5476), "yes")))
        }
        // No source at all: logged, and the previous config stays.
        val before = MobileProtect._config
        // With -1 for both resource ids there is no source, and the config object stays the very
        // same instance.
        MobileProtect.init(app, InitConfig(-1, -1))
        assertSame(before, MobileProtect._config)
        // Both sources: the configuration wins over the XML.
        MobileProtect.init(app, InitConfig(R.xml.mobileprotect, -1, mobileProtectConfiguration { authenticationToken = "both" }))
        assertEquals("both", MobileProtect._config.mobileProtectApiKey)
        // Root detection is on in the XML, so false here proves the XML was not used.
        assertFalse(enabled(MobileProtectConfig.ROOT_DETECTION))
    }

    @Test
    fun setUserIdentifier() {
        MobileProtect.setUserIdentifier("user-1")
        assertEquals("user-1", MobileProtect.userData.userIdentifier)
        assertTrue(logged(MPEvent.UserIdentifierSet.name))

        // Set before init: stored at once, logged by init.
        events.clear()
        // Clearing _hostApplication puts the SDK back into its not-initialized state for the rest
        // of this test.
        MobileProtect._hostApplication = null
        MobileProtect.setUserIdentifier("user-2")
        assertFalse(logged(MPEvent.UserIdentifierSet.name))
        MobileProtect.init(app, R.xml.mobileprotect)
        assertTrue(logged(MPEvent.UserIdentifierSet.name))
    }

    @Test
    fun eventsCallbackSetAndReset() {
        val reasons = mutableListOf<String>()
        val called = CountDownLatch(1)
        // With executeOnMainThread false the callback runs without the main looper being idled;
        // the latch lets the test wait up to 3 s for it.
        MobileProtect.setEventsCallback({ reasons.add(it); called.countDown() }, executeOnMainThread = false)
        MobileProtect.setUserIdentifier("user-3")
        assertTrue(called.await(3, TimeUnit.SECONDS))
        // The callback receives the event's publicReason string, not its name.
        assertEquals(listOf(MPEvent.UserIdentifierSet.publicReason), reasons)

        MobileProtect.resetEventsCallback()
        MobileProtect.setUserIdentifier("user-4")
        // The event is still logged after the reset. The sleep that follows gives a late callback
        // time to arrive, so reasons staying at one entry proves none was delivered.
        assertTrue(waitFor(1500) { snapshot().count { it.name == MPEvent.UserIdentifierSet.name } == 2 })
        Thread.sleep(1500)
        assertEquals(1, reasons.size)
    }

    /**
     * Init with both resource ids -1 and a configuration that only sets repackaged app protection
     * on or off.
     */
    private fun initRepackagedProtection(on: Boolean) = MobileProtect.init(
        app,
        InitConfig(-1, -1, mobileProtectConfiguration { repackagedAppProtection { isEnabled = on } }, false),
    )

    @Test
    fun checkAppSignature() {
        initRepackagedProtection(true)
        // The app's own joined signature hash, used as the expected value, must produce no
        // mismatch event.
        val hash = app.getJoinedSignaturesHash()
        assertNotNull(hash)
        MobileProtect.checkAppSignature(app, hash!!)
        assertFalse(snapshot().any { it is MPEvent.AppSignatureMismatch })

        // In dry-run mode a mismatch is logged both as Detected and as Blocked, but no crash is
        // raised.
        MobileProtect.setProtectionCallback({}, enableDryRunMode = true)
        MobileProtect.checkAppSignature(app, "wrong")
        assertTrue(snapshot().any { it is MPEvent.AppSignatureMismatch.Detected })
        assertTrue(snapshot().any { it is MPEvent.AppSignatureMismatch.Blocked })

        // With the protection off a mismatch is only reported.
        events.clear()
        initRepackagedProtection(false)
        MobileProtect.checkAppSignature(app, "wrong")
        assertTrue(snapshot().any { it is MPEvent.AppSignatureMismatch.Detected })
        assertFalse(snapshot().any { it is MPEvent.AppSignatureMismatch.Blocked })
    }

    @Test
    fun protectionCallbackThenCrash() {
        initRepackagedProtection(true)
        val names = mutableListOf<String>()
        MobileProtect.setProtectionCallback({ names.add(it) })
        MobileProtect.checkAppSignature(app, "wrong")
        // Without dry run the protection callback gets the feature name. A RuntimeException whose
        // message is that same name then reaches the default handler and lands in uncaught.
        assertTrue(waitFor { uncaught.isNotEmpty() })
        assertEquals(listOf(MobileProtectConfig.REPACKAGED_APP_PROTECTION), names)
        assertEquals(MobileProtectConfig.REPACKAGED_APP_PROTECTION, (uncaught.single() as RuntimeException).message)
    }

    @Test
    fun protectionCallbackDryRunAndReset() {
        initRepackagedProtection(true)
        val called = CountDownLatch(1)
        MobileProtect.setProtectionCallback({ called.countDown() }, enableDryRunMode = true)
        MobileProtect.checkAppSignature(app, "wrong")
        assertTrue(called.await(3, TimeUnit.SECONDS))
        // The 300 ms pause gives a crash time to happen before the test asserts that none did.
        Thread.sleep(300)
        assertEquals(listOf<Throwable>(), uncaught)

        // Reset drops the callback but keeps dry run; without dry run it still crashes.
        val late = CountDownLatch(1)
        MobileProtect.setProtectionCallback({ late.countDown() }, enableDryRunMode = false)
        MobileProtect.resetProtectionCallback()
        MobileProtect.checkAppSignature(app, "wrong")
        assertTrue(waitFor { uncaught.isNotEmpty() })
        // A count of 1 means the dropped callback never ran, even though the crash did.
        assertEquals(1L, late.count)
    }

    @Test
    fun clipboardWatcherStopsAtHiddenServiceName() {
        ShadowLog.clear()
        // Clipboard protection is enabled, so init starts its watcher.
        MobileProtect.init(app, mobileProtectConfiguration { clipboard { isEnabled = true } })
        // getSystemService(decode(3554)) gives null: init logs the failure and does not throw.
        assertTrue(enabled(MobileProtectConfig.CLIPBOARD))
        // The failure is the throwable of the one log entry under this tag; single() fails the
        // test if there are zero or several entries.
        val failure = ShadowLog.getLogsForTag(StringDecoder.decode(7068)).single().throwable
        assertTrue(failure is NullPointerException)
        assertTrue(failure!!.stackTrace.any { it.className.contains("ClipboardExpirationService") })
    }
}
