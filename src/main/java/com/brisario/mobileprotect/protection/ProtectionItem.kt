/*
 * Gives each protection a config looked up by its protectionItem name, plus a blocking flag
 * derived from that config.
 */
package com.brisario.mobileprotect.protection

import com.brisario.mobileprotect.IndividualConfig
import com.brisario.mobileprotect.MobileProtect

/*
Base structure for every protection item
*/

abstract class ProtectionItem{

    abstract val protectionItem: String

    val config: IndividualConfig? get() = MobileProtect._config.individualConfigMap[protectionItem]

    /**
     * False when the map has no entry for this item.
     */
    val shouldBlock get() = config?.isEnabled == true
}
