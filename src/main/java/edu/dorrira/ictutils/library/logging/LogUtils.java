/*
 * Builds one log tag per class and forwards messages to android.util.Log at debug, verbose,
 * warning or error level, with or without a throwable. Callers make a tag once with makeLogTag and
 * pass it to each logging call.
 */
package edu.dorrira.ictutils.library.logging;

import android.util.Log;

/**
 * Log helpers: one tag per class, and messages written to the Android log at the named level.
 */
public class LogUtils {

    private static final String LOG_PREFIX = "ictutils_";
    private static final int MAX_LOG_TAG_LENGTH = 23;

    public static String makeLogTag(Class<?> cls) {
        String tag = LOG_PREFIX + cls.getSimpleName();
        // Keeps tags within 23 characters. The 9-character prefix leaves 14 for the class name, so
        // AbstractTaskLoader becomes "ictutils_AbstractTaskLo".
        return tag.length() > MAX_LOG_TAG_LENGTH ? tag.substring(0, MAX_LOG_TAG_LENGTH) : tag;
    }

    public static void LOGD(final String tag, String message) {
        Log.d(tag, message);
    }

    public static void LOGD(final String tag, String message, Throwable cause) {
        Log.d(tag, message, cause);
    }

    public static void LOGV(final String tag, String message) {
        Log.v(tag, message);
    }

    public static void LOGW(final String tag, String message) {
        Log.w(tag, message);
    }

    public static void LOGE(final String tag, String message) {
        Log.e(tag, message);
    }

    public static void LOGE(final String tag, String message, Throwable cause) {
        Log.e(tag, message, cause);
    }
}
