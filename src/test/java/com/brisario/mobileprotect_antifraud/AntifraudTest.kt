/*
 * Robolectric tests for the anti-fraud checks. start enables only the named keys, inits
 * MobileProtect, installs a recorder and runs initializeAntiFraud. Each test then changes device
 * state (permissions, Wi-Fi, operator, Build, SDK_INT, line number) and either sends broadcasts or
 * calls initializeAntiFraud again. Events are counted by type. The list is never cleared between
 * calls to start within a test, so counts add up across the whole test.
 */
package com.brisario.mobileprotect_antifraud

import android.app.Application
import android.content.Intent
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.telephony.TelephonyManager
import com.brisario.mobileprotect.IndividualConfig
import com.brisario.mobileprotect.MobileProtect
import com.brisario.mobileprotect.MobileProtectConfig
import com.brisario.mobileprotect.MobileProtectConfiguration
import com.brisario.mobileprotect.model.MPEvent
import com.brisario.mobileprotect.model.SdkEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWifiInfo
import org.robolectric.util.ReflectionHelpers
import strings.StringDecoder
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/**
 * MobileProtect.init reaches Antifraud.initializeAntiFraud only by reflection on the hidden class
 * name decode(7081), so each test inits MobileProtect with the wanted checks and then calls
 * initializeAntiFraud itself. Permission names and broadcast actions the checks ask for are the
 * hidden strings' placeholders; the tests grant and send exactly those.
 */
@RunWith(RobolectricTestRunner::class)
class AntifraudTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val events = CopyOnWriteArrayList<MPEvent>()

    private fun start(vararg enabled: String) {
        val configuration = MobileProtectConfiguration()
        // Each of the ten keys gets an explicit entry, so every check that is not named is
        // switched off rather than left at its default.
        AF_KEYS.forEach { configuration.individualConfigMap[it] = IndividualConfig(it, it in enabled) }
        MobileProtect.init(app, configuration)
        val recorder: (MPEvent) -> Unit = { events += it }
        // The recorder is set before initializeAntiFraud, so events logged during initialization
        // are recorded too.
        SdkEvent.antiFraudCallback = recorder
        Antifraud.initializeAntiFraud()
        // The SDK check puts its analyser in the callback: keep recording in front of it.
        val installed = SdkEvent.antiFraudCallback
        // This compares by identity. If no check replaced the recorder it stays as it is, and
        // nothing is recorded twice.
        if (installed !== recorder) SdkEvent.antiFraudCallback = { events += it; installed(it) }
    }

    private fun broadcast(id: Int) {
        // The broadcast is only queued on the main looper, and idling the looper runs the
        // registered receivers before the test asserts.
        app.sendBroadcast(Intent(StringDecoder.decode(id)))
        ShadowLooper.idleMainLooper()
    }

    /**
     * Counts every recorded event of type T since the test began, including events from earlier
     * start calls.
     */
    private inline fun <reified T> count() = events.filterIsInstance<T>().size

    @After
    fun tearDown() {
        // This detaches the list so later tests do not record into this instance's events.
        SdkEvent.antiFraudCallback = {}
    }

    @Test
    fun firstLaunch_loggedOnceAcrossInits_evenWithAllChecksOff() {
        // Here every check is disabled, yet the first-launch event should still appear.
        start()
        // A second initialization must not log FirstLaunch again.
        Antifraud.initializeAntiFraud()
        assertEquals(1, count<AntifraudEvents.FirstLaunch>())
        // Filtering by enclosing class shows FirstLaunch is the only AntifraudEvents event logged.
        assertEquals(listOf(AntifraudEvents.FirstLaunch),
            events.filter { it.javaClass.enclosingClass == AntifraudEvents::class.java })
    }

    @Test
    fun sdkActivity_eleventhMonitoredEventIsSuspicious_othersNotCounted() {
        // The counter is static, so it is reset by reflection. Otherwise counts from other tests
        // would carry over.
        SuspiciousSDKCheck::class.java.getDeclaredField("eventAccessCount").apply { isAccessible = true }.setInt(null, 0)
        start(MobileProtectConfig.AF_SDK_CHECKS)
        repeat(5) { SdkEvent.logNewEvent(MPEvent.UserIdentifierSet, app) }
        repeat(5) { SdkEvent.logNewEvent(MPEvent.SensitiveApi.Requested(mapOf()), app) }
        repeat(5) { SdkEvent.logNewEvent(MPEvent.PreciseLocation.Requested(mapOf()), app) }
        // This matches the test's name: the five UserIdentifierSet events are not counted. That
        // leaves ten monitored events, and reaching ten gives no event.
        assertEquals(0, count<AntifraudEvents.SuspiciousSdkActivity>())
        // This is the eleventh monitored event, and it gives exactly one SuspiciousSdkActivity.
        SdkEvent.logNewEvent(MPEvent.SensitiveApi.Blocked(mapOf()), app)
        assertEquals(1, count<AntifraudEvents.SuspiciousSdkActivity>())
    }

    @Test
    fun ipAndLocation_logNothingAtInit() {
        // IP: the addresses come from java.net.NetworkInterface, which no Android API sets, so no
        // test drives them past 10. Location: no permission here; granted, the fix is read via the
        // hidden service name V.a(5878).
        start(MobileProtectConfig.AF_IP_CHECKS, MobileProtectConfig.AF_LOCATION_CHECKS)
        assertEquals(0, count<AntifraudEvents.IpIntegrityCheckFailed>())
        assertEquals(0, count<AntifraudEvents.DeviceLocation>())
    }

    @Test
    fun hardwareSpoofer_uuidShapedBuildField() {
        // The Build values are captured when HardwareSpooferCheck is first used, so only this
        // test touches it. The name patterns are hidden (decode(3626..3636)).
        ShadowBuild.setModel(UUID.randomUUID().toString())
        start(MobileProtectConfig.AF_HARDWARE_SPOOFER_CHECKS)
        // Exactly one spoofer event is expected for this single start.
        assertEquals(1, count<AntifraudEvents.HardwareSpooferDetected>())
    }

    @Test
    fun wifi_eventAfterMoreThanTenDistinctNetworks_once() {
        // The first start happens before any permission is granted, so the broadcast below finds
        // no receiver.
        start(MobileProtectConfig.AF_WIFI_CHECKS)
        broadcast(7824)                       // no permission: no receiver
        shadowOf(app).grantPermissions(StringDecoder.decode(7822), StringDecoder.decode(7823))
        // After the grant, start runs again so the Wi-Fi check can register.
        start(MobileProtectConfig.AF_WIFI_CHECKS)
        val wifi = shadowOf(app.getSystemService(WifiManager::class.java))
        fun connect(ssid: String) {
            // A fresh WifiInfo is built for each connection, so only the SSID changes between
            // broadcasts.
            val info: WifiInfo = ShadowWifiInfo.newInstance()
            shadowOf(info).setSSID(ssid)
            wifi.setConnectionInfo(info)
            broadcast(7824)
        }
        (1..10).forEach { connect("net$it") }
        // net1 is connected again, but the count of distinct networks stays at ten.
        connect("net1")
        // Ten distinct networks are not more than ten, so no event is expected yet.
        assertEquals(0, count<AntifraudEvents.WifiBehaviourCheckFailed>())
        // net11 is the eleventh distinct network, which should raise the event. net12 is the
        // twelfth and must not raise a second one.
        connect("net11")
        connect("net12")
        assertEquals(1, count<AntifraudEvents.WifiBehaviourCheckFailed>())
    }

    @Test
    fun cellular_eventAfterMoreThanTenDistinctOperators_once() {
        // The permission is granted before start, so the cellular check registers from the first
        // call.
        shadowOf(app).grantPermissions(StringDecoder.decode(953))
        start(MobileProtectConfig.AF_CELLULAR_CHECKS)
        val tm = shadowOf(app.getSystemService(TelephonyManager::class.java))
        fun operator(op: String, action: Int) { tm.setNetworkOperator(op); broadcast(action) }
        (1..10).forEach { operator("0010$it", 954) }
        // "00101" is sent again, this time with the other action. Both actions are handled, but a
        // repeat adds nothing.
        operator("00101", 955)
        assertEquals(0, count<AntifraudEvents.CellularBehaviourCheckFailed>())
        // "00111" is the eleventh distinct operator and raises the event. "00112" is the twelfth
        // and must not raise another.
        operator("00111", 955)
        operator("00112", 954)
        assertEquals(1, count<AntifraudEvents.CellularBehaviourCheckFailed>())
    }

    @Test
    fun outdatedOs_reportedUpToApi28() {
        start(MobileProtectConfig.AF_OUTDATED_OS_CHECK)
        // At the SDK level the test runs on, no outdated-OS event is expected.
        assertEquals(0, count<AntifraudEvents.AppRunningOnOutdatedOs>())
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is final, so reflection sets it to 28. The finally block restores it even if
        // initialization throws, so later tests see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
        try {
            Antifraud.initializeAntiFraud()
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
        val reported = events.filterIsInstance<AntifraudEvents.AppRunningOnOutdatedOs>()
        // The event's context holds exactly one value: the SDK level as the string "28".
        assertEquals(listOf("28"), reported.map { it.eventContext!!.contextValuesMap.values.single() })
    }

    @Test
    fun phoneNumber_missingNumberReported() {
        shadowOf(app).grantPermissions(StringDecoder.decode(2082))
        val tm = shadowOf(app.getSystemService(TelephonyManager::class.java))
        // With a number present, the first start must report nothing.
        tm.setLine1Number("+15550100")
        start(MobileProtectConfig.AF_PHONE_NUMBER_CHECK)
        assertEquals(0, count<AntifraudEvents.DeviceWithoutPhoneNumber>())
        // An empty string counts as a missing number once initialization runs again.
        tm.setLine1Number("")
        Antifraud.initializeAntiFraud()
        assertEquals(1, count<AntifraudEvents.DeviceWithoutPhoneNumber>())
    }

    @Test
    fun signature_unsignedPackageStillSendsPlaceholderHash() {
        // A signed package is hashed with MessageDigest.getInstance(decode(2719)): hidden.
        start(MobileProtectConfig.AF_SIGNATURE_CHECKS)
        // The test package has no signature, yet exactly one AppSignature event is expected.
        assertEquals(1, count<AntifraudEvents.AppSignature>())
    }

    private companion object {
        val AF_KEYS = with(MobileProtectConfig) {
            listOf(AF_SDK_CHECKS, AF_LOCATION_CHECKS, AF_HARDWARE_SPOOFER_CHECKS, AF_IP_CHECKS, AF_WIFI_CHECKS,
                AF_CELLULAR_CHECKS, AF_OUTDATED_OS_CHECK, AF_PHONE_NUMBER_CHECK, AF_BATTERY_CHECK, AF_SIGNATURE_CHECKS)
        }
    }
}
