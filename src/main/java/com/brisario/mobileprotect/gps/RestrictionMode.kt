package com.brisario.mobileprotect.gps

import androidx.annotation.Keep

/**
 * The two modes read the same area list in opposite ways.
 */
@Keep
enum class RestrictionMode {
    /**
     * Prohibit the user from being in the given areas, but allow it everywhere else.
     */
    EVERYWHERE_EXCEPT,
    /**
     * Allow the user to be only in the given areas, but prohibit it everywhere else.
     */
    ONLY
}
