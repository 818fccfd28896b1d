/*
 * Merges Android LocationManager updates into a single best-location feed for registered
 * processors. Native keeps the latest fix from each of three providers. On every update,
 * getBestLocation weighs accuracy and freshness and then drops two known placeholder points. A
 * processor receives an update only when that update is the chosen fix. Registering the first
 * processor starts updates on a new HandlerThread, and removing the last one stops them, so the
 * processor set decides how long the listener runs.
 */
package com.brisario.mobileprotect.gps

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.HandlerThread
import android.os.SystemClock
import androidx.annotation.Keep
import java.util.UUID
import kotlin.math.abs
import utrsh.V

@Keep
internal interface GpsSource {
    fun registerProcessor(processor: GpsSourceProcessor)
    fun removeProcessor(processorId: GpsSourceProcessor.ProcessorId)

    @Suppress("MissingPermission")
    class Native(context: Context) : GpsSource {
        private val locationManager = context.getSystemService(V.a(7762)) as LocationManager
        internal var handlerThread: HandlerThread? = null
        internal var processors: MutableSet<GpsSourceProcessor> = mutableSetOf()

        internal var lastFusedLocation: Location? = null
        internal var lastGpsLocation: Location? = null
        internal var lastNetworkLocation: Location? = null

        // Each provider's newest fix overwrites its own slot, and a provider matching none of the
        // three branches is not stored.
        internal val listener = LocationListener { loc ->
            when (loc.provider) {
                V.a(6000) -> {
                    lastFusedLocation = loc
                }
                V.a(6001) -> {
                    lastGpsLocation = loc
                }
                V.a(5999) -> {
                    lastNetworkLocation = loc
                }
            }

            // Notify the processors only when this is the best location. The set is copied under
            // the lock that registerProcessor and removeProcessor hold, since they run on other
            // threads.
            if (getBestLocation() == loc) {
                synchronized(this) { processors.toList() }.forEach { it.process(loc) }
            }
        }

        @Synchronized
        override fun registerProcessor(processor: GpsSourceProcessor) {
            // This is checked before the add, so start() runs only when the set goes from empty to
            // non-empty. Processors compare by id, so adding one whose id is already present
            // leaves the set and the updates unchanged.
            val firstProcessor = processors.isEmpty()
            processors.add(processor)

            if (firstProcessor) {
                // Location updates start only when at least one processor is active
                start()
            }
        }

        @Synchronized
        override fun removeProcessor(processorId: GpsSourceProcessor.ProcessorId) {
            // Matches by id, as GpsSourceProcessor equality does; if the set was already empty,
            // stop() still runs against an idle listener.
            processors.removeAll { it.id == processorId }

            if (processors.isEmpty()) {
                // Location updates stop when no processors remain
                stop()
            }
        }

        // Requests updates every intervalMs with no distance threshold by default from each
        // enabled provider, the first one only on Android 12 (S) and later. Callbacks are
        // delivered on a HandlerThread named by a random UUID, off the caller's thread. If no
        // provider is enabled, the thread still starts but gets nothing.
        fun start(intervalMs: Long = 2000, minDistMeters: Float = 0F) {
            val availableProviders = arrayListOf<String>()

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val provider = V.a(7767)
                if (locationManager.isProviderEnabled(provider)) {
                    availableProviders.add(provider)
                }
            }

            V.a(7768).let { provider ->
                if (locationManager.isProviderEnabled(provider)) {
                    availableProviders.add(provider)
                }
            }
            V.a(7769).let { provider ->
                if (locationManager.isProviderEnabled(provider)) {
                    availableProviders.add(provider)
                }
            }

            val hThread = (HandlerThread(UUID.randomUUID().toString()).apply { start() })
            handlerThread = hThread
            availableProviders.forEach {
                locationManager.requestLocationUpdates(it, intervalMs, minDistMeters, listener, hThread.looper)
            }
        }

        fun stop() {
            locationManager.removeUpdates(listener)
            handlerThread?.quitSafely()
            // Cleared so that a later start() builds a fresh thread.
            handlerThread = null
        }

        // Evaluates the Fused, GPS and Network locations, filtering out dummy or insufficient data
        internal fun getBestLocation(): Location? {
            // A lower accuracy value is a tighter fix. With fused accuracy 5 m and GPS 8 m, a
            // fused fix at most 10 s old wins; with fused accuracy 12 m it is skipped, and GPS is
            // then tested against the network fix the same way.
            val fused = lastFusedLocation?.takeIf {
                (lastGpsLocation?.accuracy ?: Float.MAX_VALUE) >= it.accuracy
                    && isFresh(it)
            }
            val gps = lastGpsLocation?.takeIf {
                (lastNetworkLocation?.accuracy ?: Float.MAX_VALUE) >= it.accuracy
                    && isFresh(it)
            }
            // If neither passes, the fallback order is network, then the stale or less accurate
            // fused fix, then GPS, and the filter may still turn the result into null.
            return filterOutFakeLocations(
                fused ?: gps ?: lastNetworkLocation ?: lastFusedLocation ?: lastGpsLocation
            )
        }

        internal fun filterOutFakeLocations(loc: Location?): Location? {
            if (loc == null) return null

            // Filter out the null island location (0, 0)
            if (loc.latitude == 0.0 && loc.longitude == 0.0) {
                return null
            }

            // Filter out the Mountain View location
            if (abs(loc.latitude - 37.4219983) < 0.001 && abs(loc.longitude - -122.083922) < 0.001) {
                return null
            }

            return loc
        }

        /**
         * Returns true when the location is not older than [maxAgeMs].
         */
        private fun isFresh(location: Location, maxAgeMs: Long = 10_000): Boolean {
            // Both sides use elapsed-realtime nanoseconds, so wall-clock changes do not affect
            // age. A gap of 12,000,000,000 ns gives 12000 ms, which is stale against the 10000 ms
            // default.
            val ageMs = (SystemClock.elapsedRealtimeNanos() - location.elapsedRealtimeNanos) / 1_000_000
            return ageMs <= maxAgeMs
        }
    }
}
