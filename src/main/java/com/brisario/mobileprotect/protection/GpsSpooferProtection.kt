/*
 * Detects a mocked device location in a coroutine and reports it through SDK events, along with
 * any installed packages that match a fixed list of known location-faking apps. The launched job
 * checks permission, reads the last known location and continues only when LocationUtils flags it
 * as mocked. The package list is gathered only after a mock is confirmed, so it never decides
 * whether detection fires. When the item's config enables blocking, a Blocked event follows
 * Detected and CrashHelper is invoked.
 */
package com.brisario.mobileprotect.protection

import android.content.Context

import com.brisario.mobileprotect.MobileProtectConfig
import com.brisario.mobileprotect.model.MPEvent
import com.brisario.mobileprotect.model.SdkEvent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

object GpsSpooferProtection : ProtectionItem() {

    override val protectionItem: String = MobileProtectConfig.GPS_SPOOFING_PROTECTION

    /**
     * Returns the launched job so the caller can await or cancel it. If no location permission is
     * granted or no last known location exists, the job ends without logging any event.
     */
    fun protectFromGpsSpoofingAsync(scope: CoroutineScope, context: Context): Job {
        return scope.launch {
            if (LocationUtils.checkLocationPermission(context)) {
                LocationUtils.getCurrentLocation(context)?.let { currentLocation ->
                    val isLocationSpoofed = LocationUtils.isMockedLocation(currentLocation, context)
                    if (isLocationSpoofed) {
                        val installedPackagesNames = context.packageManager
                            .getInstalledPackages(0)
                            .map { packageInfo -> packageInfo.packageName }
                        // Matching is by exact package name. If one listed package is installed,
                        // Detected carries a one-element list; if a mock is found with none
                        // installed, it still logs with an empty list.
                        val knownSpoofAppsFound = installedPackagesNames.filter(SpoofingApps.allPackages::contains)
                        SdkEvent.logNewEvent(MPEvent.GpsSpoofer.Detected(knownSpoofAppsFound), context)
                        // shouldBlock re-reads the config on each access, so a config change made
                        // while the coroutine runs takes effect here.
                        if (shouldBlock) {
                            SdkEvent.logNewEvent(MPEvent.GpsSpoofer.Blocked(knownSpoofAppsFound), context)
                            CrashHelper.crashIfNeeded(GpsSpooferProtection.protectionItem, shouldBlock)
                        }
                    }
                }
            }
        }
    }

    enum class SpoofingApps(val packageName: String) {
        FAKE_GPS_LOCATION("com.lexa.fakegps"),
        FAKE_GPS("com.blogspot.newapphorizons.fakegps"),
        FAKE_GPS_LOCATION_SPOOFER("com.hopefactory2021.fakegpslocation"),
        FAKE_GPS_LOCATION_LOCAEDIT("com.mobile.fakelocation"),
        LOCATION_CHANGER_FAKE_GPS_MOCK("fake.gps.location.emulator"),
        FAKE_GPS_MOCK_LOCATION("top.tinysoft.fakegps"),
        FAKE_GPS_LOCATION_PROFESSIONAL("com.just4funtools.fakegpslocationprofessional"),
        FLASH_GO_FAKE_GPS_LOCATION("fakegps.fakelocation.mocklocation.gpsfaker"),
        FAKE_GPS_JOYSTICK_AND_ROUTES_GO("com.incorporateapps.fakegps_route"),
        FAKE_GPS_LOCATION_SPOOFER_JIB("com.incorporateapps.fakegps.fre"),
        GPS_EMULATOR("com.rosteam.gpsemulator"),
        FAKE_GPS_JOYSTICK_AND_ROUTE_EVEZZON("com.evezzon.fakegps"),
        LOCATION_CHANGER_FAKE_GPS("com.locationchanger"),
        ANY_GO_GPS_EMUALTOR("com.luckydog.anygoapp"),
        LOCKITO_GPS_ITINERARY_FAKER("fr.sampledev.lockito"),
        DS_FAKE_GPS_LOCATION("com.discipleskies.mock_location_spoofer"),
        FAKE_GPS_LOCATION_CHANGER("com.fakegpslocation.spoofer"),
        FAKE_GPS_JOYSTICK_AND_ROUTE("com.fakegps.fakelocation"),
        FAKE_GPS_JOYSTICK_POGOSKILL("com.pogoskill.fakegps"),
        IANYGO_JOYSTICK_FINGER_TRAVEL("com.tenorshare.ianygo.fakegps");

        companion object {

            /**
             * Built once, in declaration order, when the companion is first used.
             */
            val allPackages = SpoofingApps.entries.map { it.packageName }
        }
    }
}
