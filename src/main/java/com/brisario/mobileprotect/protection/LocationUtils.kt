/*
 * Wraps the location checks used by spoofing detection: a permission test, a read of the cached
 * location, and a mock flag that depends on the API level.
 */
package com.brisario.mobileprotect.protection

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build.VERSION
import android.os.Build.VERSION_CODES

import androidx.core.content.ContextCompat

import utrsh.V

object LocationUtils {

    /**
     * True when either of the two checked permissions is granted; one of them is enough.
     */
    fun checkLocationPermission(context: Context) =
        ContextCompat.checkSelfPermission(
            context, V.a(5875)
        ) == PackageManager.PERMISSION_GRANTED
                ||
                ContextCompat.checkSelfPermission(
                    context, V.a(5876)
                ) == PackageManager.PERMISSION_GRANTED

    // Last known location from the location service, or null when the service is unavailable
    fun getCurrentLocation(context: Context): Location? {
        val locationManager = context.applicationContext.getSystemService(V.a(5878)) as? LocationManager
        return locationManager?.let {
            // The lint suppression relies on callers checking permission first, as
            // GpsSpooferProtection does. This returns a cached fix rather than requesting a new
            // one, so it can be null.
            @SuppressLint("MissingPermission")
            it.getLastKnownLocation(V.a(5879))
        }
    }

    fun isMockedLocation(location: Location, context: Context): Boolean {
        // Location.isMock exists from API 31; earlier versions only offer isFromMockProvider.
        return if (VERSION.SDK_INT >= VERSION_CODES.S) {
            location.isMock
        } else {
            location.isFromMockProvider
        }
    }
}
