/*
 * Single process-wide entry point that attaches the jumping and restricted-area protections to one
 * lazily created GpsSource. The restricted-area processor lives in a property whose setter
 * unregisters the old value and registers the new one. Assigning that property, including
 * assigning null, is therefore what attaches it to or detaches it from location updates.
 */
package com.brisario.mobileprotect.gps

import android.app.Application
import android.content.Context
import androidx.annotation.Keep
import com.brisario.mobileprotect.protection.GpsJumpingProtection
import com.brisario.mobileprotect.protection.RestrictedAreasProtection

@Keep
internal object LocationChecks {
    private var gpsSource: GpsSource? = null
    private var restrictedAreaProcessor: RestrictedAreasProtection.RestrictedAreasProcessor? = null
        set(newProcessor) {
            // Swap the processor registered on the GPS source
            field?.let { gpsSource?.removeProcessor(it.id) }
            field = newProcessor
            newProcessor?.let { gpsSource?.registerProcessor(it) }
        }

    fun startGpsJumpingDetection(context: Context) {
        initGpsSource(context)
        // A new KinematicsProcessor is built on each call; if a processor with an equal id is
        // already registered, the set keeps the existing one.
        gpsSource?.registerProcessor(GpsJumpingProtection.KinematicsProcessor(context))
    }

    fun stopGpsJumpingDetection() {
        gpsSource?.removeProcessor(GpsSourceProcessor.ProcessorId.GpsJumpingProcessor)
    }

    fun addRestrictedAreas(appContext: Application, restrictedAreas: List<RestrictedArea>): Int {
        initGpsSource(appContext)
        // Start tracking the restricted areas if not already started
        if (restrictedAreaProcessor == null) {
            val processorLocal = RestrictedAreasProtection.RestrictedAreasProcessor(appContext)
            // The setter below registers it again, which does not change the set because an equal
            // processor is already held.
            gpsSource?.registerProcessor(processorLocal)
            restrictedAreaProcessor = processorLocal
        }

        return restrictedAreaProcessor?.addRestrictedAreas(restrictedAreas) ?: -1
    }

    fun removeRestrictedAreas(restrictedAreasIds: List<String>): Int {
        // Gives -1 when no processor exists. Any result of 0 or less, such as -1 or 0, sets the
        // property to null, which unregisters the processor and can stop location updates.
        val removedAreasCount = restrictedAreaProcessor?.removeRestrictedAreas(restrictedAreasIds) ?: -1

        // Remove the restricted area processor when the returned count is not positive
        if (removedAreasCount <= 0) {
            restrictedAreaProcessor = null
        }

        return removedAreasCount
    }

    fun setRestrictedAreasMode(appContext: Application, restrictionMode: RestrictionMode) {
        val old = restrictedAreaProcessor
        val oldMode = old?.workingMode ?: RestrictedAreasProtection.defaultMode
        // With no processor, the comparison is against the default mode, so choosing the default
        // then does nothing.
        if (restrictionMode == oldMode) return

        val prevTrackedAreas = old?.monitoredAreas

        // Ensures a source exists before the assignment below. That assignment unregisters the old
        // processor first, and because both processors share one id and the set may become empty,
        // updates can stop and restart on a new thread before the new processor is added.
        initGpsSource(appContext)

        // Restart the restricted area processor with the new mode
        restrictedAreaProcessor = RestrictedAreasProtection.RestrictedAreasProcessor(appContext, restrictionMode)

        // Add again the restricted areas
        if (prevTrackedAreas != null) {
            // Areas are copied from the old processor's map values; with no earlier processor, the
            // new one starts with no areas.
            restrictedAreaProcessor?.addRestrictedAreas(prevTrackedAreas.values.map { it })
        }
    }

    fun getRestrictedAreasMode(): RestrictionMode {
        return restrictedAreaProcessor?.workingMode ?: RestrictedAreasProtection.defaultMode
    }

    private fun initGpsSource(appContext: Context) {
        // Only the first context is kept, and later calls reuse the existing source.
        gpsSource = gpsSource ?: GpsSource.Native(appContext)
    }
}
