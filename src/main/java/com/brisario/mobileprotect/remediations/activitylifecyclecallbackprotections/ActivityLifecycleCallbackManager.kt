/*
 * Registers activity lifecycle callbacks on the host application to apply per-activity protections
 * and track screen recording. On each create it posts a delayed task that runs tap-jacking
 * protection, screen-cast protection and activity metrics in that order. On API level 35 and
 * higher, each started activity gets a screen recording callback, which is stored in the map and
 * removed again when the activity stops. Each resume hands a weak reference to the activity to
 * CrashHelper.
 */
package com.brisario.mobileprotect.remediations.activitylifecyclecallbackprotections

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.WindowManager.LayoutParams.FLAG_SECURE
import android.view.WindowManager.SCREEN_RECORDING_STATE_VISIBLE
import com.brisario.mobileprotect.MobileProtectConfig
import com.brisario.mobileprotect.model.MPEvent
import com.brisario.mobileprotect.model.SdkEvent
import com.brisario.mobileprotect.protection.CrashHelper
import java.lang.ref.WeakReference
import java.util.function.Consumer

/*
* This class aims in registering all the callbacks related to activity lifecycle state
* Then performing the required actions
* */
internal object ActivityLifecycleCallbackManager {

    /**
     * Keys are WeakReference objects, which compare by identity, so an entry can only be found
     * again by scanning the keys and comparing their referents, as onActivityStopped does.
     */
    private val screenRecordingCallbackMap = mutableMapOf<WeakReference<Activity>, Consumer<Int>>()

    /**
     * NewApi is suppressed here; the callbacks gate the newer window calls with an SDK_INT check.
     */
    @SuppressLint("NewApi")
    fun initialize(hostApplication: Application, mpConfig: MobileProtectConfig) {

        registerActivityLifeCycleCallBacks(hostApplication, mpConfig)
    }

    @SuppressLint("NewApi")
    private fun registerActivityLifeCycleCallBacks(
        hostApplication: Application,
        mpConfig: MobileProtectConfig
    ) {
        hostApplication.registerActivityLifecycleCallbacks(object :
                Application.ActivityLifecycleCallbacks {
                override fun onActivityCreated(
                    activity: Activity,
                    savedInstanceState: Bundle?
                )
                {
                    // Delay by about a second before running protections and metrics
                    Handler().postDelayed({
                        // The Handler binds to the looper of the thread calling onActivityCreated,
                        // so these run on that thread a second later.
                        TapJackingProtection.initialize(activity, mpConfig)
                        ScreenCastProtection.initialize(activity, mpConfig)
                        ActivityTrackingMetrics.initialize(activity, mpConfig)
                    }, 1_000)
                }

                override fun onActivityStarted(activity: Activity) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                        try {
                            val activityWeakRef = WeakReference(activity)
                            // The listener holds only a weak reference, so a registered callback
                            // does not keep the activity alive; once the activity is collected,
                            // states are ignored.
                            val listener = Consumer<Int> { state ->
                                activityWeakRef.get()?.let {
                                    if (state == SCREEN_RECORDING_STATE_VISIBLE) {
                                        val screenRecordingEvent =
                                            if ((it.window.attributes.flags and FLAG_SECURE) > 0) {
                                                if (mpConfig.isProtectingActivityAgainstRecording(
                                                        it
                                                    )
                                                ) {
                                                    MPEvent.AppScreenRecorded.BlockedByMp
                                                } else {
                                                    MPEvent.AppScreenRecorded.BlockedByOs
                                                }
                                            } else {
                                                MPEvent.AppScreenRecorded.Detected

                                            }
                                        SdkEvent.logNewEvent(screenRecordingEvent, it)
                                    }
                                }
                            }
                            // addScreenRecordingCallback returns the current recording state, and
                            // passing it to the listener logs at once if recording is already
                            // visible; later changes arrive on the main executor.
                            listener.accept(activity.windowManager.addScreenRecordingCallback(activity.mainExecutor, listener))

                            // Kept so onActivityStopped can unregister this exact listener.
                            screenRecordingCallbackMap[activityWeakRef] = listener
                        } catch (t: Throwable) {
                            // Failures while registering the screen recording callback are ignored
                        }
                    }
                }

                override fun onActivityResumed(activity: Activity) {
                    CrashHelper.hasActivity.complete(WeakReference(activity))
                }

                override fun onActivityPaused(activity: Activity) {
                }

                override fun onActivityStopped(activity: Activity) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                        // Unregistering on stop pairs with registering on start, so a restarted
                        // activity gets a new callback rather than a second one.
                        val weakRef = screenRecordingCallbackMap.keys.firstOrNull { it.get() == activity }
                        weakRef?.let {
                            val listener = screenRecordingCallbackMap[weakRef]
                            listener?.let { activity.windowManager.removeScreenRecordingCallback(it) }
                            screenRecordingCallbackMap.remove(weakRef)
                        }
                    }
                }

                override fun onActivitySaveInstanceState(
                    activity: Activity,
                    outState: Bundle
                ) {
                }

                override fun onActivityDestroyed(activity: Activity) {
                }
            })
    }
}
