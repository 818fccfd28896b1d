package com.adjust.sdk

import android.os.Build
import android.provider.Settings
import com.brisario.mobileprotect.MobileProtect
import com.brisario.mobileprotect.MobileProtectConfiguration
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import strings.StringDecoder.decode

@RunWith(RobolectricTestRunner::class)
class DeviceInfoTest {
    @Test fun collectsDeviceInfoAndReadsIdsOnceThroughTheHooks() {
        val app = RuntimeEnvironment.getApplication()
        // The advertising id read in b(AdjustConfig) goes through IdentifiersHook, which blocks it.
        MobileProtect.init(app, MobileProtectConfiguration().apply { deviceIdentifiers { isEnabled = true } })
        val info = a(app, null)
        assertEquals(app.packageName, info.i)
        assertEquals(decode(3941) + Build.VERSION.SDK_INT, info.p)
        assertEquals(decode(3939), info.h)
        assertNotNull(info.A)
        // d(Context) needs the hidden package decode(3952) signed with decode(3953): stops there.
        assertNull(info.g)

        val config = AdjustConfig(app)
        info.b(config)
        assertEquals(listOf(decode(6047), true, decode(3946), 1), listOf(info.a, info.d, info.b, info.c))

        config.coppaCompliantEnabled = true
        info.a(config)
        assertFalse(info.e)
        config.coppaCompliantEnabled = false
        info.a(config)
        assertTrue(info.e)
        assertEquals(Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID), info.f)
        info.f = "read"
        info.a(config)
        assertEquals("read", info.f)
    }
}
