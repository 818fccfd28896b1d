/*
 * One-method callback taking an integer event value and a message.
 */
package com.brisario.mobileprotect.protection

interface NativeCallback {
    fun onNativeMessage(eventValue: Int, msg: String)
}
