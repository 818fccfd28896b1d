package com.brisario.mobileprotect_antifraud

import strings.StringDecoder

/**
 * This class represents the list of defined events that can be sent by the antifraud module
 * */
sealed class AntifraudEvents {
    /**
     * This event is sent only once, the first time the SDK is initialized
     * */
    object FirstLaunch: com.brisario.mobileprotect.model.MPEvent(StringDecoder.decode(1605)){
    }

    /**
     * This event is sent when suspicious SDK activity is detected
     * */
    object SuspiciousSdkActivity: com.brisario.mobileprotect.model.MPEvent(StringDecoder.decode(2645)){
    }

    /**
     * This event is sent when a device location is obtained via the SDK
     * */
    class DeviceLocation(contextMap: Map<String,String>): com.brisario.mobileprotect.model.MPEvent(StringDecoder.decode(5568), contextMap){
    }

    /**
     * This event is sent when the APK signature is extracted
     * */
    class AppSignature(contextMap: Map<String,String>): com.brisario.mobileprotect.model.MPEvent(StringDecoder.decode(1300), contextMap){
    }

    /**
     * This event is sent when a device fails the cellular behaviour check
     * */
    object CellularBehaviourCheckFailed: com.brisario.mobileprotect.model.MPEvent(StringDecoder.decode(2434)){
    }

    /**
     * This event is sent when a device fails the IP integrity check
     * */
    object IpIntegrityCheckFailed: com.brisario.mobileprotect.model.MPEvent(StringDecoder.decode(2202)){
    }

    /**
     * This event is sent when a device fails the wifi behaviour check
     * */
    object WifiBehaviourCheckFailed: com.brisario.mobileprotect.model.MPEvent(StringDecoder.decode(7899)){
    }

    /**
     * This event is sent when the device has no phone number
     * */
    object DeviceWithoutPhoneNumber: com.brisario.mobileprotect.model.MPEvent(StringDecoder.decode(7030)){
    }

    /**
     * This event is sent when the app runs on an outdated OS
     * */
    class AppRunningOnOutdatedOs(contextMap: Map<String,String>): com.brisario.mobileprotect.model.MPEvent(StringDecoder.decode(7424), contextMap){
    }

    /**
     * This event is sent when a device fails the hardware spoofer check
     * */
    object HardwareSpooferDetected: com.brisario.mobileprotect.model.MPEvent(StringDecoder.decode(926)){
    }
}
