/*
 * Builds a DeviceInfo under Robolectric with the device-identifier protection on and checks fields
 * the constructor sets. It then checks that readPlayIds takes both values from the first Play
 * Services attempt, and that readAndroidId honours the COPPA flag and reads only once.
 */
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
        // The advertising id read in readPlayIds(AdjustConfig) goes through IdentifiersHook, which
        // blocks it.
        MobileProtect.init(app, MobileProtectConfiguration().apply { deviceIdentifiers { isEnabled = true } })
        // A null prefix makes h the decoded suffix alone, as a(String) returns it.
        val info = DeviceInfo(app, null)
        assertEquals(app.packageName, info.packageName)
        assertEquals(decode(3941) + Build.VERSION.SDK_INT, info.apiLevel)
        assertEquals(decode(3939), info.h)
        assertNotNull(info.appInstallTime)
        // d(Context) needs the hidden package decode(3952) signed with decode(3953): stops there.
        assertNull(info.g)

        val config = AdjustConfig(app)
        info.readPlayIds(config)
        // Both values arrive on the first Play Services attempt, so the source is that path and
        // the attempt number is 1.
        assertEquals(
            listOf(decode(6047), true, decode(3946), 1),
            listOf(info.playAdId, info.trackingEnabled, info.playIdsSource, info.playIdsAttempt)
        )

        // With COPPA compliance on, readAndroidId returns before reading, so androidIdRead stays
        // false.
        config.coppaCompliantEnabled = true
        info.readAndroidId(config)
        assertFalse(info.androidIdRead)
        config.coppaCompliantEnabled = false
        info.readAndroidId(config)
        assertTrue(info.androidIdRead)
        assertEquals(Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID), info.androidId)
        // Overwriting androidId shows that the third call skips the lookup, because androidIdRead
        // is already true.
        info.androidId = "read"
        info.readAndroidId(config)
        assertEquals("read", info.androidId)
    }
}
