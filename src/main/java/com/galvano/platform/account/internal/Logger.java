/*
 * Sends Joyple's debug, info and error lines to Android's log under the Joyple tag. Each method
 * first asks whether the Galvano log level allows its own level, so a line that is not allowed is
 * never formatted.
 */
package com.galvano.platform.account.internal;

import android.util.Log;

import com.galvano.platform.LogLevel;

/**
 * Joyple's log, at the level set for Galvano's log. A line is formatted only when arguments are
 * given.
 */
public class Logger {

    private static final String TAG = "Joyple";

    public static void d(String format, Object... args) {
        if (allows(LogLevel.DEBUG)) {
            Log.d(TAG, format(format, args));
        }
    }

    public static void i(String format, Object... args) {
        if (allows(LogLevel.INFO)) {
            Log.i(TAG, format(format, args));
        }
    }

    public static void e(Throwable throwable, String format, Object... args) {
        if (allows(LogLevel.ERROR)) {
            Log.e(TAG, format(format, args), throwable);
        }
    }

    private static boolean allows(LogLevel level) {
        return com.galvano.android.utils.Logger.getLogLevel().allows(level);
    }

    private static String format(String format, Object... args) {
        // With no arguments the text goes out as it is, so a message such as "done 100%" never
        // reaches String.format, which would throw on the lone percent sign.
        return args.length == 0 ? format : String.format(format, args);
    }
}
