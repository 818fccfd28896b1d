/*
 * Counts incoming events whose type is one of three monitored sensitive-API or location classes,
 * and logs SuspiciousSdkActivity once more than ten matches are seen. Every event gets a debug log
 * line, and matching ones get a second line.
 */
package com.brisario.mobileprotect_antifraud

import android.content.Context
import android.util.Log
import com.brisario.mobileprotect.model.MPEvent
import com.brisario.mobileprotect.model.SdkEvent
import kotlin.reflect.KClass
import utrsh.V

object SuspiciousSDKCheck {
    val eventTypesToMonitor: List<KClass<out MPEvent>> = listOf(
        MPEvent.SensitiveApi.Blocked::class,
        MPEvent.SensitiveApi.Requested::class,
        MPEvent.PreciseLocation.Requested::class
    )
    /**
     * The count is kept for the object's lifetime and never reset, so the eleventh match and every
     * later match each log another event.
     */
    private var eventAccessCount = 0

    fun analyzeEvent(event: MPEvent, context: Context) {
        val tag = V.a(5867)
        Log.d(tag, V.a(5866) + event.name)

        if (!isInstanceOfAny(event, eventTypesToMonitor)) return

        Log.d(tag, V.a(5868) + event.name)

        eventAccessCount++
        if (eventAccessCount > 10) {
            SdkEvent.logNewEvent(AntifraudEvents.SuspiciousSdkActivity, context)
        }
    }

    fun isInstanceOfAny(
        eventInstance: Any,
        targetInstances: List<Any>
    ): Boolean {
        return targetInstances.any { targetInstance ->
            when (targetInstance) {
                is Class<*> -> targetInstance.isInstance(eventInstance)
                is KClass<*> -> targetInstance.isInstance(eventInstance)
                else -> eventInstance::class == targetInstance::class
            }
        }
    }
}
