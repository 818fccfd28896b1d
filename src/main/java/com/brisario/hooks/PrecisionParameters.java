/*
 * Keeps four precision inputs for a location request, starting from low-power coarse defaults, and
 * wantsHighAccuracy says whether any of them asks for more.
 */
package com.brisario.hooks;

import com.google.android.gms.location.CurrentLocationRequest;
import com.google.android.gms.location.Granularity;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.Priority;

import strings.StringDecoder;

/**
 * Hold the parameters used to determine the precision of a location.
 * Convert a Google LocationRequest / CurrentLocationRequest to that format.
 */
class PrecisionParameters {
    String provider;
    boolean waitForAccurateLocation;
    int priority;
    int granularity;

    /**
     * Every factory starts from these defaults and overrides only the fields it names.
     */
    PrecisionParameters() {
        provider = StringDecoder.decode(2499);
        waitForAccurateLocation = false;
        priority = Priority.PRIORITY_LOW_POWER;
        granularity = Granularity.GRANULARITY_COARSE;
    }

    static PrecisionParameters withPriority(int priority) {
        PrecisionParameters result = new PrecisionParameters();
        result.priority = priority;
        return result;
    }

    static PrecisionParameters withProvider(String provider) {
        PrecisionParameters result = new PrecisionParameters();
        result.provider = provider;
        return result;
    }

    static PrecisionParameters withLocationRequest(LocationRequest locationRequest) {
        PrecisionParameters result = new PrecisionParameters();
        result.priority = locationRequest.getPriority();
        result.granularity = locationRequest.getGranularity();
        result.waitForAccurateLocation = locationRequest.isWaitForAccurateLocation();
        return result;
    }

    /**
     * Only priority and granularity are copied; waitForAccurateLocation stays false and provider
     * keeps its default.
     */
    static PrecisionParameters withCurrentLocationRequest(CurrentLocationRequest currentLocationRequest) {
        PrecisionParameters result = new PrecisionParameters();
        result.priority = currentLocationRequest.getPriority();
        result.granularity = currentLocationRequest.getGranularity();
        return result;
    }

    /**
     * Any one condition is enough: e.g. a LocationRequest with balanced priority and coarse
     * granularity but waitForAccurateLocation set gives true from that flag alone. The provider
     * test compares against decode(2500), not the decode(2499) the constructor stores.
     */
    boolean wantsHighAccuracy() {
        return !StringDecoder.decode(2500).equals(provider)
                || waitForAccurateLocation
                || priority == Priority.PRIORITY_HIGH_ACCURACY
                || granularity == Granularity.GRANULARITY_FINE;
    }
}
