/*
 * Every method has an empty body, so calls evaluate their arguments but produce no output, and the
 * varargs overloads never format fmt.
 */
package com.dalderel.PowerMatrix_Android.utils;

/**
 * Logging facade; all calls are no-ops in this build.
 */
public class DebugLog {

    public static void d(final String tag, final String fmt, final Object... args) {
    }

    public static void d(final String tag, final String text) {
    }

    public static void e(final String tag, final String fmt, final Object... args) {
    }

    public static void e(final String tag, final String text) {
    }

    public static void i(final String tag, final String fmt, final Object... args) {
    }

    public static void i(final String tag, final String text) {
    }

    public static void v(final String tag, final String fmt, final Object... args) {
    }

    public static void v(final String tag, final String text) {
    }

    public static void w(final String tag, final String fmt, final Object... args) {
    }

    public static void w(final String tag, final String text) {
    }
}
