/*
 * Constant holder whose static initialization calls StringDecoder.initStaticFields through begin$.
 */
package com.brisario.mobileprotect;

import strings.StringDecoder;

public interface MobileProtectConstants {
	boolean BUILD_TYPE_IS_PROD = false;
	String MOBILEPROTECT_DB_NAME = null;
	String MOBILEPROTECT_LOG = null;
	String MOBILEPROTECT_SHARED_PREFERENCES_FILE_NAME = null;
	String MOBILEPROTECT_VERSION = null;
	String OS_PLATFORM_NAME = null;
	long PLAY_INTEGRITY_PROJECT_NUMBER = 0L;
	long PLAY_INTEGRITY_PROJECT_NUMBER_DEV = 0L;
	long PLAY_INTEGRITY_PROJECT_NUMBER_PROD = 0L;
	String SDK_EVENTS_REPORTS_ENDPOINT = null;
	String SDK_EVENTS_REPORTS_URL = null;
	String SERVER_URL = null;
	String SERVER_URL_DEV = null;
	String SERVER_URL_PROD = null;
	String TRUSTKIT_REPORTS_ENDPOINT = null;
	String TRUSTKIT_REPORTS_URL = null;
	/**
	 * The false and 0L fields are compile-time constants, inlined into callers, and reading them
	 * never triggers initialization. Reading a String field does, which evaluates begin$ and its
	 * initStaticFields call.
	 */
	boolean begin$ = begin$();

	static boolean begin$() {
		StringDecoder.initStaticFields(MobileProtectConstants.class, 51);
		return true;
	}
}
