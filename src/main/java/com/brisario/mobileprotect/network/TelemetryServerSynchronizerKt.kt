package com.brisario.mobileprotect.network

/**
 * Zero is outside the HTTP status range 100–599.
 */
private const val INVALID_STATUS_CODE = 0
