/*
 * Records SDK events: logNewEvent turns an MPEvent into an SdkEvent with a random id and a
 * timestamp in seconds, then stores it through MobileProtectDbHandler. It first hands the event to
 * antiFraudCallback. When the event carries a public reason, that reason is passed to
 * CallbackHelper on a background IO coroutine, so the caller does not wait for it.
 */
package com.brisario.mobileprotect.model

import android.content.Context
import android.util.Log
import com.brisario.mobileprotect.CallbackHelper
import com.brisario.mobileprotect.EventsCallback
import java.util.Date
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import strings.StringDecoder

class SdkEvent {

    var eventId: String? = null
    var eventType: String? = null
    var eventContext: EventContext? = null
    var eventTimeStamp: Long = 0

    constructor()

    private constructor(eventType: String?, eventContext: EventContext?) {
        eventId = UUID.randomUUID().toString()
        this.eventType = eventType
        // A missing context becomes a new EventContext, so events built here never hold a null
        // eventContext.
        this.eventContext = eventContext ?: EventContext(null)
        // Seconds since the epoch
        eventTimeStamp = Date().time / 1000
    }

    companion object {
        /**
         * No-op by default; it runs on the caller's thread before the event is stored.
         */
        var antiFraudCallback: (event: MPEvent) -> Unit = {}

        @JvmStatic
        fun logNewEvent(event: MPEvent, context: Context?) {
            // Without a Context the event is dropped whole: not logged, not passed to
            // antiFraudCallback, not stored.
            if (context == null)
                return
            Log.d(StringDecoder.decode(1890), event.name)
            antiFraudCallback(event)
            val sdkEvent = SdkEvent(eventType = event.name, eventContext = event.eventContext)
            this.insertEventIntoDb(sdkEvent, context)
            event.publicReason?.let {
                CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
                    CallbackHelper.executeCallbackAfterActivityWithTimeout(
                        it,
                        EventsCallback.callback,
                        EventsCallback.invokeCallbackOnMainThread
                    )
                }
            }
        }

        /**
         * Synchronized on the companion, so concurrent logNewEvent calls insert one at a time.
         */
        @Synchronized
        private fun insertEventIntoDb(sdkEvent: SdkEvent, context: Context) {
            MobileProtectDbHandler.getInstance(context).insertSdkEvent(sdkEvent)
        }
    }
}
