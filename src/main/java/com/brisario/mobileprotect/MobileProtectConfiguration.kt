package com.brisario.mobileprotect

/**
 * Builds a configuration and applies init to it before returning.
 */
internal fun mobileProtectConfiguration(
    init: MobileProtectConfiguration.() -> Unit
): MobileProtectConfiguration {
    val mobileProtectConfiguration = MobileProtectConfiguration()
    mobileProtectConfiguration.init()
    return mobileProtectConfiguration
}
