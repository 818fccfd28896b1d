/*
 * Inspects stack traces in three ways: a substring search for a class name, a text rendering of a
 * trace with some frames dropped, and a search for the first frame whose class is outside a larger
 * prefix list. The prefix arrays are built once when the class loads, and the second array reuses
 * entries 3 to 8 of the first. ContentResolverHook passes Thread.currentThread().getStackTrace()
 * to getInvokingClassName and matches the returned name against per-feature exception lists.
 */
package com.brisario.hooks;

import android.util.Log;

import com.brisario.mobileprotect.MobileProtect;

import strings.StringDecoder;

public abstract class CallStackInspector {

    @SuppressWarnings("WeakerAccess")
    public static final String _UNKNOWN_CLASS_NAME = null;

    static {
        // Java runs static initializers in source order, so this call completes before the decode
        // calls that build the arrays below.
        StringDecoder.initStaticFields(CallStackInspector.class, 119);
    }

    /**
     * Prefixes used by sanitizeCallStack; PACKAGE_NAMES_BLACKLIST refers to entries 3 to 8 by
     * position, so reordering or removing entries here changes that list as well.
     */
    private static final String[] STACKTRACE_NAMES_BLOCKLIST = {
        StringDecoder.decode(1722),
        StringDecoder.decode(1723),
        StringDecoder.decode(1724),
        StringDecoder.decode(1725),
        StringDecoder.decode(1726),
        StringDecoder.decode(1727),
        StringDecoder.decode(1728),
        StringDecoder.decode(1729),
        StringDecoder.decode(1730)
    };

    // Several prefixes are shared with STACKTRACE_NAMES_BLOCKLIST
    private static final String[] PACKAGE_NAMES_BLACKLIST = {
            StringDecoder.decode(1731),
            STACKTRACE_NAMES_BLOCKLIST[3],
            STACKTRACE_NAMES_BLOCKLIST[4],
            StringDecoder.decode(1732),
            StringDecoder.decode(1733),
            STACKTRACE_NAMES_BLOCKLIST[5],
            STACKTRACE_NAMES_BLOCKLIST[6],
            STACKTRACE_NAMES_BLOCKLIST[7],
            StringDecoder.decode(1734),
            StringDecoder.decode(1735),
            StringDecoder.decode(1736),
            StringDecoder.decode(1737),
            StringDecoder.decode(1738),
            StringDecoder.decode(1739),
            StringDecoder.decode(1740),
            StringDecoder.decode(1741),
            StringDecoder.decode(1742),
            StringDecoder.decode(1743),
            StringDecoder.decode(1744),
            StringDecoder.decode(1745),
            StringDecoder.decode(1746),
            StringDecoder.decode(1747),
            StringDecoder.decode(1748),
            StringDecoder.decode(1749),
            StringDecoder.decode(1750),
            StringDecoder.decode(1751),
            StringDecoder.decode(1752),
            StringDecoder.decode(1753),
            StringDecoder.decode(1754),
            StringDecoder.decode(1755),
            StringDecoder.decode(1756),
            StringDecoder.decode(1757),
            StringDecoder.decode(1758),
            StringDecoder.decode(1759),
            StringDecoder.decode(1760),
            StringDecoder.decode(1761),
            StringDecoder.decode(1762),
            StringDecoder.decode(1763),
            StringDecoder.decode(1764),
            StringDecoder.decode(1765),
            StringDecoder.decode(1766),
            StringDecoder.decode(1767),
            StringDecoder.decode(1768),
            StringDecoder.decode(1769),
            StringDecoder.decode(1770),
            StringDecoder.decode(1771),
            STACKTRACE_NAMES_BLOCKLIST[8],
            StringDecoder.decode(1772),
    };

    private static String TAG;

    /**
     * Returns false for a null or empty trace, and the loop stops before the final element. A
     * one-element trace therefore always returns false, and for [x.A, y.B] with className "B" only
     * index 0 is checked, so the result is false. A null className makes String.contains throw.
     */
    @SuppressWarnings("WeakerAccess")
    public static boolean isClassPresentInTrace(StackTraceElement[] inputStackTraceElements,
                                         String className) {
        // Check if className is present in the given stacktrace.
        // The match is partial: in the stacktrace, the class name must contain the given className.

        if (inputStackTraceElements == null || inputStackTraceElements.length == 0) {
            Log.d(
                StringDecoder.decode(1783),
                TAG + StringDecoder.decode(1782)
            );
            return false;
        }

        // Ignore last element of stack trace (self), no need to check it
        for (int i = 0; i < inputStackTraceElements.length - 1; i++) {
            StackTraceElement stackTraceElement = inputStackTraceElements[i];
            String stackClassName = stackTraceElement.getClassName();

            // The match is by substring, so "Foo" matches "com.app.FooBar" as well as
            // "com.app.Foo".
            if (stackClassName.contains(className)) {
                return true;
            }
        }

        return false;
    }

    /**
     * A frame is dropped when its class name starts with any blocklist entry; an empty trace
     * yields an empty string, and a null array throws in the for-each.
     */
    public static String sanitizeCallStack(StackTraceElement[] traceElements) {
        StringBuilder result = new StringBuilder();
        for (StackTraceElement element : traceElements) {
            String className = element.getClassName();

            boolean isBlacklisted = false;
            for (String packFilter : STACKTRACE_NAMES_BLOCKLIST) {
                if (className.startsWith(packFilter)) {
                    isBlacklisted = true;
                    break;
                }
            }

            if (isBlacklisted) {
                continue;
            }

            // The separator is placed before each kept frame, so the result starts with it and has
            // none at the end.
            result.append(System.getProperty(StringDecoder.decode(1784)));
            result.append(element.toString());
        }
        return result.toString();
    }

    /**
     * Scans from index 0 and returns the first class name that starts with no
     * PACKAGE_NAMES_BLACKLIST entry. The default name is returned for a null or empty trace and
     * when every frame is filtered.
     */
    public static String getInvokingClassName(StackTraceElement[] inputStackTraceElements,
                                          String classFilter) {
        // Return the first class name from the stack trace, except for the ones starting with the package name blacklist
        String defaultClassName = StringDecoder.decode(1775);

        if (inputStackTraceElements == null || inputStackTraceElements.length == 0) {
            return defaultClassName;
        }

        // hostPackageName only feeds the log message at the end of the method.
        String hostPackageName = MobileProtect._hostApplication != null
            ? MobileProtect._hostApplication.getPackageName()
            : StringDecoder.decode(1776);

        for (StackTraceElement stackTraceElement : inputStackTraceElements) {
            String className = stackTraceElement.getClassName();

            if (className.contains(classFilter)) {
                // We found classFilter
            }

            boolean isBlacklisted = false;
            for (String packFilter : PACKAGE_NAMES_BLACKLIST) {
                // One exact class name stays eligible even when it starts with a listed prefix, so
                // that frame is returned rather than skipped.
                if (className.startsWith(packFilter) &&
                    !className.equals(StringDecoder.decode(1781))
                ) {
                    isBlacklisted = true;
                    break;
                }
            }

            // Return the first element that is not blacklisted
            if (!isBlacklisted) {
                // Example: if frames 0 and 1 start with listed prefixes and frame 2 does not,
                // frame 2's class name is returned and nothing is logged.
                return className;
            }
        }

        // Reached the end of the list without a match: check the last element.
        StackTraceElement lastStackTraceElement =
            inputStackTraceElements[inputStackTraceElements.length - 1];
        String lastClassName = lastStackTraceElement.getClassName();
        // Control reaches this point only when every frame was filtered. Both this branch and the
        // fall-through return defaultClassName; they differ only in whether the debug line is
        // written.
        if (lastClassName.contains(StringDecoder.decode(1777))) {
            if (!isClassPresentInTrace(inputStackTraceElements,StringDecoder.decode(1778))) {
                return defaultClassName;
            }
        }

        // Nothing outside the blacklist was found, so return the default class name.
        Log.d(
            StringDecoder.decode(1780),
            TAG + StringDecoder.decode(1779) + hostPackageName
        );
        return defaultClassName;
    }
}
