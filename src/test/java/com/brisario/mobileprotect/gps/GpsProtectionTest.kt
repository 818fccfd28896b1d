/*
 * Drives MobileProtect's GPS features with synthetic fixes: jump detection, restricted areas, and
 * the spoofer check without location permission. setUp initializes the SDK, then writes
 * LocationChecks' static fields by reflection. gpsSource becomes a RecordingSource and
 * restrictedAreaProcessor starts null; tearDown clears both. Processors the SDK registers on the
 * source receive each fix in registration order. Events arrive through SdkEvent.antiFraudCallback
 * into a CopyOnWriteArrayList. Location permission is granted per test, since starting detection
 * and adding areas register nothing without it.
 */
package com.brisario.mobileprotect.gps

import android.app.Application
import android.location.Location
import android.location.LocationManager
import com.brisario.mobileprotect.MobileProtect
import com.brisario.mobileprotect.MobileProtectConfiguration
import com.brisario.mobileprotect.model.MPEvent
import com.brisario.mobileprotect.model.SdkEvent
import com.brisario.mobileprotect.protection.CrashHelper
import com.brisario.mobileprotect.protection.GpsSpooferProtection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import strings.StringDecoder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The real GpsSource.Native reads its location service and provider names from hidden strings
 * (V.a(7762), V.a(6000..6001, 5999, 7767..7769)), so under the placeholders it cannot be built.
 * The tests put a recording source in LocationChecks in its place and feed fixes to whatever
 * processors MobileProtect registers on it.
 */
@RunWith(RobolectricTestRunner::class)
class GpsProtectionTest {
    /**
     * Keeps processors in a LinkedHashSet: insertion order, with a second registration of the same
     * processor ignored. removeProcessor drops every processor whose id matches.
     */
    private class RecordingSource : GpsSource {
        val processors = linkedSetOf<GpsSourceProcessor>()
        override fun registerProcessor(processor: GpsSourceProcessor) { processors.add(processor) }
        override fun removeProcessor(processorId: GpsSourceProcessor.ProcessorId) {
            processors.removeAll { it.id == processorId }
        }

        /**
         * Places the fix northMeters north of LAT/LON at 111 195 m per degree of latitude, so 1000
         * m is about 0.009 degrees. The time is elapsedRealtimeNanos = second × 10^9, so second 4
         * gives 4 000 000 000.
         */
        fun fix(northMeters: Double, second: Long, accuracy: Float = 5f) {
            val loc = Location("gps").apply {
                latitude = LAT + northMeters / 111_195.0
                longitude = LON
                this.accuracy = accuracy
                elapsedRealtimeNanos = second * 1_000_000_000L
            }
            // Iterates over a copy, so a processor that registers or removes processors while
            // handling the fix does not break the loop.
            processors.toList().forEach { it.process(loc) }
        }
    }

    private val app: Application = RuntimeEnvironment.getApplication()
    private val source = RecordingSource()
    private val events = CopyOnWriteArrayList<MPEvent>()

    /**
     * Static fields take a null receiver; a name that LocationChecks does not declare throws
     * NoSuchFieldException.
     */
    private fun setLocationChecksField(name: String, value: Any?) =
        LocationChecks::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, value)

    /**
     * Grants the permission named by StringDecoder.decode(5875) through the shadow application.
     */
    private fun grantLocation() = shadowOf(app).grantPermissions(StringDecoder.decode(5875))

    /**
     * A circle centred on LAT/LON; its radius uses the same metres as fix, so a 100-radius area
     * holds fixes up to 100 m north.
     */
    private fun area(id: String, radius: Long = 100) =
        RestrictedArea.Circle(id, Location("").apply { latitude = LAT; longitude = LON }, radius)

    private inline fun <reified T> events() = events.filterIsInstance<T>()

    @Before
    fun setUp() {
        // Init runs first and the LocationChecks fields are overwritten after it.
        MobileProtect.init(app, MobileProtectConfiguration())
        setLocationChecksField("gpsSource", source)
        setLocationChecksField("restrictedAreaProcessor", null)
        SdkEvent.antiFraudCallback = { events += it }
    }

    @After
    fun tearDown() {
        SdkEvent.antiFraudCallback = {}
        setLocationChecksField("gpsSource", null)
        setLocationChecksField("restrictedAreaProcessor", null)
    }

    @Test
    fun gpsSpoofer_withoutLocationPermission_logsNothingForMockFix() {
        // Granted, the lookup goes on to getSystemService(V.a(5878)) / provider V.a(5879): hidden.
        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 1.0; longitude = 2.0; isMock = true })
        // join waits until the async spoofer check has ended before the assertion.
        runBlocking { GpsSpooferProtection.protectFromGpsSpoofingAsync(CoroutineScope(Dispatchers.IO), app).join() }
        assertTrue(events<MPEvent.GpsSpoofer>().isEmpty())
    }

    @Test
    fun gpsJumping_detectsJumpAfterSteadyDrive_onlyWithPermission() {
        MobileProtect.startGpsJumpingDetection()
        // Without permission the start call registers no processor on the source.
        assertTrue("no permission, no processor", source.processors.isEmpty())

        grantLocation()
        MobileProtect.startGpsJumpingDetection()
        // Steady 20 m/s drive: no jump.
        (0L..3L).forEach { source.fix(20.0 * it, it) }
        assertTrue(events<MPEvent.GpsJumping>().isEmpty())
        // 2 km in one second, then standing still there.
        source.fix(2060.0, 4)
        source.fix(2060.0, 5)
        assertEquals(1, events<MPEvent.GpsJumping.Detected>().size)
        assertTrue(events<MPEvent.GpsJumping.Blocked>().isEmpty())

        MobileProtect.stopGpsJumpingDetection()
        // Stopping removes the jump processor from the source.
        assertTrue(source.processors.isEmpty())
    }

    @Test
    fun gpsJumping_speedAccelAndJerkMustAllExceedLimits() {
        grantLocation()
        // From rest, d metres in dt s gives speed d/dt, accel d/dt², jerk d/dt³ (limits 60, 9, 20).
        fun jumpDetected(d: Double, dt: Long): Boolean {
            MobileProtect.stopGpsJumpingDetection()
            MobileProtect.startGpsJumpingDetection()
            events.clear()
            source.fix(0.0, 0)
            source.fix(d, dt)
            source.fix(d, 2 * dt)
            return events<MPEvent.GpsJumping.Detected>().isNotEmpty()
        }
        assertEquals(false, jumpDetected(55.0, 1))   // speed 55: below its limit
        // Speed 70, accel 70, jerk 70: all three are above their limits.
        assertEquals(true, jumpDetected(70.0, 1))
        assertEquals(false, jumpDetected(130.0, 2))  // speed 65, accel 32.5, jerk 16.25
        assertEquals(true, jumpDetected(200.0, 2))   // speed 100, accel 50, jerk 25
    }

    @Test
    fun restrictedAreas_everywhereExcept_reportsEachEntryOnce() {
        // Without location permission adding areas returns -1.
        assertEquals(-1, MobileProtect.addRestrictedAreas(listOf(area("a"))))
        grantLocation()
        // The return value is the number of areas now held.
        assertEquals(2, MobileProtect.addRestrictedAreas(listOf(area("a"), area("b", 5000))))
        // With no mode set, the mode is EVERYWHERE_EXCEPT.
        assertEquals(RestrictionMode.EVERYWHERE_EXCEPT, MobileProtect.getRestrictedAreasMode())

        source.fix(10_000.0, 0)                  // outside both
        assertTrue(events<MPEvent.RestrictedAreasEntered>().isEmpty())
        source.fix(1000.0, 1)                    // inside b only
        source.fix(1000.0, 2)                    // still inside b: no repeat
        source.fix(0.0, 3)                       // inside a and b
        // Distance 5000 equals b's radius, and an accuracy of 50 puts the fix on either side of
        // the border.
        source.fix(5000.0, 4, accuracy = 50f)    // straddles b's border, outside a: undetermined
        source.fix(10_000.0, 5)                  // out
        source.fix(1000.0, 6)                    // back into b
        // A Detected event comes only when the set of entered areas changes to a new non-empty
        // set. Repeats and the undetermined fix add nothing, and re-entering b after leaving
        // reports again.
        assertEquals(listOf(setOf("b"), setOf("a", "b"), setOf("b")),
            events<MPEvent.RestrictedAreasEntered.Detected>().map { it.ids })

        // "b" is removed and "unknown" is ignored, leaving 1.
        assertEquals(1, MobileProtect.removeRestrictedAreas(listOf("b", "unknown")))
        assertEquals(0, MobileProtect.removeRestrictedAreas(listOf("a")))
        assertTrue(source.processors.isEmpty())
        // Once the last area is gone and the processor is unregistered, removal returns -1.
        assertEquals(-1, MobileProtect.removeRestrictedAreas(listOf("a")))
    }

    @Test
    fun restrictedAreas_onlyMode_reportsWhenOutsideAllAreas_andBlocksWhenEnabled() {
        // With the protection enabled, an alert is also Blocked. Dry run keeps that from crashing,
        // and running the callback off the main thread avoids idling the looper; this class has no
        // base doing that.
        MobileProtect.init(app, MobileProtectConfiguration().apply { restrictedAreasProtection { isEnabled = true } })
        val blocked = CountDownLatch(1)
        MobileProtect.setProtectionCallback({ blocked.countDown() }, enableDryRunMode = true)
        CrashHelper.invokeCallbackOnMainThread = false
        grantLocation()
        MobileProtect.addRestrictedAreas(listOf(area("a"), area("b", 5000)))
        MobileProtect.setRestrictedAreasMode(RestrictionMode.ONLY)
        assertEquals(RestrictionMode.ONLY, MobileProtect.getRestrictedAreasMode())
        // Switching the mode keeps a single processor on the source.
        assertEquals(1, source.processors.size)

        source.fix(0.0, 0)                       // inside both: allowed
        source.fix(1000.0, 1)                    // inside b only: allowed
        source.fix(5000.0, 2, accuracy = 50f)    // undetermined for b: no alert
        assertTrue(events<MPEvent.RestrictedAreasEntered>().isEmpty())
        source.fix(10_000.0, 3)                  // outside both
        // A second fix outside both areas does not repeat the alert.
        source.fix(10_000.0, 4)
        val detected = events<MPEvent.RestrictedAreasEntered.Detected>()
        assertEquals(listOf(setOf("a", "b")), detected.map { it.ids })
        // The mode name is the last value in the event's context.
        assertEquals(RestrictionMode.ONLY.name, detected[0].eventContext.contextValuesMap.values.last())
        assertEquals(listOf(setOf("a", "b")), events<MPEvent.RestrictedAreasEntered.Blocked>().map { it.ids })
        // The finally block resets the callback and dry run even when the wait fails, so later
        // tests in the process do not inherit them.
        try {
            assertTrue(blocked.await(5, TimeUnit.SECONDS))
        } finally {
            MobileProtect.resetProtectionCallback()
            CrashHelper.dryRun = false
        }
    }

    private companion object {
        /**
         * The centre of every area and the origin of every fix.
         */
        const val LAT = 48.0
        const val LON = 11.0
    }
}
