package com.ixvetor.util

import com.brisario.mobileprotect.SystemProperties
import com.brisario.mobileprotect.runCommand
import java.io.File
import java.util.zip.CRC32
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The native stand-in (issue 7): loaded by MobileProtect.init, reached by the bridges. */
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

    @Test
    fun bridgeCallsReachTheStandInAndReturn() {
        val crc = CRC32().apply { update("user1".toByteArray()) }.value
        assertEquals(String.format("%08x", crc), vcgooglebilling.getUserIdCrc())
        assertTrue(vcwebbridge.triggerEvent(1, "https://example.com/next"))
        assertEquals("https://example.com/next", EngineProbe.lastEvent())
    }
}
