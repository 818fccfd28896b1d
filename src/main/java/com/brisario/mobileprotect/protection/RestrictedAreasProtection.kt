package com.brisario.mobileprotect.protection

import android.app.Application
import android.location.Location

import com.brisario.mobileprotect.MobileProtectConfig
import com.brisario.mobileprotect.gps.GpsSourceProcessor
import com.brisario.mobileprotect.gps.RestrictedArea
import com.brisario.mobileprotect.gps.RestrictionMode
import com.brisario.mobileprotect.model.MPEvent
import com.brisario.mobileprotect.model.SdkEvent

/**
 * Protection implementation for detecting unauthorized presence in restricted geographic areas.
 *
 * This protection supports two working modes:
 * - [EVERYWHERE_EXCEPT][RestrictionMode.EVERYWHERE_EXCEPT]: Excludes specific areas, allows everything else
 * - [ONLY][RestrictionMode.ONLY]: Allows only specific areas, blocks everything else
 *
 * The protection uses [GpsSourceProcessor] to monitor location changes and detect restriction violations.
 */
internal object RestrictedAreasProtection : ProtectionItem() {
    override val protectionItem = MobileProtectConfig.RESTRICTED_AREAS_PROTECTION

    /** Default working mode for new processors */
    val defaultMode = RestrictionMode.EVERYWHERE_EXCEPT

    /**
     * GPS source processor that monitors location changes and detects restricted area violations.
     *
     * @property context Application context for logging events
     * @property workingMode The restriction mode determining violation detection logic
     */
    class RestrictedAreasProcessor(
        private val context: Application,
        val workingMode: RestrictionMode = defaultMode,
    ) : GpsSourceProcessor() {
        override val id = ProcessorId.RestrictedAreasProcessor

        /** Map of restricted area ID to area object */
        val monitoredAreas: MutableMap<String, RestrictedArea> = mutableMapOf()

        /** Tracks which areas have been reported to avoid duplicate notifications */
        private val reportedAreas: MutableMap<String, Boolean> = mutableMapOf()

        /** Tracks the last strict containment status for each restricted area */
        private val lastStrictContainmentStatuses: MutableMap<String, RestrictedArea.ContainmentStatus?> = mutableMapOf()

        /**
         * Processes incoming location data to detect restricted area violations.
         *
         * Evaluates the location against all monitored areas and triggers violation reporting
         * based on the current [workingMode]:
         * - For [RestrictionMode.EVERYWHERE_EXCEPT]: Reports violation if user is strictly inside any restricted area
         * - For [RestrictionMode.ONLY]: Reports violation if user is strictly outside all restricted areas
         *
         * @param loc The location to evaluate
         */
        override fun process(loc: Location) {
            val areasStatuses: Map<String, RestrictedArea.ContainmentStatus?> = monitoredAreas.mapValues {
                    it.value.getContainmentStatus(loc, strictMode = true)
            }

            // Safe to cast only because the filter has removed every null value.
            @Suppress("UNCHECKED_CAST")
            val definedAreasStatuses: Map<String, RestrictedArea.ContainmentStatus> = areasStatuses.filterValues {
                it != null
            } as Map<String, RestrictedArea.ContainmentStatus>

            val expectedContainmentStatus = when (workingMode) {
                RestrictionMode.EVERYWHERE_EXCEPT -> RestrictedArea.ContainmentStatus.STRICTLY_INSIDE
                RestrictionMode.ONLY -> RestrictedArea.ContainmentStatus.STRICTLY_OUTSIDE
            }

            // The expected status per mode marks the areas counted as violating, not the allowed
            // ones.
            val unexpectedContainmentStatusesById: Map<String, RestrictedArea.ContainmentStatus> =
                definedAreasStatuses.filterValues { it == expectedContainmentStatus }
            val unexpectedAreasIds: Set<String> = unexpectedContainmentStatusesById.keys

            val shouldAlert = when (workingMode) {
                RestrictionMode.EVERYWHERE_EXCEPT -> unexpectedAreasIds.isNotEmpty()
                // The count includes areas whose status was null. So in this mode, any
                // undetermined area prevents an alert. With no monitored areas, 0 == 0 holds, but
                // the reported check below is null, so nothing is reported.
                RestrictionMode.ONLY -> unexpectedAreasIds.count() == monitoredAreas.count()
            }
            val wereAllRestrictedAreasViolatingAlreadyReported: Boolean? =
                unexpectedAreasIds.map { reportedAreas[it] == true }.reduceOrNull { a, b -> a && b }
            for ((id, strictContainment) in definedAreasStatuses) {
                // A status change clears the reported flag, so leaving an area and entering it
                // again reports it once more. Null statuses never reach this loop, so an area
                // keeps its last defined status.
                if (lastStrictContainmentStatuses[id] != strictContainment) {
                    reportedAreas[id] = false
                    lastStrictContainmentStatuses[id] = strictContainment
                }
            }

            if (shouldAlert && wereAllRestrictedAreasViolatingAlreadyReported == false) {
                reportViolatingAreas(unexpectedAreasIds)
                // Every violating area is flagged, including ones reported earlier, so the next
                // identical fix stays silent.
                unexpectedAreasIds.forEach { reportedAreas[it] = true }
            }
        }

        /**
         * Adds restricted areas to be monitored by this processor.
         *
         * @param restrictedAreas List of areas to start monitoring
         * @return Total number of monitored areas after addition
         */
        fun addRestrictedAreas(restrictedAreas: List<RestrictedArea>): Int {
            // Adding an existing id replaces the area and resets its status and flag, so it can be
            // reported again.
            monitoredAreas += restrictedAreas.associate { it.id to it }
            lastStrictContainmentStatuses += restrictedAreas.associate { it.id to null }
            reportedAreas += restrictedAreas.associate { it.id to false }
            return monitoredAreas.size
        }

        /**
         * Removes restricted areas from monitoring.
         *
         * @param restrictedAreasIds List of area IDs to stop monitoring
         * @return Total number of remaining monitored areas
         */
        fun removeRestrictedAreas(restrictedAreasIds: List<String>): Int {
            // Ids that are not monitored are ignored.
            for (it in restrictedAreasIds) {
                monitoredAreas.remove(it)
                lastStrictContainmentStatuses.remove(it)
                reportedAreas.remove(it)
            }
            return monitoredAreas.size
        }

        /**
         * Reports detected restricted area violations.
         *
         * Logs a detection event and optionally blocks execution if [shouldBlock] is enabled.
         *
         * @param restrictedAreasIds IDs of areas where violations were detected
         */
        private fun reportViolatingAreas(restrictedAreasIds: Set<String>) {
            SdkEvent.logNewEvent(
                MPEvent.RestrictedAreasEntered.Detected(
                    restrictedAreasIds, workingMode
                ), context
            )
            // The crash helper is reached only when blocking is enabled.
            if (shouldBlock) {
                SdkEvent.logNewEvent(MPEvent.RestrictedAreasEntered.Blocked(
                    restrictedAreasIds, workingMode
                ), context)
                CrashHelper.crashIfNeeded(
                    protectionItem, shouldBlock
                )
            }
        }
    }
}
