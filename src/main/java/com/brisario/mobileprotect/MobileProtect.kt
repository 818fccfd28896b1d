package com.brisario.mobileprotect

import android.app.Application
import android.content.Context
import android.util.Log

import com.brisario.mobileprotect.frauddetection.UserData
import com.brisario.mobileprotect.gps.LocationChecks
import com.brisario.mobileprotect.gps.RestrictedArea
import com.brisario.mobileprotect.gps.RestrictionMode
import com.brisario.mobileprotect.model.MPEvent
import com.brisario.mobileprotect.model.SdkEvent
import com.brisario.mobileprotect.network.TelemetryServerSynchronizer
import com.brisario.mobileprotect.protection.CheatingProtection
import com.brisario.mobileprotect.protection.CloneProtection
import com.brisario.mobileprotect.protection.CrashHelper
import com.brisario.mobileprotect.protection.EMPTY_SUSPENDABLE_CALLBACK
import com.brisario.mobileprotect.protection.DebuggerProtection
import com.brisario.mobileprotect.protection.DynamicObfuscation
import com.brisario.mobileprotect.protection.GpsSpooferProtection
import com.brisario.mobileprotect.protection.LocationUtils
import com.brisario.mobileprotect.protection.MemoryProtection
import com.brisario.mobileprotect.protection.RootProtection
import com.brisario.mobileprotect.protection.TamperProtection
import com.brisario.mobileprotect.protection.VirtualPrivateNetwork
import com.brisario.mobileprotect.protection.VirtualizationProtection
import com.brisario.mobileprotect.remediations.ClipboardExpirationService
import com.brisario.mobileprotect.remediations.SecurityProviderInstaller
import com.brisario.mobileprotect.remediations.activitylifecyclecallbackprotections.ActivityLifecycleCallbackManager
import com.brisario.mobileprotect.statuschecks.DeveloperOptions
import com.brisario.mobileprotect.statuschecks.IntegrityChecks

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

import strings.StringDecoder.decode

/**
 * MobileProtect provides a simple combined interface to:
 * - start the protections
 * - enable fraud detection
 * - set up TrustKit
 * - validate the app's signature hash
 * - manage reported threats and events
 * - manage Restricted Areas
 */
public object MobileProtect {
  @JvmField
  public var _hostApplication: Application? = null
  @JvmField
  public var _config: MobileProtectConfig = MobileProtectConfig()
  public var isAntiFraudEnabled: Boolean = false
  private var telemetryServerSynchronizer: TelemetryServerSynchronizer? = null

  /**
   * The [UserData] instance holding the user identifier.
   */
  public val userData: UserData = UserData()

  /**
   * Initialize MobileProtect with a MobileProtectConfiguration and with an optional TrustKit tag.
   */
  @Synchronized
  @JvmStatic
  @JvmOverloads
  public fun init(
    hostApplication: Application,
    mobileProtectConfiguration: MobileProtectConfiguration,
    trustkitXmlConfigResId: Int = -1,
  ) {
    val initConfig = InitConfig(
      mobileProtectXmlConfigResId = -1,
      trustkitXmlConfigResId = trustkitXmlConfigResId,
      mobileProtectConfiguration = mobileProtectConfiguration
    )
    init(hostApplication, initConfig)
  }

  /**
   * Initialize MobileProtect from an XML file and with an optional TrustKit tag.
   */
  @Synchronized
  @JvmStatic
  @JvmOverloads
  public fun init(
    hostApplication: Application,
    mobileProtectXmlConfigResId: Int,
    trustkitXmlConfigResId: Int = -1,
  ) {
    val initConfig =  InitConfig(
      mobileProtectXmlConfigResId = mobileProtectXmlConfigResId,
      trustkitXmlConfigResId = trustkitXmlConfigResId
    )
    init(hostApplication, initConfig)
  }

  /**
   * Initialize MobileProtect.
   *
   * @param hostApplication The application object.
   * @param initConfig MobileProtect init settings generated from the DSL.
   */
  @JvmStatic
  public fun init(hostApplication: Application, initConfig: InitConfig) {
    // Message prefixes logged when loading the native library or the initialization fails.
    val loadErrorMessage: String = decode(7059)
    val initErrorMessage: String = decode(7060)
    // Runs the whole setup under the class lock, so concurrent calls, including those coming
    // through the overloads above, run one after another rather than interleaving.
    synchronized(MobileProtect::class.java) {
      try {
        // Parsing fills a fresh config. The shared _hostApplication and _config are only replaced
        // after parsing succeeds, so a config error leaves the previous values in place.
        val mobileProtectConfig = MobileProtectConfig()

        // A programmatic configuration takes precedence over an XML resource. If both are given,
        // the XML id is ignored and a warning is logged.
        if (initConfig.mobileProtectConfiguration != null) {
          mobileProtectConfig.initFromConfiguration(
            hostApplication,
            initConfig.mobileProtectConfiguration,
            initConfig.trustkitXmlConfigResId
          )
          if (initConfig.mobileProtectXmlConfigResId != -1) {
            Log.w(decode(7063), decode(7064))
          }
        } else {
          if (initConfig.mobileProtectXmlConfigResId != -1) {
            mobileProtectConfig.initFromXml(
              hostApplication,
              initConfig.mobileProtectXmlConfigResId,
              initConfig.trustkitXmlConfigResId,
            )
          } else {
            // Neither source was given. The outer catch logs this, so init returns without
            // starting any service and without throwing to the caller.
            throw IllegalArgumentException(decode(7067))
          }
        }

        // From here on, a non-null _hostApplication is what the GPS, restricted area and user
        // identifier methods treat as "initialized".
        _hostApplication = hostApplication
        _config = mobileProtectConfig

        CrashHelper.invokeCallbackOnMainThread = initConfig.invokeProtectionCallbackOnMainThread

        // An identifier set before init could not be logged by setUserIdentifier, because no
        // application was known yet, so the event is logged here.
        if (!userData.userIdentifier.isBlank()) {
          SdkEvent.logNewEvent(MPEvent.UserIdentifierSet, hostApplication)
        }

        // Load the native library.
        try {
          // A failed native load is only logged. Init continues and still starts the Kotlin-side
          // services.
          System.loadLibrary(decode(7065))
        } catch (e: Throwable) {
          Log.e(decode(7066), loadErrorMessage, e)
        }

        startAllServices(hostApplication, mobileProtectConfig)
      } catch (e: Throwable) {
        // Any failure during setup is logged here, so init never throws to the host application.
        Log.e(decode(7068), initErrorMessage, e)
      }
    }
  }

  private fun startAllServices(hostApplication: Application, mobileProtectConfig: MobileProtectConfig) {
    // The synchronizer must exist before scheduling; startTelemetryServerSyncThread does nothing
    // while it is null.
    telemetryServerSynchronizer = TelemetryServerSynchronizer(hostApplication, mobileProtectConfig.mobileProtectApiKey)
    startTelemetryServerSyncThread()

    val dispatcher = Dispatchers.IO
    // With a SupervisorJob, one check that fails does not cancel its sibling checks.
    val parentJob = SupervisorJob()
    val scope = CoroutineScope(dispatcher + parentJob)

    val allJobs = mutableListOf<Job>()
    // Start fetching the system properties, waiting at most 100 ms for it.
    runBlocking {
      // This bounds how long the calling thread blocks. Work launched into scope belongs to
      // parentJob, not to runBlocking, so the timeout stops only the wait.
      withTimeoutOrNull(timeMillis = 100) {
        SystemProperties.fetchPropertiesAsync(scope = scope)
      }
    }

    allJobs.add(element = DynamicObfuscation.initializeAsync(
      scope = scope,
      appContext = hostApplication,
      mobileProtectConfig
    ))
    allJobs.add(element = SecurityProviderInstaller.initializeAsync(scope = scope, appContext = hostApplication))

    allJobs.addAll(elements = TamperProtection.initJobs(scope = scope, appContext = hostApplication))
    allJobs.addAll(elements = RootProtection.initJobs(scope = scope, appContext = hostApplication))
    allJobs.addAll(elements = DebuggerProtection.initJobs(scope = scope, appContext = hostApplication))
    allJobs.addAll(elements = CloneProtection.initJobs(scope = scope, appContext = hostApplication))
    allJobs.addAll(elements = VirtualizationProtection.initJobs(scope = scope, appContext = hostApplication))

    allJobs.add(element = CheatingProtection.initAsync(scope = scope, appContext = hostApplication))

    // Integrity checks
    allJobs.add(element = IntegrityChecks.checkUnlockedBootloaderAsync(scope = scope, hostApplication = hostApplication))
    allJobs.add(element = VirtualPrivateNetwork.checkForVpnAsync(scope = scope, appContext = hostApplication))

    allJobs.add(element = MemoryProtection.initializeAsync(scope = scope, hostApplication = hostApplication))
    allJobs.add(element = IntegrityChecks.initializeAsync(scope = scope, hostApplication = hostApplication))
    allJobs.add(element = DeveloperOptions.runChecksAsync(scope = scope, hostApplication = hostApplication))

    allJobs.add(element = DebuggerProtection.checkDebugEnabledApkAsync(scope = scope, appContext = hostApplication))

    allJobs.add(element = GpsSpooferProtection.protectFromGpsSpoofingAsync(scope = scope, context = hostApplication))

    // Give the scans at most 350 ms to complete.
    runBlocking {
      // At most 350 ms is spent waiting here. Checks still running after that continue on
      // Dispatchers.IO. Together with the 100 ms above, the blocking wait is about 450 ms at most,
      // plus the synchronous setup.
      withTimeoutOrNull(timeMillis = 350) {
        allJobs.joinAll()
      }
    }

    // These are registered after the wait whether or not every scan has finished.
    ActivityLifecycleCallbackManager.initialize(
      hostApplication,
      mobileProtectConfig,
    )
    ClipboardExpirationService(hostApplication, mobileProtectConfig).init()

    // The anti-fraud entry point is reached by reflection. If that class or method is absent or
    // throws, only a debug line is logged and init completes.
    if (mobileProtectConfig.isAntifraudEnabled()) {
      try {
        Class.forName(decode(7081))
          .getDeclaredMethod(decode(7082))
          .invoke(null)
      } catch (e: Throwable) {
        Log.d(decode(7083), decode(7084))
      }
    }
  }

  /**
   * Set the user identifier and log an event if MobileProtect is already initialized.
   */
  @JvmStatic
  public fun setUserIdentifier(userIdentifier: String) {
    // The identifier is stored even before init. The event is logged only once an application is
    // known; otherwise init logs it.
    userData.userIdentifier = userIdentifier
    _hostApplication?.let { SdkEvent.logNewEvent(MPEvent.UserIdentifierSet, it) }
  }

  /**
   * Schedule the telemetry synchronization.
   */
  @Synchronized
  private fun startTelemetryServerSyncThread() {
    try {
      telemetryServerSynchronizer?.scheduleExecution()
    } catch (e: Exception) {
      // Falls back to a fixed message when the exception carries none.
      Log.d(decode(7088), e.message ?: decode(7089))
    }
  }

  /**
   * Force sending the telemetry events.
   */
  public fun forceSendTelemetryEvents() {
    // Does nothing before init has created the synchronizer.
    telemetryServerSynchronizer?.sendEvents()
  }

  /**
   * Set the MobileProtect Protection Callback method.
   *
   * This callback is used to report any threat event detected by MobileProtect.
   *
   * Only one protection callback can be registered at any given time, using this method again will replace the
   * previously set callback method.
   *
   * @param callback The client suspendable callback method
   * @param enableDryRunMode Flag to simulate corresponding RuntimeException. Default is false.
   *
   * @see RuntimeException
   * @see resetProtectionCallback
   */
  @JvmStatic
  @JvmOverloads
  public fun setProtectionCallback(callback: suspend (protectionName: String) -> Unit, enableDryRunMode: Boolean = false) {
    // Replaces any previous callback. The dry-run flag is stored alongside it and is read by
    // CrashHelper.
    CrashHelper.callback = callback
    CrashHelper.dryRun = enableDryRunMode
  }

  /**
   * Reset (de-register) the protection callback method.
   *
   * @see setProtectionCallback
   */
  @JvmStatic
  public fun resetProtectionCallback() {
    // Swaps in a no-op callback. The dry-run flag set earlier is left unchanged.
    CrashHelper.callback = EMPTY_SUSPENDABLE_CALLBACK
  }

  /**
   * Set the MobileProtect Events Callback method.
   *
   * This callback is used to report any event triggered by MobileProtect.
   * Only one events callback can be registered at any given time, using this method again will replace the previously set callback method.
   *
   * @param callback The client suspendable callback method
   * @param executeOnMainThread Whether to invoke the callback on the main thread. Default is true.
   *
   * @see resetEventsCallback
   */
  @JvmStatic
  public fun setEventsCallback(callback: suspend (eventName: String) -> Unit, executeOnMainThread: Boolean = true) {
    EventsCallback.callback = callback
    EventsCallback.invokeCallbackOnMainThread = executeOnMainThread
  }

  /**
   * Reset (de-register) the events callback method.
   *
   * @see setEventsCallback
   */
  @JvmStatic
  public fun resetEventsCallback() {
    // Swaps in a no-op callback. The main-thread flag set earlier is left unchanged.
    EventsCallback.callback = EMPTY_SUSPENDABLE_CALLBACK
  }

  /***** App Signature check *****/

  /**
   * Run the app signature hash check.
   *
   * If this method is not called, no app signature hash check will be performed.
   *
   * If the joined signatures hash of the app does not match [expectedHash], the mismatch is logged
   * and the repackaged app protection is applied if it is enabled.
   *
   * @param context context needed to calculate the hash and/or log an event
   * @param expectedHash The expected hash of the apk signature, or multiple joined hashes.
   */
  @JvmStatic
  public fun checkAppSignature(context: Context, expectedHash: String) {
    // If the hash cannot be computed, the check is skipped: no event is logged and no crash
    // happens.
    val appSignatureHash: String = context.getJoinedSignaturesHash() ?: return

    // Exact, case-sensitive string comparison, so expectedHash must match the joined format
    // character for character.
    if (expectedHash != appSignatureHash) {
      // A missing map entry counts as disabled.
      val enabled = _config.individualConfigMap[MobileProtectConfig.REPACKAGED_APP_PROTECTION]?.isEnabled == true

      SdkEvent.logNewEvent(
        MPEvent.AppSignatureMismatch.Detected(expectedHash, appSignatureHash),
        context
      )

      if (enabled) {
        SdkEvent.logNewEvent(
          MPEvent.AppSignatureMismatch.Blocked(expectedHash, appSignatureHash),
          context
        )
      }

      // The Detected event is always logged on a mismatch, and Blocked only when the protection is
      // enabled. CrashHelper then decides from the enabled flag.
      CrashHelper.crashIfNeeded(MobileProtectConfig.REPACKAGED_APP_PROTECTION, enabled)
    }
  }

  /***** GPS Jumping functions *****/

  /**
   * Starts the GPS Jumping detection method if MobileProtect is initialized and the location
   * permission is granted.
   */
  @JvmStatic
  public fun startGpsJumpingDetection() {
    val hostApplication = _hostApplication
    // Not initialized yet: logs and returns without starting detection.
    if (hostApplication == null) {
      Log.e(decode(7085), decode(7086))
      return
    }

    val locationPermissionGranted = LocationUtils.checkLocationPermission(hostApplication)
    if (!locationPermissionGranted) {
      Log.e(decode(7085), decode(7087))
      return
    }

    LocationChecks.startGpsJumpingDetection(hostApplication)
  }

  /**
   * Stops the GPS Jumping detection method if MobileProtect is initialized and the location
   * permission is granted.
   */
  @JvmStatic
  public fun stopGpsJumpingDetection() {
    // Unlike start, this returns silently when not initialized or when permission is missing.
    val hostApplication = _hostApplication ?: return

    if (LocationUtils.checkLocationPermission(hostApplication)) {
      LocationChecks.stopGpsJumpingDetection()
    }
  }

  /**
   * Sets the restriction Mode for provided RestrictedAreas.
   *
   * @see RestrictionMode
   * @see RestrictedArea
   */
  @JvmStatic
  public fun setRestrictedAreasMode(restrictionMode: RestrictionMode) {
    // Returns silently before init. Missing permission is logged instead.
    val hostApplication = _hostApplication ?: return

    if (LocationUtils.checkLocationPermission(hostApplication)) {
      LocationChecks.setRestrictedAreasMode(hostApplication, restrictionMode)
    } else {
      Log.e(decode(7078), decode(7079))
    }
  }

  /**
   * Get the current RestrictionMode.
   *
   * @see RestrictionMode
   */
  @JvmStatic
  public fun getRestrictedAreasMode(): RestrictionMode = LocationChecks.getRestrictedAreasMode()

  /**
   * Adds the list of [RestrictedArea] to the list of currently provided areas.
   *
   * @param restrictedAreas the list of [RestrictedArea]
   *
   * @return the result of adding the areas, -1 if MobileProtect is not initialized or the location permission is not granted
   */
  @JvmStatic
  public fun addRestrictedAreas(restrictedAreas: List<RestrictedArea>): Int {
    val hostApplication = _hostApplication
    if (hostApplication == null) {
      Log.e(decode(7052), decode(7053))
      // -1 is the "not initialized" result and shares the value used for a missing permission.
      return -1
    }

    val locationPermissionGranted = LocationUtils.checkLocationPermission(hostApplication)
    if (!locationPermissionGranted) {
      Log.e(decode(7052), decode(7054))
      return -1
    }

    return LocationChecks.addRestrictedAreas(hostApplication, restrictedAreas)
  }

  /**
   * Removes the list of [RestrictedArea] from the list of currently provided areas.
   *
   * @param restrictedAreaIds the list of [RestrictedArea] ids
   *
   * @return the result of removing the areas, -1 if MobileProtect is not initialized or the location permission is not granted
   */
  @JvmStatic
  public fun removeRestrictedAreas(restrictedAreaIds: List<String>): Int {
    val hostApplication = _hostApplication
    // Permission is only checked once an application is known. Both failures return -1 without
    // logging.
    if (hostApplication != null && LocationUtils.checkLocationPermission(hostApplication)) {
      return LocationChecks.removeRestrictedAreas(restrictedAreaIds)
    }

    return -1
  }
}
