/*
 * Gates Health Connect and Google health data client calls behind shouldBlock, which follows the
 * same steps as the EXIF hook but reads the HEALTH_ACCESS config entry. With no host application
 * or no entry the call is allowed, and an invoking class matched by the exception list is allowed
 * without events. Other callers log Requested, and only an enabled entry logs Blocked and returns
 * true. Each advice calls shouldBlock before proceeding; when it returns true, getClient and
 * getOrCreate throw IllegalStateException, isAvailable answers false and getSdkStatus answers 1,
 * covering Java static calls and Kotlin companion calls with and without default arguments. The
 * singleton is built in the static initializer and returned by aspectOf.
 */
package com.brisario.hooks;

import static strings.StringDecoder.decode;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.brisario.mobileprotect.IndividualConfig;
import com.brisario.mobileprotect.MobileProtect;
import com.brisario.mobileprotect.MobileProtectConfig;
import com.brisario.mobileprotect.model.MPEvent;
import com.brisario.mobileprotect.model.SdkEvent;

import java.util.HashMap;
import java.util.List;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.runtime.internal.AroundClosure;

import unnamed.MobileProtectLogging;

@Aspect
public class HealthDataHook {

  boolean shouldBlock() {
    Application hostApplication = MobileProtect._hostApplication;
    if (hostApplication == null) return false;
    IndividualConfig individualConfig =
            MobileProtect._config.getIndividualConfigMap().get(MobileProtectConfig.HEALTH_ACCESS);
    if (individualConfig == null) {
      MobileProtectLogging logging = MobileProtectLogging.aspectOf();
      String tag = decode(6982);
      String msg = decode(6983);
      // Logs directly through d_aroundBody1$advice with a null closure; that helper reads only tag
      // and msg, appends its decoded suffix to the tag and calls Log.d.
      d_aroundBody1$advice(this, tag, msg, logging, tag, msg, null);
      return false;
    }

    /* We determine the calling class */
    StackTraceElement[] userStack = Thread.currentThread().getStackTrace();
    // The caller is found from the stack of the thread running the hooked call; the decoded second
    // argument is passed to CallStackInspector unchanged.
    String invokingClassName = CallStackInspector.getInvokingClassName(userStack, decode(6984));

    HashMap<String, String> params = new HashMap<>();
    params.put(decode(6985), invokingClassName);
    params.put(decode(6986), decode(6987));
    /*
     * We verify if an entry of our exception list contains the
     * current invoker class
     */
    for (String excludedClass : individualConfig.getExceptionList()) {
      // An exception entry matches when it contains the caller's name as a substring, so the check
      // returns before any event is logged for listed callers.
      if (excludedClass.contains(invokingClassName)) {
        return false;
      }
    }

    /* At this point, the caller is not within the list of exceptions */
    SdkEvent.logNewEvent(new MPEvent.SensitiveApi.Requested(params), hostApplication);

    // With the entry disabled the Requested event is still written, so access is recorded but the
    // real call proceeds.
    if (!individualConfig.isEnabled()) {
      return false;
    }

    SdkEvent.logNewEvent(new MPEvent.SensitiveApi.Blocked(params), hostApplication);

    return true;
  }

  public static HealthDataHook ajc$perSingletonInstance;
  /**
   * Keeps whatever the singleton construction threw so aspectOf can attach it as the cause of
   * NoAspectBoundException.
   */
  private static java.lang.Throwable ajc$initFailureCause;

  public HealthDataHook() {}

  /**
   * Throws NoAspectBoundException instead of returning null when the static initializer failed to
   * create the instance.
   */
  public static HealthDataHook aspectOf() {
    if (ajc$perSingletonInstance == null) {
      throw new org.aspectj.lang.NoAspectBoundException(
          decode(6975), ajc$initFailureCause);
    }
    return ajc$perSingletonInstance;
  }

  public static boolean hasAspect() {
    return ajc$perSingletonInstance != null;
  }

  private static void ajc$postClinit() {
    ajc$perSingletonInstance = new HealthDataHook();
  }

  static {
    try {
      // Runs when the class initializes; catching Throwable keeps class loading from failing and
      // leaves ajc$perSingletonInstance null.
      ajc$postClinit();
    } catch (java.lang.Throwable e) {
      ajc$initFailureCause = e;
    }
  }

  private static final int
      d_aroundBody0(
          HealthDataHook m, String ajc$arg0, String ajc$arg1) {
    return Log.d(ajc$arg0, ajc$arg1);
  }

  /* Debug log with the logging aspect's tag suffix appended */
  private static final int
      d_aroundBody1$advice(
          HealthDataHook m,
          String ajc$arg0,
          String ajc$arg1,
          MobileProtectLogging ajc$arg2,
          String tag,
          String msg,
          AroundClosure ajc$aroundClosure) {
    return d_aroundBody0(
        m,
        tag + decode(6976),
        msg);
  }

  @Around("call(static com.google.android.libraries.healthdata.HealthDataClient com.google.android.libraries.healthdata.HealthDataService.getClient(android.content.Context)) && args(context)")
  public Object aroundHealthDataServiceGetClient(
      final ProceedingJoinPoint joinPoint, Context context) throws Throwable {

    // Blocking throws before proceed, so the real getClient never runs and callers see
    // IllegalStateException rather than a client.
    if (shouldBlock()) {
      throw new IllegalStateException(decode(6980));
    }
    return joinPoint.proceed(joinPoint.getArgs());
  }

  @Around("call(static com.google.android.libraries.healthdata.HealthDataClient com.google.android.libraries.healthdata.HealthDataService.getClient(android.content.Context, String, String, String)) && args(context, clientName, servicePackageName, bindAction)")
  public Object aroundHealthDataServiceGetClient(
      final ProceedingJoinPoint joinPoint,
      Context context,
      java.lang.String clientName,
      java.lang.String servicePackageName,
      java.lang.String bindAction)
      throws Throwable {

    if (shouldBlock()) {
      throw new IllegalStateException(decode(6981));
    }
    return joinPoint.proceed(joinPoint.getArgs());
  }

  /*
   * Used to find out whether the Health Connect API can be used or not;
   * reports it as unavailable when blocked
   */
  @Around("call(static boolean androidx.health.connect.client.HealthConnectClient.isAvailable(android.content.Context, java.util.List<String>)) && args(context, providerPackageNames)")
  public Object aroundHealthConnectIsAvailable(
      final ProceedingJoinPoint joinPoint, Context context, List<String> providerPackageNames)
      throws Throwable {

    if (shouldBlock()) {
      return false;
    }

    // proceed receives the original arguments, so the provider list reaches the real isAvailable
    // unchanged.
    return joinPoint.proceed(joinPoint.getArgs());
  }

  @Around("call(static boolean androidx.health.connect.client.HealthConnectClient.isAvailable(android.content.Context)) && args(context)")
  public Object aroundHealthConnectIsAvailable(
      final ProceedingJoinPoint joinPoint, Context context) throws Throwable {

    // Gives the same false answer as the list overload so both isAvailable entry points agree.
    if (shouldBlock()) {
      return false;
    }

    return joinPoint.proceed(joinPoint.getArgs());
  }

  /**
   * Kotlin default-argument calls reach the companion's static getSdkStatus$default, a different
   * method name that the plain getSdkStatus pointcuts below would not match, so each form needs
   * its own advice.
   */
  @Around("call(static int androidx.health.connect.client.HealthConnectClient.Companion.getSdkStatus$default(..))")
  public Object aroundHealthConnectGetSdkStatusKotlinWithDefaultArgument(
      final ProceedingJoinPoint joinPoint) throws Throwable {

    if (shouldBlock()) {
      // Returns the constant 1 in place of the real status, as do the other two getSdkStatus
      // advices.
      return 1;
    }

    return joinPoint.proceed(joinPoint.getArgs());
  }

  @Around("call(int androidx.health.connect.client.HealthConnectClient.Companion.getSdkStatus(..))")
  public Object aroundHealthConnectGetSdkStatusKotlinWithoutDefaultArgument(
      final ProceedingJoinPoint joinPoint) throws Throwable {

    if (shouldBlock()) {
      return 1;
    }

    return joinPoint.proceed(joinPoint.getArgs());
  }

  @Around("call(static int androidx.health.connect.client.HealthConnectClient.getSdkStatus(..))")
  public Object aroundHealthConnectGetSdkStatusJava(final ProceedingJoinPoint joinPoint)
      throws Throwable {

    if (shouldBlock()) {
      return 1;
    }

    return joinPoint.proceed(joinPoint.getArgs());
  }

  /*
   * Used to get or create the Health Connect client instance;
   * throws an exception when blocked
   */
  @Around("call(static androidx.health.connect.client.HealthConnectClient androidx.health.connect.client.HealthConnectClient.Companion.getOrCreate$default(..))")
  public Object aroundHealthConnectGetOrCreateKotlinWithDefaultArgument(
      final ProceedingJoinPoint joinPoint) throws Throwable {

    if (shouldBlock()) {
      throw new IllegalStateException(decode(6978));
    }

    return joinPoint.proceed(joinPoint.getArgs());
  }

  @Around("call(androidx.health.connect.client.HealthConnectClient androidx.health.connect.client.HealthConnectClient.Companion.getOrCreate(..))")
  public Object aroundHealthConnectGetOrCreateKotlinWithoutDefaultArgument(
      final ProceedingJoinPoint joinPoint) throws Throwable {

    if (shouldBlock()) {
      throw new IllegalStateException(decode(6979));
    }

    return joinPoint.proceed(joinPoint.getArgs());
  }

  @Around("call(static androidx.health.connect.client.HealthConnectClient androidx.health.connect.client.HealthConnectClient.getOrCreate(..))")
  public Object aroundHealthConnectGetOrCreateJava(final ProceedingJoinPoint joinPoint)
      throws Throwable {

    // Same blocked outcome as both companion getOrCreate forms, each with its own decoded message.
    if (shouldBlock()) {
      throw new IllegalStateException(decode(6977));
    }

    return joinPoint.proceed(joinPoint.getArgs());
  }
}
