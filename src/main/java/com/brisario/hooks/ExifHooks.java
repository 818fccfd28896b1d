/*
 * Intercepts calls to androidx ExifInterface's getAttribute and both getLatLong overloads, and
 * uses shouldBlock to decide whether the real call runs. shouldBlock reads the shared
 * MobileProtect host application and its EXIF_LOCATION config entry, then finds the invoking class
 * from the current stack. Callers on the exception list go through; for others it logs a Requested
 * event, and only when the entry is enabled does it log Blocked and return true. Blocked calls get
 * a substitute result: null for a listed tag, {0.0, 0.0} for getLatLong(), and false for
 * getLatLong(float[]). The single instance is created during class initialization and handed out
 * by aspectOf.
 */
package com.brisario.hooks;

import static strings.StringDecoder.decode;

import android.app.Application;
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

import unnamed.MobileProtectLogging;

@Aspect
public class ExifHooks {

  public static ExifHooks ajc$perSingletonInstance;
  /**
   * Compared with List.contains, so a tag must match an entry exactly, including case.
   */
  static List<String> disallowedGpsTags =
      List.of(
          decode(1654),
          decode(1655),
          decode(1656),
          decode(1657),
          decode(1658),
          decode(1659),
          decode(1660),
          decode(1661),
          decode(1662),
          decode(1663),
          decode(1664),
          decode(1665),
          decode(1666),
          decode(1667),
          decode(1668),
          decode(1669),
          decode(1670),
          decode(1671),
          decode(1672),
          decode(1673),
          decode(1674),
          decode(1675),
          decode(1676),
          decode(1677),
          decode(1678),
          decode(1679),
          decode(1680),
          decode(1681),
          decode(1682),
          decode(1683),
          decode(1684),
          decode(1685),
          decode(1686));
  private static Throwable ajc$initFailureCause;

  static {
    try {
      // Creating the singleton here lets class loading finish even if construction throws; the
      // failure is kept in ajc$initFailureCause and reported later by aspectOf.
      ajc$postClinit();
    } catch (Throwable e) {
      ajc$initFailureCause = e;
    }
  }

  public ExifHooks() {}

  boolean shouldBlock() {
    Application hostApplication = MobileProtect._hostApplication;
    // Before MobileProtect has a host application, nothing is checked or logged and every hooked
    // call goes through.
    if (hostApplication == null) return false;
    IndividualConfig individualConfig =
            MobileProtect._config.getIndividualConfigMap().get(MobileProtectConfig.EXIF_LOCATION);

    // Without an EXIF_LOCATION entry the call is allowed; a debug message is passed to the logging
    // aspect's around advice with a closure holding this, the tag and the message.
    if (individualConfig == null) {

      /* Debug log routed through the logging aspect */
      MobileProtectLogging logging = MobileProtectLogging.aspectOf();
      Object[] arg_arr = new Object[3];
      arg_arr[0] = this;
      String tag = decode(1688);
      arg_arr[1] = tag;
      String msg = decode(1689);
      arg_arr[2] = msg;

      logging.ajc$around$MobileProtectLogging$5$8a6434b9(
          tag, msg, new ExifHooks$AjcClosure1(arg_arr));
      return false;
    }

    /* We determine the calling class */
    StackTraceElement[] userStack = Thread.currentThread().getStackTrace();
    String invokingClassName = CallStackInspector.getInvokingClassName(userStack, decode(1690));

    HashMap<String, String> params = new HashMap<>();
    params.put(decode(1691), invokingClassName);
    params.put(decode(1692), decode(1693));

    /*
     * We verify if an entry of our exception list contains the
     * current invoker class
     */
    for (String excludedClass : individualConfig.getExceptionList()) {
      // Substring test on the exception entry: an entry "com.example.FooBar" lets a caller named
      // "com.example.Foo" through, and no event is logged for it.
      if (excludedClass.contains(invokingClassName)) {
        return false;
      }
    }

    /* At this point, the caller is not within the list of exceptions */
    SdkEvent.logNewEvent(new MPEvent.SensitiveApi.Requested(params), hostApplication);

    // A disabled entry still leaves the Requested event logged, so the access is recorded but
    // allowed.
    if (!individualConfig.isEnabled()) {
      return false;
    }

    SdkEvent.logNewEvent(new MPEvent.SensitiveApi.Blocked(params), hostApplication);

    return true;
  }

  public static ExifHooks aspectOf() {
    if (ajc$perSingletonInstance == null) {
      throw new org.aspectj.lang.NoAspectBoundException(
          decode(1687), ajc$initFailureCause);
    }
    return ajc$perSingletonInstance;
  }

  public static boolean hasAspect() {
    return ajc$perSingletonInstance != null;
  }

  private static void ajc$postClinit() {
    ajc$perSingletonInstance = new ExifHooks();
  }

  static final int d_aroundBody0(
      ExifHooks m,
      String ajc$arg0,
      String ajc$arg1) {
    return Log.d(ajc$arg0, ajc$arg1);
  }

  /**
   * Hook on ExifInterface.getAttribute for the disallowed tags
   */
  @Around("call(String androidx.exifinterface.media.ExifInterface.getAttribute(String)) && args(tag)")
  public Object aroundGetAttribute(
      final ProceedingJoinPoint joinPoint, java.lang.String tag)
      throws Throwable {

    // Tags outside the list skip shouldBlock entirely, so they never log events; List.of throws
    // NullPointerException on contains(null), so a null tag fails here.
    if (disallowedGpsTags.contains(tag)) {
      if (!shouldBlock()) {
        return joinPoint.proceed(joinPoint.getArgs());
      }

      return null;

    } else {

      return joinPoint.proceed(joinPoint.getArgs());
    }
  }

  @Around("call(double[] androidx.exifinterface.media.ExifInterface.getLatLong())")
  public Object aroundGetLatLong(final ProceedingJoinPoint joinPoint)
      throws Throwable {

    if (!shouldBlock()) {
      return joinPoint.proceed();
    }

    return new double[] {0.0, 0.0};
  }

  @Around("call(boolean androidx.exifinterface.media.ExifInterface.getLatLong(float[])) && args(output)")
  public Object aroundGetLatLong(
      final ProceedingJoinPoint joinPoint, float[] output) throws Throwable {

    if (!shouldBlock()) {
      return joinPoint.proceed();
    }

    return false;
  }
}
