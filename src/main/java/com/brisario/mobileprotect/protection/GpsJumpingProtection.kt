/*
 * Detects GPS jumps: a processor fed successive Location fixes derives speed, acceleration and
 * jerk by finite differences against the previous fix, and flags any value whose magnitude exceeds
 * a configured limit. A jump is reported when the previous sample had positive speed, acceleration
 * and jerk anomalies and the current one has negative acceleration and jerk anomalies, a spike out
 * and straight back. It then logs a detection event and, if blocking is on, a block event followed
 * by a call to CrashHelper. State lives in the processor's last-sample fields, which each call to
 * process updates at its end.
 */
package com.brisario.mobileprotect.protection

import android.content.Context
import android.content.pm.ApplicationInfo
import android.location.Location
import android.util.Log
import com.brisario.mobileprotect.MobileProtectConfig
import com.brisario.mobileprotect.gps.GpsSourceProcessor
import com.brisario.mobileprotect.model.MPEvent
import com.brisario.mobileprotect.model.SdkEvent
import kotlin.math.abs
import strings.StringDecoder

/**
 * The processor reads shouldBlock and protectionItem from this object.
 */
object GpsJumpingProtection : ProtectionItem() {

    override val protectionItem = MobileProtectConfig.GPS_JUMPING_DETECTION

    /**
     * Uses the monotonic elapsed-realtime clock, so wall-clock changes don't alter time
     * differences; 1_500_000_000 ns gives 1500 ms.
     */
    private fun getMsTimestamp(location: Location) =
        location.elapsedRealtimeNanos / 1_000_000

    /**
     * Each instance keeps its own previous fix, so a fix is differenced only against the last one
     * passed to the same instance.
     */
    class KinematicsProcessor(
        private val context: Context,
        private val config: GpsJumpingConfig = GpsJumpingConfig()
    ) : GpsSourceProcessor() {

        override val id = ProcessorId.GpsJumpingProcessor

        private var lastLocation: Location? = null
        private var lastSpeed = 0.0 // m.s-1
        private var lastAccel = 0.0 // m.s-2
        private var lastJerk = 0.0 // m.s-3
        /**
         * Anomalies of the last sample that had elapsed time, checked against the next sample's to
         * spot a jump.
         */
        private var lastAnomalies = listOf<Anomaly>()
        private sealed class Anomaly(val value: Double) {

            class Speed(value: Double) : Anomaly(value)
            class Accel(value: Double) : Anomaly(value)
            class Jerk(value: Double) : Anomaly(value)

            // Built from the subclass's simple name by a regex replacement, then lowercased, with
            // a fixed fallback when no name is available.
            override fun toString(): String =
                this::class.simpleName?.replace(StringDecoder.decode(104).toRegex(), StringDecoder.decode(105))?.lowercase()
                    ?: StringDecoder.decode(107)

            companion object {
                /**
                 * process adds at most one Accel and one Jerk, so two matches means both were
                 * negative and over their limits.
                 */
                fun containsNegativeAccelAndJerk(anomalies: List<Anomaly>): Boolean {
                    val accelAndJerkWithNegValue = anomalies
                        .filter {
                            it.value < 0.0 &&
                                    (it is Accel || it is Jerk)
                        }

                    return accelAndJerkWithNegValue.size >= 2
                }

                /**
                 * Needs all three kinds present and positive. A Speed value is negative only when
                 * dt is negative.
                 */
                fun containsPositiveSpeedAccelAndJerk(anomalies: List<Anomaly>): Boolean {
                    val speedAccelAndJerkWithPosValue = anomalies
                        .filter {
                            it.value > 0.0 &&
                                    (it is Speed || it is Accel || it is Jerk)
                        }

                    return speedAccelAndJerkWithPosValue.size >= 3
                }
            }
        }

        override fun process(location: Location) {
            val last = lastLocation
            var speed = 0.0
            var accel = 0.0
            var jerk = 0.0
            if (last != null) {
                // Seconds between fixes. The value is negative if timestamps go backwards, which
                // makes speed negative and is why the checks use abs.
                val dt = (getMsTimestamp(location) - getMsTimestamp(last)).toDouble() / 1_000.0
                // samples without elapsed time leave the kinematics at zero
                if (dt != 0.0) {
                    // distanceTo gives metres and is never negative, so the sign of speed comes
                    // from dt.
                    val d = last.distanceTo(location)
                    speed = d / dt
                    accel = (speed - lastSpeed) / dt
                    jerk = (accel - lastAccel) / dt

                    val anomalies = mutableListOf<Anomaly>()
                    // check for anomalies
                    if (abs(speed) > config.speedLim) anomalies.add(Anomaly.Speed(speed))
                    if (abs(accel) > config.accelLim) anomalies.add(Anomaly.Accel(accel))
                    if (abs(jerk) > config.jerkLim) anomalies.add(Anomaly.Jerk(jerk))

                    // With defaults 60, 9 and 20, take lastSpeed 10 and lastAccel 0. A fix 1 s
                    // later and 80 m away gives speed 80, accel 70, jerk 70, all three positive
                    // anomalies. A fix 1 s after that, 5 m away, gives speed 5, accel -75, jerk
                    // -145, two negative anomalies, so this holds. Infix and evaluates both sides.
                    if (Anomaly.containsNegativeAccelAndJerk(anomalies) and Anomaly.containsPositiveSpeedAccelAndJerk(lastAnomalies)) {
                        // jump carries the previous sample's kinematics and provider and postJump
                        // this one's. A null provider is replaced by a fixed label.
                        SdkEvent.logNewEvent(
                            MPEvent.GpsJumping.Detected(
                                jump = MPEvent.GpsJumping.JumpData(
                                    speedMs = lastSpeed,
                                    accel = lastAccel,
                                    jerk = lastJerk,
                                    provider = lastLocation?.provider ?: StringDecoder.decode(407)
                                ),
                                postJump = MPEvent.GpsJumping.JumpData(
                                    speedMs = speed,
                                    accel = accel,
                                    jerk = jerk,
                                    provider = location.provider ?: StringDecoder.decode(407)
                                )
                            ), context
                        )
                        // when blocking is enabled, report the block and crash if needed
                        if (shouldBlock) {

                            SdkEvent.logNewEvent(
                                MPEvent.GpsJumping.Blocked(
                                    jump = MPEvent.GpsJumping.JumpData(
                                        speedMs = lastSpeed,
                                        accel = lastAccel,
                                        jerk = lastJerk,
                                        provider = lastLocation?.provider ?: StringDecoder.decode(407)
                                    ),
                                    postJump = MPEvent.GpsJumping.JumpData(
                                        speedMs = speed,
                                        accel = accel,
                                        jerk = jerk,
                                        provider = location.provider ?: StringDecoder.decode(407)
                                    )
                                ), context
                            )

                            // Called only after the Blocked event is logged, so that event is
                            // recorded first.
                            CrashHelper.crashIfNeeded(protectionItem, shouldBlock)
                        }
                    }
                    // Infix and binds tighter than !=, so this tests the flag bit. The detailed
                    // log is written only for debuggable builds.
                    val debuggable =
                        context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
                    if (debuggable) {
                        val accuracy = location.accuracy
                        val lastLong = last.longitude
                        val lastLat = last.latitude
                        val currentLong = location.longitude
                        val currentLat = location.latitude

                        // All four values share the same format pattern.
                        val distanceStr = String.format(StringDecoder.decode(408), d)
                        val speedStr = String.format(StringDecoder.decode(408), speed)
                        val accelStr = String.format(StringDecoder.decode(408), accel)
                        val jerkStr = String.format(StringDecoder.decode(408), jerk)
                        Log.d(
                            StringDecoder.decode(421),
                            StringDecoder.decode(
                                410
                            ) +
                                    "$dt" +
                                    StringDecoder.decode(411) +
                                    "${location.provider}" +
                                    StringDecoder.decode(412) +
                                    "$accuracy" +
                                    StringDecoder.decode(413) +
                                    "$lastLong" + StringDecoder.decode(
                                414
                            ) +
                                    "$lastLat" +
                                    StringDecoder.decode(
                                415
                            ) +
                                    "$currentLong" + StringDecoder.decode(
                                414
                            ) +
                                    "$currentLat" +
                                    StringDecoder.decode(
                                416
                            ) +
                                    "$distanceStr" +
                                    StringDecoder.decode(
                                417
                            ) +
                                    "$speedStr" +
                                    StringDecoder.decode(
                                418
                            ) +
                                    "$accelStr" +
                                    StringDecoder.decode(
                                419
                            ) +
                                    "$jerkStr" +
                                    StringDecoder.decode(
                                420
                            )
                        )
                    }
                    // Only samples with elapsed time replace this, so a zero-dt sample between
                    // spike and return keeps the spike's anomalies.
                    lastAnomalies = anomalies
                }
            }
            // Runs on every call, including the first fix and zero-dt fixes; these store zero
            // speed, acceleration and jerk as the baseline for the next difference.
            lastLocation = location
            lastSpeed = speed
            lastAccel = accel
            lastJerk = jerk
        }
    }

    /**
     * Limits are compared with strict > against absolute values, so a value equal to a limit is
     * not an anomaly.
     */
    data class GpsJumpingConfig(
        val speedLim: Double = 60.0, // m.s-1 (216 km/h)
        val accelLim: Double = 9.0, // m.s-2
        val jerkLim: Double = 20.0 // m.s-3
    ) {
        /**
         * Labels come from decoded strings, with the three limits in field order.
         */
        override fun toString(): String {
            return StringDecoder.decode(2505) +
                    "$speedLim" +
                    StringDecoder.decode(2506) +
                    "$accelLim" +
                    StringDecoder.decode(2507) +
                    "$jerkLim" +
                    StringDecoder.decode(2508)
        }
    }
}
