package com.ixvetor.util

import com.brisario.mobileprotect.SystemProperties
import com.brisario.mobileprotect.runCommand
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The native stand-in: loaded by MobileProtect.init, reached by the bridges. */
@RunWith(RobolectricTestRunner::class)
class NativeStandInTest {

    @Test
    fun initLoadsTheLibraryAndCommandsRunThroughIt() {
        // The Application's onCreate ran MobileProtect.init, which loads the protection engine.
        assertTrue(File("/proc/self/maps").readText().contains("libs7065.so"))
        assertEquals("hi\n", runCommand("echo hi"))
        // The properties command is a hidden string (decode(41)): its placeholder runs as no
        // command, so no property is read, and reading one gives the fallback.
        assertTrue(SystemProperties.fetchProperties().isEmpty())
    }
}
