/*
 * Performs a single location check. If location permission is granted and a current location is
 * returned that is not flagged as mocked, it logs the latitude and longitude as strings. A null or
 * mocked location logs nothing.
 */
package com.brisario.mobileprotect_antifraud

import android.content.Context
import com.brisario.mobileprotect.model.SdkEvent
import com.brisario.mobileprotect.protection.LocationUtils
import strings.StringDecoder

object CurrentLocationCheck {
    fun runLocationChecks(context: Context) {
        try {
            if(!LocationUtils.checkLocationPermission(context)){
                return
            }
            val location = LocationUtils.getCurrentLocation(context)
            location?.let { loc ->
                if(!LocationUtils.isMockedLocation(loc, context)){
                    val contextMap = mapOf(
                        Pair(StringDecoder.decode(7170), loc.latitude.toString()),
                        Pair(StringDecoder.decode(7171), loc.longitude.toString())
                    )
                    SdkEvent.logNewEvent(event = AntifraudEvents.DeviceLocation(contextMap), context)
                }

            }
        }
        catch (e: Exception){

        }
    }
}
