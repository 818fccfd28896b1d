/*
 * Guards two device identifier reads: GMS getAdvertisingIdInfo and Settings.Secure.getString for
 * one decoded setting name. Both advices inline the steps the other hooks keep in shouldBlock,
 * reading the DEVICE_IDENTIFIERS config entry. With no host application, no entry or a listed
 * caller they proceed without events. Otherwise they log Requested, proceed if the entry is
 * disabled, and else log Blocked and return a substitute built from decoded strings instead of the
 * real value. Debug messages go through three wrapper methods that each append their own decoded
 * suffix to the tag before calling Log.d.
 */
package com.brisario.hooks;

import static strings.StringDecoder.decode;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.util.Log;

import com.brisario.mobileprotect.IndividualConfig;
import com.brisario.mobileprotect.MobileProtect;
import com.brisario.mobileprotect.MobileProtectConfig;
import com.brisario.mobileprotect.model.MPEvent;
import com.brisario.mobileprotect.model.SdkEvent;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.HashMap;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.runtime.internal.AroundClosure;

import unnamed.MobileProtectLogging;

@Aspect
public class IdentifiersHook {

  public IdentifiersHook() {}

  /**
   * Hands out the instance made in the static initializer; if it was never built, throws
   * NoAspectBoundException with the stored failure as cause.
   */
  public static IdentifiersHook aspectOf() {
    if (ajc$perSingletonInstance == null) {
      throw new org.aspectj.lang.NoAspectBoundException(
          decode(6035), ajc$initFailureCause);
    }
    return ajc$perSingletonInstance;
  }

  /* Hook that blocks Advertising ID from GMS */
  @Around("call(static com.google.android.gms.ads.identifier.AdvertisingIdClient.Info com.google.android.gms.ads.identifier.AdvertisingIdClient.getAdvertisingIdInfo(android.content.Context)) && args(context)")
  public Object aroundAdvertisingId(final ProceedingJoinPoint joinPoint, Context context)
      throws Throwable {

    // Every advertising ID call writes this debug line first, before the host application or
    // config is checked.
    MobileProtectLogging logging = MobileProtectLogging.aspectOf();
    String tag = decode(6039);
    String msg = decode(6040);
    logAdvertisingIdCall(this, tag, msg, logging, tag, msg, null);
    Application hostApplication = MobileProtect._hostApplication;
    if (hostApplication == null) {

      // Without a host application the real lookup runs and no events are written.
      return joinPoint.proceed(joinPoint.getArgs());
    }
    IndividualConfig individualConfig =
            MobileProtect._config
                .getIndividualConfigMap()
                .get(MobileProtectConfig.DEVICE_IDENTIFIERS);

    if (individualConfig == null) {

      MobileProtectLogging missingConfigLogging = MobileProtectLogging.aspectOf();
      String missingConfigTag = decode(6041);
      String missingConfigMsg = decode(6042);
      logAdvertisingIdMissingConfig(
          this,
          missingConfigTag,
          missingConfigMsg,
          missingConfigLogging,
          missingConfigTag,
          missingConfigMsg,
          null);

      // A missing DEVICE_IDENTIFIERS entry logs a debug message and lets the lookup run.
      return joinPoint.proceed(joinPoint.getArgs());
    }

    /* We determine the calling class */
    StackTraceElement[] userStack = Thread.currentThread().getStackTrace();

    String caller = CallStackInspector.getInvokingClassName(userStack, decode(6043));
    for (String excludedClass : individualConfig.getExceptionList()) {
      // Substring match on the exception entry, checked before params are built, so an excluded
      // caller produces no Requested or Blocked event.
      if (excludedClass.contains(caller)) {

        return joinPoint.proceed(joinPoint.getArgs());
      }
    }

    HashMap<String, String> params = new HashMap<>();
    params.put(decode(6044), decode(6045));
    params.put(decode(6046), caller);

    SdkEvent.logNewEvent(new MPEvent.SensitiveApi.Requested(params), hostApplication);

    if (!individualConfig.isEnabled()) {

      // Disabled entry: the Requested event stays recorded and the real advertising ID is
      // returned.
      return joinPoint.proceed(joinPoint.getArgs());
    }

    SdkEvent.logNewEvent(new MPEvent.SensitiveApi.Blocked(params), hostApplication);
    // The replacement Info is built from a decoded ID string, with false as its limit-ad-tracking
    // flag, and the real client is never called.
    return new AdvertisingIdClient.Info(decode(6047), false);
  }

  private static final int logDebugMissingConfig(
      IdentifiersHook m, String ajc$arg0, String ajc$arg1) {
    return Log.d(ajc$arg0, ajc$arg1);
  }

  /**
   * Appends this path's decoded suffix to the tag and logs through logDebug, returning Log.d's
   * result.
   */
  private static final int
      logAdvertisingIdCall(
          IdentifiersHook m,
          String ajc$arg0,
          String ajc$arg1,
          MobileProtectLogging ajc$arg2,
          String tag,
          String msg,
          AroundClosure ajc$aroundClosure) {
    return logDebug(
        m,
        tag + decode(6036),
        msg);
  }

  private static final int
      logAdvertisingIdMissingConfig(
          IdentifiersHook m,
          String ajc$arg0,
          String ajc$arg1,
          MobileProtectLogging ajc$arg2,
          String tag,
          String msg,
          AroundClosure ajc$aroundClosure) {
    return logDebugMissingConfig(
        m,
        tag + decode(6037),
        msg);
  }

  private static final int
      logAndroidIdMissingConfig(
          IdentifiersHook m,
          String ajc$arg0,
          String ajc$arg1,
          MobileProtectLogging ajc$arg2,
          String tag,
          String msg,
          AroundClosure ajc$aroundClosure) {
    return logDebugAndroidId(
        m,
        tag + decode(6038),
        msg);
  }

  private static final int logDebugAndroidId(
      IdentifiersHook m, java.lang.String ajc$arg0, java.lang.String ajc$arg1) {
    return Log.d(ajc$arg0, ajc$arg1);
  }

  private static final int logDebug(
      IdentifiersHook m,
      java.lang.String ajc$arg0,
      java.lang.String ajc$arg1) {
    return Log.d(ajc$arg0, ajc$arg1);
  }

  /* Hook on Settings.Secure.getString */
  @Around("call(static String android.provider.Settings.Secure.getString(android.content.ContentResolver, String)) && args(contentResolver, name)")
  public Object aroundAndroidId(
      final ProceedingJoinPoint joinPoint,
      ContentResolver contentResolver,
      String name)
      throws Throwable {

    // equals is called on name, so a null name throws NullPointerException; any other setting name
    // skips all checks and proceeds untouched.
    if (name.equals(decode(6048))) {
      Application hostApplication = MobileProtect._hostApplication;
      if (hostApplication == null) {
        return joinPoint.proceed(joinPoint.getArgs());
      }
      IndividualConfig individualConfig =
              MobileProtect._config
                  .getIndividualConfigMap()
                  .get(MobileProtectConfig.DEVICE_IDENTIFIERS);

      if (individualConfig == null) {

        MobileProtectLogging logging = MobileProtectLogging.aspectOf();
        String tag = decode(6049);
        String msg = decode(6050);
        logAndroidIdMissingConfig(this, tag, msg, logging, tag, msg, null);
        // A missing config on this path only logs and proceeds, matching the advertising ID path.
        return joinPoint.proceed(joinPoint.getArgs());
      }

      /* We determine the calling class */
      StackTraceElement[] userStack = Thread.currentThread().getStackTrace();
      // Same caller lookup and substring exception test as the advertising ID path.
      String caller = CallStackInspector.getInvokingClassName(userStack, decode(6051));
      for (String excludedClass : individualConfig.getExceptionList()) {
        if (excludedClass.contains(caller)) {
          return joinPoint.proceed(joinPoint.getArgs());
        }
      }

      HashMap<String, String> params = new HashMap<>();
      params.put(decode(6052), decode(6053));
      params.put(decode(6054), caller);

      SdkEvent.logNewEvent(new MPEvent.SensitiveApi.Requested(params), hostApplication);

      // When disabled, the event log keeps the Requested entry and the resolver is queried
      // normally.
      if (!individualConfig.isEnabled()) {

        return joinPoint.proceed(joinPoint.getArgs());
      }

      SdkEvent.logNewEvent(new MPEvent.SensitiveApi.Blocked(params), hostApplication);
      // Blocked reads receive this decoded string in place of the stored setting value.
      return decode(6055);
    }

    return joinPoint.proceed(joinPoint.getArgs());
  }

  static {
    try {
      // Builds the singleton during class initialization; a thrown error is stored for aspectOf
      // instead of breaking class loading.
      ajc$postClinit();
    } catch (java.lang.Throwable e) {
      ajc$initFailureCause = e;
    }
  }

  private static void ajc$postClinit() {
    ajc$perSingletonInstance = new IdentifiersHook();
  }

  public static boolean hasAspect() {
    return ajc$perSingletonInstance != null;
  }

  public static IdentifiersHook ajc$perSingletonInstance;
  private static java.lang.Throwable ajc$initFailureCause;
}
