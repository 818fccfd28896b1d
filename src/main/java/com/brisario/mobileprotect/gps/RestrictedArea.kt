/*
 * Models an area that a location can be tested against, with Circle as the variant here. The
 * location's accuracy is treated as an uncertainty radius around the fix. A fix counts as strictly
 * inside or strictly outside only when that whole disc lies on one side of the boundary.
 */
package com.brisario.mobileprotect.gps

import android.location.Location
import androidx.annotation.Keep

@Keep
sealed class RestrictedArea(val id: String) {
    enum class ContainmentStatus {
        STRICTLY_INSIDE,
        STRICTLY_OUTSIDE,
        PARTIALLY_INSIDE,
        PARTIALLY_OUTSIDE
    }

    internal abstract fun getContainmentStatus(location: Location, strictMode: Boolean = false): ContainmentStatus?

    internal abstract fun contains(location: Location): Boolean

    @Keep
    class Circle(id: String, val center: Location, val radiusMeter: Long) : RestrictedArea(id) {
        override fun getContainmentStatus(location: Location, strictMode: Boolean): ContainmentStatus? {
            val distance = location.distanceTo(center)
            val accuracy = location.accuracy

            // Take a radius of 100 m and a distance of 70 m. Accuracy 20 gives 90 ≤ 100, which is
            // STRICTLY_INSIDE. Accuracy 40 meets neither bound, so strictMode yields null, and
            // otherwise the result is PARTIALLY_INSIDE because 70 ≤ 100.
            return when {
                distance + accuracy <= radiusMeter -> ContainmentStatus.STRICTLY_INSIDE
                distance - accuracy >= radiusMeter -> ContainmentStatus.STRICTLY_OUTSIDE
                strictMode -> null
                distance <= radiusMeter -> ContainmentStatus.PARTIALLY_INSIDE
                distance >= radiusMeter -> ContainmentStatus.PARTIALLY_OUTSIDE
                else -> null
            }
        }

        override fun contains(location: Location): Boolean {
            // Uses the same test as STRICTLY_INSIDE, so a fix whose accuracy disc crosses the
            // boundary is not contained.
            return location.distanceTo(center) + location.accuracy <= radiusMeter
        }
    }
}
