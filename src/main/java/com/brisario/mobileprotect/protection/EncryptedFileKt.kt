@file:JvmName("EncryptedFileKt")

package com.brisario.mobileprotect.protection

/**
 * Always null here; nothing in this file reads either value.
 */
private val KEYSET_ALIAS: String? = null

private val KEYSET_PREF_NAME: String? = null
