package utrsh

import android.view.LayoutInflater
import android.webkit.WebView
import com.ixvetor.myteam2k26v2.R
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import strings.StringDecoder

@RunWith(RobolectricTestRunner::class)
class ResourceIdsTest {
    @Test fun rFieldsHoldCompiledIdsAndPlaceholdersKeepIdsApart() {
        val layout = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.web_layout, null)
        assertTrue(layout.findViewById<android.view.View>(R.id.webview) is WebView)
        assertNotEquals(StringDecoder.decode(1), StringDecoder.decode(2))
        assertEquals(StringDecoder.decode(1), StringDecoder.decode(1))
    }
}
