package runtime

import android.view.Window

object WindowHelper {
    @JvmStatic
    fun setFlags(window: Window, flags: Int, mask: Int) {
        window.setFlags(flags, mask)
    }
}
