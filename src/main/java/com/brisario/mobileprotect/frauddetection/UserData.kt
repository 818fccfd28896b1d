/*
 * Holds one mutable user identifier whose default comes from V.a(123).
 */
package com.brisario.mobileprotect.frauddetection

import utrsh.V

data class UserData(
    var userIdentifier: String = V.a(123)
)
