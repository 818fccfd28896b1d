/*
 * MobileProtectConfig holds the per-feature settings in force: a map from feature key to
 * IndividualConfig, plus an API key. The map starts from buildDefaultConfigMap, where every key is
 * disabled except the two coverage-metrics keys and the ten AF_ keys. One of two initialisers then
 * overlays it. initFromConfiguration copies entries from a MobileProtectConfiguration, and
 * initFromXml walks an XML resource, replacing an entry each time that feature's closing tag is
 * reached. Both finish by passing the resulting API key and a TrustKit XML resource to TrustKit,
 * so the key must be settled before that call. isAntifraudEnabled and
 * isProtectingActivityAgainstRecording read the merged map afterwards.
 */
package com.brisario.mobileprotect

import android.app.Activity
import android.content.Context
import com.brisario.android.trustkit.TrustKit
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import strings.StringDecoder
import java.io.IOException

class MobileProtectConfig {
    companion object {
        /**
         * These constants are the feature keys. They serve as map keys here, as tag names in
         * initFromXml, and as JSON keys in MobileProtectConfiguration.parse.
         */
        @JvmField val CLIPBOARD = StringDecoder.decode(7252)
        @JvmField val CAMERA = StringDecoder.decode(7253)
        @JvmField val DATA_AT_REST_CHECK = StringDecoder.decode(7254)
        @JvmField val DEBUGGER_PROTECTION = StringDecoder.decode(7255)
        @JvmField val DEVICE_IDENTIFIERS = StringDecoder.decode(7256)
        @JvmField val DEVICE_LOCATION = StringDecoder.decode(7257)
        @JvmField val EXIF_LOCATION = StringDecoder.decode(7258)
        @JvmField val ROOT_DETECTION = StringDecoder.decode(7259)
        @JvmField val TAPJACKING_PROTECTION = StringDecoder.decode(7260)
        @JvmField val SCREENCAST_PROTECTION = StringDecoder.decode(7261)
        @JvmField val VERIFY_APPS = StringDecoder.decode(7262)
        @JvmField val PHOTO_ACCESS = StringDecoder.decode(7263)
        @JvmField val VIDEO_ACCESS = StringDecoder.decode(7264)
        @JvmField val DOWNLOAD_ACCESS = StringDecoder.decode(7265)
        @JvmField val CALENDAR_ACCESS = StringDecoder.decode(7266)
        @JvmField val HEALTH_ACCESS = StringDecoder.decode(7267)
        @JvmField val MICROPHONE_ACCESS = StringDecoder.decode(7268)
        @JvmField val AUDIO_ACCESS = StringDecoder.decode(7269)
        @JvmField val CALL_LOG_ACCESS = StringDecoder.decode(7270)
        @JvmField val CONTACTS = StringDecoder.decode(7271)
        @JvmField val WEBVIEWS = StringDecoder.decode(7272)
        @JvmField val TLS_PROVIDER_SECURITY = StringDecoder.decode(7273)
        @JvmField val TAMPER_DETECTION = StringDecoder.decode(7274)
        @JvmField val CHEATING_DETECTION = StringDecoder.decode(7275)
        @JvmField val COVERAGE_METRICS = StringDecoder.decode(7276)
        @JvmField val ACTIVITY_COVERAGE_METRICS = StringDecoder.decode(7277)
        @JvmField val EMULATOR_PROTECTION = StringDecoder.decode(7278)
        @JvmField val DYNAMIC_OBFUSCATION = StringDecoder.decode(7279)
        @JvmField val VIRTUAL_PRIVATE_NETWORK = StringDecoder.decode(7280)
        @JvmField val RUNNING_AS_ROOT_DETECTION = StringDecoder.decode(7281)
        @JvmField val CLONED_APP_DETECTION = StringDecoder.decode(7282)
        @JvmField val VIRTUALIZATION_APP_DETECTION = StringDecoder.decode(7283)
        @JvmField val SKIMMING_PROTECTION = StringDecoder.decode(7284)
        @JvmField val FILE_ENCRYPTION = StringDecoder.decode(7285)
        @JvmField val REPACKAGED_APP_PROTECTION = StringDecoder.decode(7286)
        @JvmField val GPS_JUMPING_DETECTION = StringDecoder.decode(7287)
        @JvmField val GPS_SPOOFING_PROTECTION = StringDecoder.decode(7288)
        @JvmField val RESTRICTED_AREAS_PROTECTION = StringDecoder.decode(7289)
        @JvmField val MEMORY_SCAN_PROTECTION = StringDecoder.decode(7290)
        @JvmField val AF_SDK_CHECKS = StringDecoder.decode(7291)
        @JvmField val AF_LOCATION_CHECKS = StringDecoder.decode(7292)
        @JvmField val AF_HARDWARE_SPOOFER_CHECKS = StringDecoder.decode(7293)
        @JvmField val AF_IP_CHECKS = StringDecoder.decode(7294)
        @JvmField val AF_WIFI_CHECKS = StringDecoder.decode(7295)
        @JvmField val AF_CELLULAR_CHECKS = StringDecoder.decode(7296)
        @JvmField val AF_OUTDATED_OS_CHECK = StringDecoder.decode(7297)
        @JvmField val AF_PHONE_NUMBER_CHECK = StringDecoder.decode(7298)
        @JvmField val AF_BATTERY_CHECK = StringDecoder.decode(7299)
        @JvmField val AF_SIGNATURE_CHECKS = StringDecoder.decode(7300)

        /**
         * Builds a new map on each call, so each caller gets its own objects. It holds one entry
         * for every constant above, 49 in all, and 12 of them are enabled.
         * MobileProtectConfiguration.parse uses it only as the set of valid keys.
         */
        internal fun buildDefaultConfigMap(): HashMap<String, IndividualConfig> {
            val configMap = HashMap<String, IndividualConfig>()
            configMap.putAll(
                listOf(
                    createEntry(CLIPBOARD),
                    createEntry(CAMERA),
                    createEntry(DATA_AT_REST_CHECK),
                    createEntry(DEBUGGER_PROTECTION),
                    createEntry(DEVICE_IDENTIFIERS),
                    createEntry(DEVICE_LOCATION),
                    createEntry(EXIF_LOCATION),
                    createEntry(ROOT_DETECTION),
                    createEntry(TAPJACKING_PROTECTION),
                    createEntry(SCREENCAST_PROTECTION),
                    createEntry(VERIFY_APPS),
                    createEntry(PHOTO_ACCESS),
                    createEntry(VIDEO_ACCESS),
                    createEntry(DOWNLOAD_ACCESS),
                    createEntry(CALENDAR_ACCESS),
                    createEntry(MICROPHONE_ACCESS),
                    createEntry(AUDIO_ACCESS),
                    createEntry(CALL_LOG_ACCESS),
                    createEntry(CONTACTS),
                    createEntry(WEBVIEWS),
                    createEntry(TLS_PROVIDER_SECURITY),
                    createEntry(TAMPER_DETECTION),
                    createEntry(CHEATING_DETECTION),
                    createEntry(HEALTH_ACCESS),
                    createEntry(COVERAGE_METRICS, enabled = true),
                    createEntry(ACTIVITY_COVERAGE_METRICS, enabled = true),
                    createEntry(EMULATOR_PROTECTION),
                    createEntry(DYNAMIC_OBFUSCATION),
                    createEntry(VIRTUAL_PRIVATE_NETWORK),
                    createEntry(RUNNING_AS_ROOT_DETECTION),
                    createEntry(CLONED_APP_DETECTION),
                    createEntry(VIRTUALIZATION_APP_DETECTION),
                    createEntry(FILE_ENCRYPTION),
                    createEntry(SKIMMING_PROTECTION),
                    createEntry(REPACKAGED_APP_PROTECTION),
                    createEntry(GPS_JUMPING_DETECTION),
                    createEntry(GPS_SPOOFING_PROTECTION),
                    createEntry(RESTRICTED_AREAS_PROTECTION),
                    createEntry(MEMORY_SCAN_PROTECTION),
                    createEntry(AF_LOCATION_CHECKS, enabled = true),
                    createEntry(AF_IP_CHECKS, enabled = true),
                    createEntry(AF_SDK_CHECKS, enabled = true),
                    createEntry(AF_WIFI_CHECKS, enabled = true),
                    createEntry(AF_BATTERY_CHECK, enabled = true),
                    createEntry(AF_CELLULAR_CHECKS, enabled = true),
                    createEntry(AF_HARDWARE_SPOOFER_CHECKS, enabled = true),
                    createEntry(AF_OUTDATED_OS_CHECK, enabled = true),
                    createEntry(AF_PHONE_NUMBER_CHECK, enabled = true),
                    createEntry(AF_SIGNATURE_CHECKS, enabled = true)
                )
            )
            return configMap
        }

        /**
         * The same string is used as the map key and as configName, so a lookup by key and the
         * stored name always agree.
         */
        private fun createEntry(
            configName: String,
            enabled: Boolean = false
        ): Pair<String, IndividualConfig> {
            return configName to IndividualConfig(configName = configName, isEnabled = enabled)
        }
    }

    /**
     * Seeded at construction, so every known key has an entry even if neither initialiser runs.
     */
    val individualConfigMap = buildDefaultConfigMap()
    /**
     * Starts from a decoded constant and can only be replaced from inside this class, by either
     * initialiser.
     */
    var mobileProtectApiKey = StringDecoder.decode(7301)
        private set

    /**
     * The two initialisers are alternatives, and both end in the TrustKit call.
     */
    fun initFromConfiguration(
        context: Context,
        mobileProtectConfiguration: MobileProtectConfiguration,
        trustkitXmlConfigResId: Int,
    ) {
        // putAll overwrites only the keys present in the configuration; every other key keeps its
        // default. The IndividualConfig objects are stored by reference, so later changes to them
        // also show up here.
        individualConfigMap.putAll(mobileProtectConfiguration.individualConfigMap)
        // Set before the TrustKit call, because that call reads mobileProtectApiKey.
        mobileProtectApiKey = mobileProtectConfiguration.authenticationToken
        initNetworkSecurityConfigForTrustKit(context, trustkitXmlConfigResId)
    }

    @Throws(IOException::class, XmlPullParserException::class)
    fun initFromXml(
        context: Context,
        mobileProtectXmlConfigResId: Int,
        trustkitXmlConfigResId: Int,
    ) {
        // The pull parser starts at START_DOCUMENT and moves forward one event per next() call.
        val mobileProtectXmlParser = context.resources.getXml(mobileProtectXmlConfigResId)

        // The parser holds native resources, so it is closed however the parsing ends.
        try {
            var eventType = mobileProtectXmlParser.eventType
            var currentConfig: IndividualConfig? = null
            // A view over the map's keys. The loop only reassigns keys that already exist, so this
            // set does not change while parsing.
            val knownConfigKeys = individualConfigMap.keys

            // Tags are handled this way: the API-key tag sets the key, a known feature tag opens a
            // new config, and the enabled tag and the two exception tags fill the open config.
            // Those last three are ignored when no feature block is open, because currentConfig is
            // then null.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    val mobileProtectXmlParserName = mobileProtectXmlParser.name
                    // nextText leaves the parser on this element's END_TAG, and the next() call
                    // below steps past it. The loop therefore never sees END_TAG for elements read
                    // this way.
                    if (mobileProtectXmlParserName == StringDecoder.decode(7313)) {
                        // The API key may refer to a string resource
                        mobileProtectApiKey = readApiKey(context, sanitise(mobileProtectXmlParser.nextText()))
                    } else if (knownConfigKeys.contains(mobileProtectXmlParserName)) {
                        // Built from the name alone, so any field the block does not set takes
                        // IndividualConfig's constructor value, not the value already in the map.
                        // A feature tag nested inside another replaces the outer config before it
                        // is stored.
                        currentConfig = IndividualConfig(configName = mobileProtectXmlParser.name)
                    } else if (mobileProtectXmlParserName == StringDecoder.decode(7316)) {
                        if (currentConfig != null) {
                            // String.toBoolean is true only for "true", ignoring case. Any other
                            // text, including an empty one, sets the flag to false.
                            currentConfig.isEnabled = sanitise(mobileProtectXmlParser.nextText()).toBoolean()
                        }
                    } else if (mobileProtectXmlParserName == StringDecoder.decode(7317) || mobileProtectXmlParserName == StringDecoder.decode(7318)) {
                        if (currentConfig != null) {
                            if (currentConfig.exceptionList != null) {
                                currentConfig.exceptionList.add(sanitise(mobileProtectXmlParser.nextText()))
                            }
                        }
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    // Store the current config once its closing tag is reached and it has a name
                    if (knownConfigKeys.contains(mobileProtectXmlParser.name)) {
                        // For example, <X><enabled-tag>true</enabled-tag></X> stores map[X] with
                        // isEnabled true. A closing feature tag with no open config has a null
                        // name, so nothing is stored.
                        if (!currentConfig?.configName.isNullOrBlank()) {
                            if (currentConfig != null) {
                                individualConfigMap[currentConfig.configName] = currentConfig
                            }
                            currentConfig = null
                        }
                    }
                }
                // After a nextText call, this step moves past that element's END_TAG.
                eventType = mobileProtectXmlParser.next()
            }
        } finally {
            // Runs on success and on an exception alike. The exception still propagates, so the
            // TrustKit call below is then skipped.
            mobileProtectXmlParser.close()
        }

        initNetworkSecurityConfigForTrustKit(context, trustkitXmlConfigResId)
    }

    /**
     * True as soon as any of the ten AF_ keys is enabled. With the defaults all ten are on, so
     * this returns true unless every one of them has been switched off.
     */
    internal fun isAntifraudEnabled() =
        individualConfigMap.filterKeys {
            setOf(
                AF_SDK_CHECKS,
                AF_LOCATION_CHECKS,
                AF_HARDWARE_SPOOFER_CHECKS,
                AF_IP_CHECKS,
                AF_WIFI_CHECKS,
                AF_CELLULAR_CHECKS,
                AF_OUTDATED_OS_CHECK,
                AF_PHONE_NUMBER_CHECK,
                AF_BATTERY_CHECK,
                AF_SIGNATURE_CHECKS
            ).contains(it)
        }.any { config ->
            config.value.isEnabled
        }

    /**
     * An activity named in the exception list is never protected, even when the feature is
     * enabled. For example, with isEnabled true and the list holding "a.B", an activity of class
     * a.B gets false and any other activity gets true.
     */
    internal fun isProtectingActivityAgainstRecording(activity: Activity): Boolean {
        val individualConfig = individualConfigMap[SCREENCAST_PROTECTION] ?: return false
        val exceptionList = individualConfig.exceptionList
        // canonicalName is null for anonymous and local classes, so those activities match no
        // string in the list.
        if (exceptionList.contains(activity.javaClass.canonicalName)) {
            return false
        }
        return individualConfig.isEnabled
    }

    private fun initNetworkSecurityConfigForTrustKit(context: Context, trustkitXmlConfigResId: Int) {
        // -1 means no TrustKit resource was given, and TrustKit is then left uninitialised.
        if (trustkitXmlConfigResId != -1) {
            TrustKit.initializeWithNetworkSecurityConfiguration(
                context,
                mobileProtectApiKey,
                trustkitXmlConfigResId
            )
        }
    }

    /**
     * A value starting with the decoded prefix is taken as a reference. The text after the first
     * separator is looked up as a resource of the decoded type in the app's package, and any other
     * value is returned unchanged.
     */
    private fun readApiKey(context: Context, xmlValue: String): String {
        return if (xmlValue.startsWith(StringDecoder.decode(7302))) {
            // Without the separator there is no element [1], and this throws
            // IndexOutOfBoundsException.
            val key = xmlValue.split(StringDecoder.decode(7303))[1]
            val stringId = context.resources.getIdentifier(
                key,
                StringDecoder.decode(7304), context.packageName
            )
            // getIdentifier returns 0 for an unknown name, and getString(0) then throws
            // Resources.NotFoundException.
            context.getString(stringId)
        } else {
            xmlValue
        }
    }

    private fun sanitise(value: String): String {
        // Replaces every match of the decoded pattern with the decoded replacement; the Regex is
        // compiled again on each call.
        return Regex(StringDecoder.decode(7306)).replace(value, StringDecoder.decode(7307))
    }
}
