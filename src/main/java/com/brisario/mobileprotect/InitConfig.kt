package com.brisario.mobileprotect

/**
 * Settings passed to MobileProtect.init. An id of -1 means that resource was not given.
 */
class InitConfig(
    val mobileProtectXmlConfigResId: Int,
    val trustkitXmlConfigResId: Int,
    val mobileProtectConfiguration: MobileProtectConfiguration? = null,
    val invokeProtectionCallbackOnMainThread: Boolean = true,
)
