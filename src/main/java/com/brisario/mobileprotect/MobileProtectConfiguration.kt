/*
 * MobileProtectConfiguration is the input side of the settings: an authentication token and a map
 * holding only the features set explicitly. It is filled either by parse from JSON or through the
 * builder DSL, where mobileProtectConfiguration runs a block that calls the per-feature functions.
 * MobileProtectConfig.initFromConfiguration later copies this map over its defaults and takes the
 * token as its API key. Every per-feature function goes through configForKey, which creates a
 * config, applies the default flag, runs the caller's block and stores the result. parse checks
 * each key against MobileProtectConfig.buildDefaultConfigMap and throws on the first unknown one.
 */
package com.brisario.mobileprotect

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import utrsh.V

/**
 * The block runs with the new configuration as its receiver. So mobileProtectConfiguration {
 * rootDetection { isEnabled = true } } returns a configuration holding one entry, for the
 * root-detection key.
 */
internal fun mobileProtectConfiguration(
    init: MobileProtectConfiguration.() -> Unit
): MobileProtectConfiguration {
    val mobileProtectConfiguration = MobileProtectConfiguration()
    mobileProtectConfiguration.init()
    return mobileProtectConfiguration
}

/**
 * Configuration class for configuring MobileProetct features.
 *
 * It is deserialized form a Json configuration,
 * but can also be edited programmatically.
 */
class MobileProtectConfiguration {

    /**
     * Starts as the value V.a(5692) returns. parse replaces it only when the token key is present
     * in the JSON.
     */
    var authenticationToken: String = V.a(5692)

    /**
     * Holds only the features set explicitly. Once merged by MobileProtectConfig, absent keys keep
     * that class's defaults.
     */
    val individualConfigMap: HashMap<String, IndividualConfig> = hashMapOf()

    /**
     * The default flag is set before init, so the block can override it. Calling the same feature
     * function twice replaces the earlier entry. The returned object is the one stored in the map,
     * so later edits to it change the map too.
     */
    private fun configForKey(configKey: String,
                             init: IndividualConfig.() -> Unit,
                             isEnabledByDefault: Boolean = false): IndividualConfig {

        val config = IndividualConfig(configKey)
        config.isEnabled = isEnabledByDefault
        config.init()
        individualConfigMap[config.configName] = config

        return config
    }

    companion object {
        /**
         * Parse the configuration from a JSON String.
         */
        @JvmStatic
        @Throws(JSONException::class)
        fun parse(jsonStr: String): MobileProtectConfiguration {
            // Throws JSONException if the text is not a JSON object.
            val json = JSONObject(jsonStr)
            val configuration = MobileProtectConfiguration()
            // Only the key set of this map is used, for validation.
            val validConfigurationKeys = MobileProtectConfig.buildDefaultConfigMap()

            // Parse the authentification token
            val tokenKey = V.a(5473)
            if (json.has(tokenKey)) {
                val authenticationToken = json.getString(tokenKey)
                configuration.authenticationToken = authenticationToken
            }

            // Parse the individual configurations
            val individualConfigurationsKey = V.a(5475)
            // getJSONObject throws JSONException if this value is not an object.
            if (json.has(individualConfigurationsKey)) {
                val individualConfigurationsJson = json.getJSONObject(individualConfigurationsKey)
                val keys = individualConfigurationsJson.keys()

                while (keys.hasNext()) {
                    val key: String = keys.next()
                    // Read before the key check, so an unknown key whose value is not an object
                    // fails here with getJSONObject's error instead of the unknown-key message.
                    val individualConfigurationJson = individualConfigurationsJson.getJSONObject(key)

                    // Check the key is valid
                    if (!validConfigurationKeys.containsKey(key)) {
                        val errorMessage = "${V.a(5478)}$key${V.a(5479)}"
                        throw JSONException(errorMessage)
                    }

                    // Read the enable flag
                    val enableFlagKey = V.a(5476)
                    // A missing flag means false, whatever the feature's DSL default is. For
                    // example, a coverage-metrics entry without the flag is disabled here, while
                    // coverageMetrics { } in the DSL leaves it enabled.
                    val hasEnableFlag = individualConfigurationJson.has(enableFlagKey) &&
                            individualConfigurationJson.getBoolean(enableFlagKey)

                    // Read the exemptions
                    val exemptionsKey = V.a(5477)
                    val exemptions: MutableList<String> = mutableListOf()

                    // The list is never null; it is empty when the key is absent. Each element is
                    // read with getString.
                    if (individualConfigurationJson.has(exemptionsKey)) {
                        val exemptionsJson: JSONArray = individualConfigurationJson.getJSONArray(exemptionsKey)
                        for (idx in 0 until exemptionsJson.length()) {
                            exemptions.add(exemptionsJson.getString(idx))
                        }
                    }

                    // Create the individual config
                    val individualConfig = IndividualConfig(
                        configName = key,
                        isEnabled =  hasEnableFlag,
                        exceptionList =  exemptions
                    )

                    // Keys in a JSON object are unique, so each key is stored once.
                    configuration.individualConfigMap[key] = individualConfig
                }
            }

            return configuration
        }
    }

    /**
     * Each feature function below only binds its key to configForKey. The default flag is false
     * unless a function passes true.
     */
    fun clipboard(init: IndividualConfig.() -> Unit): IndividualConfig {
        return configForKey(MobileProtectConfig.CLIPBOARD, init)
    }

    fun camera(init: IndividualConfig.() -> Unit): IndividualConfig {
        return configForKey(MobileProtectConfig.CAMERA, init)
    }

    fun dataAtRestCheck(init: IndividualConfig.() -> Unit): IndividualConfig {
        return configForKey(MobileProtectConfig.DATA_AT_REST_CHECK, init)
    }

    fun debuggerProtection(init: IndividualConfig.() -> Unit): IndividualConfig {
        return configForKey(MobileProtectConfig.DEBUGGER_PROTECTION, init)
    }

    fun deviceIdentifiers(init: IndividualConfig.() -> Unit): IndividualConfig {
        return configForKey(MobileProtectConfig.DEVICE_IDENTIFIERS, init)
    }

    fun deviceLocation(init: IndividualConfig.() -> Unit): IndividualConfig {
        return configForKey(MobileProtectConfig.DEVICE_LOCATION, init)
    }

    fun exifLocation(init: IndividualConfig.() -> Unit): IndividualConfig {
        return configForKey(MobileProtectConfig.EXIF_LOCATION, init)
    }

    fun rootDetection(init: IndividualConfig.() -> Unit): IndividualConfig {
        return configForKey(MobileProtectConfig.ROOT_DETECTION, init)
    }

    fun tapJackingProtection(init: IndividualConfig.() -> Unit): IndividualConfig {
        return configForKey(MobileProtectConfig.TAPJACKING_PROTECTION, init)
    }

    fun screenCastingProtection(init: IndividualConfig.() -> Unit): IndividualConfig {
        return configForKey(MobileProtectConfig.SCREENCAST_PROTECTION, init)
    }

    fun verifyApps(init: IndividualConfig.() -> Unit): IndividualConfig {
        return configForKey(MobileProtectConfig.VERIFY_APPS, init)
    }

    fun photoAccess(init: IndividualConfig.() -> Unit): IndividualConfig {
        return configForKey(MobileProtectConfig.PHOTO_ACCESS, init)
    }

    fun videoAccess(init: IndividualConfig.() -> Unit): IndividualConfig {
        return configForKey(MobileProtectConfig.VIDEO_ACCESS, init)
    }

    fun downloadAccess(init: IndividualConfig.() -> Unit): IndividualConfig {
        return configForKey(MobileProtectConfig.DOWNLOAD_ACCESS, init)
    }

    fun calendarAccess(init: IndividualConfig.() -> Unit): IndividualConfig {
        return configForKey(MobileProtectConfig.CALENDAR_ACCESS, init)
    }

    fun healthAccess(init: IndividualConfig.() -> Unit): IndividualConfig {
        return configForKey(MobileProtectConfig.HEALTH_ACCESS, init)
    }

    fun microphoneAccess(init: IndividualConfig.() -> Unit): IndividualConfig {
        return configForKey(MobileProtectConfig.MICROPHONE_ACCESS, init)
    }

    fun audioAccess(init: IndividualConfig.() -> Unit): IndividualConfig {
        return configForKey(MobileProtectConfig.AUDIO_ACCESS, init)
    }

    fun callLogAccess(init: IndividualConfig.() -> Unit): IndividualConfig {
        return configForKey(MobileProtectConfig.CALL_LOG_ACCESS, init)
    }

    fun contacts(init: IndividualConfig.() -> Unit): IndividualConfig {
        return configForKey(MobileProtectConfig.CONTACTS, init)
    }

    fun webviews(init: IndividualConfig.() -> Unit): IndividualConfig {
        return configForKey(MobileProtectConfig.WEBVIEWS, init)
    }

    fun TLSProviderSecurity(init: IndividualConfig.() -> Unit): IndividualConfig {
        return configForKey(MobileProtectConfig.TLS_PROVIDER_SECURITY, init)
    }

    fun tamperDetection(init: IndividualConfig.() -> Unit): IndividualConfig {
        return configForKey(MobileProtectConfig.TAMPER_DETECTION, init)
    }

    fun cheatingDetection(init: IndividualConfig.() -> Unit): IndividualConfig {
        return configForKey(MobileProtectConfig.CHEATING_DETECTION, init)
    }

    /**
     * This function and the next pass true, matching the enabled defaults in
     * buildDefaultConfigMap.
     */
    fun coverageMetrics(init: IndividualConfig.() -> Unit): IndividualConfig {
        return configForKey(MobileProtectConfig.COVERAGE_METRICS, init, true)
    }

    fun activityCoverageMetrics(init: IndividualConfig.() -> Unit): IndividualConfig {
        return configForKey(MobileProtectConfig.ACTIVITY_COVERAGE_METRICS, init, true)
    }

    fun emulatorProtection(init: IndividualConfig.() -> Unit): IndividualConfig {
        return configForKey(MobileProtectConfig.EMULATOR_PROTECTION, init)
    }

    fun virtualPrivateNetwork(init: IndividualConfig.() -> Unit): IndividualConfig {
        return configForKey(MobileProtectConfig.VIRTUAL_PRIVATE_NETWORK, init)
    }

    fun dynamicObfuscation(init: IndividualConfig.() -> Unit): IndividualConfig {
        return configForKey(MobileProtectConfig.DYNAMIC_OBFUSCATION, init)
    }

    fun runningAsRootDetection(init: IndividualConfig.() -> Unit): IndividualConfig {
        return configForKey(MobileProtectConfig.RUNNING_AS_ROOT_DETECTION, init)
    }

    fun clonedAppDetection(init: IndividualConfig.() -> Unit): IndividualConfig {
        return configForKey(MobileProtectConfig.CLONED_APP_DETECTION, init)
    }

    fun virtualizationAppDetection(init: IndividualConfig.() -> Unit): IndividualConfig {
        return configForKey(MobileProtectConfig.VIRTUALIZATION_APP_DETECTION, init)
    }

    fun fileEncryption(init: IndividualConfig.() -> Unit): IndividualConfig {
        return configForKey(MobileProtectConfig.FILE_ENCRYPTION, init)
    }

    fun skimmingProtection(init: IndividualConfig.() -> Unit): IndividualConfig {
        return configForKey(MobileProtectConfig.SKIMMING_PROTECTION, init)
    }

    fun repackagedAppProtection(init: IndividualConfig.() -> Unit): IndividualConfig {
        return configForKey(MobileProtectConfig.REPACKAGED_APP_PROTECTION, init)
    }

    fun gpsJumpingDetection(init: IndividualConfig.() -> Unit): IndividualConfig {
        return configForKey(MobileProtectConfig.GPS_JUMPING_DETECTION, init)
    }

    fun gpsSpoofingProtection(init: IndividualConfig.() -> Unit): IndividualConfig {
        return configForKey(MobileProtectConfig.GPS_SPOOFING_PROTECTION, init)
    }

    fun restrictedAreasProtection(init: IndividualConfig.() -> Unit): IndividualConfig {
        return configForKey(MobileProtectConfig.RESTRICTED_AREAS_PROTECTION, init)
    }

    fun memoryScanProtection(init: IndividualConfig.() -> Unit): IndividualConfig {
        return configForKey(MobileProtectConfig.MEMORY_SCAN_PROTECTION, init)
    }


    /**
     * All ten antifraud functions default to enabled, as in buildDefaultConfigMap, so the block
     * has to set isEnabled to false to turn one off.
     */
    fun antifraudSdkChecks(init: IndividualConfig.() -> Unit): IndividualConfig {
        return configForKey(MobileProtectConfig.AF_SDK_CHECKS, init, true)
    }

    fun antifraudLocationChecks(init: IndividualConfig.() -> Unit): IndividualConfig {
        return configForKey(MobileProtectConfig.AF_LOCATION_CHECKS, init, true)
    }

    fun antifraudHardwareSpooferChecks(init: IndividualConfig.() -> Unit): IndividualConfig {
        return configForKey(MobileProtectConfig.AF_HARDWARE_SPOOFER_CHECKS, init, true)
    }

    fun antifraudIpChecks(init: IndividualConfig.() -> Unit): IndividualConfig {
        return configForKey(MobileProtectConfig.AF_IP_CHECKS, init, true)
    }

    fun antifraudWifiChecks(init: IndividualConfig.() -> Unit): IndividualConfig {
        return configForKey(MobileProtectConfig.AF_WIFI_CHECKS, init, true)
    }

    fun antifraudCellularChecks(init: IndividualConfig.() -> Unit): IndividualConfig {
        return configForKey(MobileProtectConfig.AF_CELLULAR_CHECKS, init, true)
    }

    fun antifraudOutdatedOsCheck(init: IndividualConfig.() -> Unit): IndividualConfig {
        return configForKey(MobileProtectConfig.AF_OUTDATED_OS_CHECK, init, true)
    }

    fun antifraudPhoneNumberCheck(init: IndividualConfig.() -> Unit): IndividualConfig {
        return configForKey(MobileProtectConfig.AF_PHONE_NUMBER_CHECK, init, true)
    }

    fun antifraudBatteryCheck(init: IndividualConfig.() -> Unit): IndividualConfig {
        return configForKey(MobileProtectConfig.AF_BATTERY_CHECK, init, true)
    }

    fun antifraudSignatureCheck(init: IndividualConfig.() -> Unit): IndividualConfig {
        return configForKey(MobileProtectConfig.AF_SIGNATURE_CHECKS, init, true)
    }
}
