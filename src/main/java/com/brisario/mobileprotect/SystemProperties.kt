/*
 * Collects a fixed set of Android system properties by running a command, parsing its output with
 * a regex and keeping only the keys listed in PropertyWeCareAbout. fetchPropertiesAsync starts
 * that work in the caller's scope and must be called first. getPropAsync then awaits the result
 * once and serves later lookups from the stored map.
 */
package com.brisario.mobileprotect

import java.util.EnumMap
import java.util.regex.Pattern
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import strings.StringDecoder

object SystemProperties {
    private var _properties: Map<PropertyWeCareAbout, String>? = null
    /**
     * Being lateinit, this makes any getPropAsync call made before fetchPropertiesAsync throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var deferredProps: Deferred<Map<PropertyWeCareAbout, String>>
    private var scope: CoroutineScope? = null

    /**
     * Each key must equal, exactly, a property name parsed from the command output.
     */
    enum class PropertyWeCareAbout(val key: String) {
        RO_BUILD_SELINUX("ro.build.selinux"),
        RO_DEBUGGABLE("ro.debuggable"),
        RO_SECURE("ro.secure"),
        RO_SYSTEM_BUILD_TYPE("ro.system.build.type"),
        RO_BUILD_CHARACTERISTICS("ro.build.characteristics"),
        RO_BOOT_HARDWARE("ro.boot.hardware"),
        RO_HARDWARE_EGL("ro.hardware.egl"),
        RO_HARDWARE_GRALLOC("ro.hardware.gralloc"),
        VENDOR_RILD_LIBPATH("vendor.rild.libpath"),
        INIT_SVC_SUDEAMON("init.svc.su_daemon"),
        RO_SETUPWIZARD_MODE("ro.setupwizard.mode"),
        ARGH("ARGH"),
    }

    internal suspend fun getPropAsync(systemProperty: PropertyWeCareAbout): String {
        // The first caller suspends on the Deferred; after that the map is read directly. A
        // property absent from the map yields a decoded fallback string rather than null.
        if (_properties == null) {
            _properties = deferredProps.await()
        }
        return _properties?.get(systemProperty) ?: StringDecoder.decode(49)
    }

    fun fetchPropertiesAsync(scope: CoroutineScope): Deferred<Map<PropertyWeCareAbout, String>> {
        this.scope = scope
        deferredProps = scope.async { fetchProperties() }
        return deferredProps
    }

    /**
     * Runs synchronously; fetchPropertiesAsync wraps it in async so the command runs within the
     * supplied scope.
     */
    internal fun fetchProperties(): Map<PropertyWeCareAbout, String> {
        val propString = runCommand(StringDecoder.decode(41))
        val propMap = EnumMap<PropertyWeCareAbout, String>(PropertyWeCareAbout::class.java)
        val pattern = Pattern.compile(StringDecoder.decode(42))
        val matcher = pattern.matcher(propString)
        val properties = PropertyWeCareAbout.values()
        while (matcher.find()) {
            // Group 1 is the property name and group 2 its value, both trimmed; a repeated key
            // overwrites the earlier value, and names outside the enum are dropped.
            val key = matcher.group(1)?.trim()
            val value = matcher.group(2)?.trim()

            if (key != null && value != null) {
                val property = properties.find { key == it.key }
                if (property != null) {
                    propMap[property] = value
                }
            }
        }
        return propMap
    }
}
