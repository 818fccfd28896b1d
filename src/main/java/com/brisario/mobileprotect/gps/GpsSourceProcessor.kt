/*
 * Base type for consumers of the best location. Equality and hashing use only the id, so a set
 * holds at most one processor per ProcessorId.
 */
package com.brisario.mobileprotect.gps

import android.location.Location
import androidx.annotation.Keep

@Keep
abstract class GpsSourceProcessor {
    abstract val id: ProcessorId

    override fun equals(other: Any?): Boolean {
        return other is GpsSourceProcessor && other.id == this.id
    }

    override fun hashCode() = id.hashCode()

    abstract fun process(loc: Location)

    enum class ProcessorId {
        GpsJumpingProcessor,
        RestrictedAreasProcessor
    }
}
