/*
 * Starts the anti-fraud module: it marks anti-fraud as enabled on MobileProtect, takes the
 * application context from the host application and stops there if none is set yet. With a context
 * it logs a one-time first-launch event and then starts, in the order written, each check whose
 * key in the config's individual map is enabled. A null config or a missing key leaves that check
 * off. Several checks register broadcast receivers, so calling this again can start them a second
 * time.
 */
package com.brisario.mobileprotect_antifraud

import android.content.Context
import android.util.Log
import com.brisario.mobileprotect.MobileProtect
import com.brisario.mobileprotect.MobileProtectConfig
import com.brisario.mobileprotect.model.SdkEvent
import strings.StringDecoder

object Antifraud {
    init {
        // Kotlin runs init blocks and property initializers in textual order, so keeping this
        // above the property initializers makes the registration happen before the first decode
        // call in this object.
        StringDecoder.register(Antifraud::class.java, 138)
    }

    private val HAS_SENT_APP_FIRST_LAUNCH_EVENT = StringDecoder.decode(29)

    @JvmStatic
    fun initializeAntiFraud(){
        Log.d(StringDecoder.decode(26), StringDecoder.decode(25))
        // The flag is set before the context check, so it stays true even when the method returns
        // early without starting any check.
        MobileProtect.isAntiFraudEnabled = true
        val context = MobileProtect._hostApplication?.applicationContext
        if (context == null) {
            Log.d(StringDecoder.decode(26), StringDecoder.decode(27))
            return
        }

        val config = MobileProtect._config
        // The first-launch event does not depend on any config key; only a missing context
        // prevents it.
        sendFirstLaunchEvent(context)

        config.runIfEnabled(MobileProtectConfig.AF_SDK_CHECKS) {
            // The SDK check runs nothing now: it installs a callback that analyzes each later
            // SdkEvent, replacing any callback set earlier.
            SdkEvent.antiFraudCallback = { event ->
                SuspiciousSDKCheck.analyzeEvent(event, context)
            }
        }

        config.runIfEnabled(MobileProtectConfig.AF_LOCATION_CHECKS) {
            CurrentLocationCheck.runLocationChecks(context)
        }
        config.runIfEnabled(MobileProtectConfig.AF_HARDWARE_SPOOFER_CHECKS) {
            HardwareSpooferCheck.checkForHardwareSpoofer(context)
        }
        config.runIfEnabled(MobileProtectConfig.AF_IP_CHECKS) {
            IPIntegrityCheck.checkIpAddress(context)
        }
        config.runIfEnabled(MobileProtectConfig.AF_WIFI_CHECKS) {
            WifiBehaviourCheck.checkWifiBehaviour(context)
        }
        config.runIfEnabled(MobileProtectConfig.AF_CELLULAR_CHECKS) {
            CellularBehaviourCheck.checkCellularBehaviour(context)
        }
        config.runIfEnabled(MobileProtectConfig.AF_OUTDATED_OS_CHECK) {
            OutdatedOSCheck.checkIfOutdatedOS(context)
        }
        config.runIfEnabled(MobileProtectConfig.AF_PHONE_NUMBER_CHECK) {
            PhoneNumberCheck.checkHasPhoneNumber(context)
        }
        config.runIfEnabled(MobileProtectConfig.AF_SIGNATURE_CHECKS) {
            SignatureCheck.sendApkSignature(context)
        }
    }

    /**
     * Only the key's presence is tested, never its value. The key is written before the event is
     * logged, so if logging throws, the event is not retried on a later launch.
     */
    private fun sendFirstLaunchEvent(appContext: Context) {
        val sharedPref = appContext.getSharedPreferences(StringDecoder.decode(28), Context.MODE_PRIVATE)
        if (!sharedPref.contains(HAS_SENT_APP_FIRST_LAUNCH_EVENT)) {
            val editor = sharedPref.edit()
            editor.putBoolean(HAS_SENT_APP_FIRST_LAUNCH_EVENT, true)
            editor.apply()

            SdkEvent.logNewEvent(AntifraudEvents.FirstLaunch, appContext)
        }
    }

    /**
     * A null config, a missing key or a disabled entry all skip the block, so a check runs only
     * when explicitly enabled.
     */
    private fun MobileProtectConfig?.runIfEnabled(key: String, block: () -> Unit) {
        this?.individualConfigMap?.get(key)?.let { config ->
            if (config.isEnabled) {
                block()
            }
        }
    }
}
