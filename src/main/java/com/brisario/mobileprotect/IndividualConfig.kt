package com.brisario.mobileprotect

/**
 * One feature's settings: whether it is enabled and the names exempted from it.
 */
class IndividualConfig(
    val configName: String,
    var isEnabled: Boolean = false,
    val exceptionList: MutableList<String> = mutableListOf(),
)
