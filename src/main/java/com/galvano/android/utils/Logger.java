package com.galvano.android.utils;

import android.util.Log;

import com.galvano.platform.LogLevel;

/**
 * Galvano's debug log. A line is formatted only when arguments are given, so text that holds '%'
 * may be passed alone; nothing is written below the configured level.
 */
public class Logger {

    private static final String TAG = "Galvano";
    private static LogLevel level = LogLevel.DEBUG;

    public static void setLogLevel(LogLevel logLevel) {
        level = logLevel;
    }

    public static LogLevel getLogLevel() {
        return level;
    }

    public static void d(String format, Object... args) {
        if (level.allows(LogLevel.DEBUG)) {
            Log.d(TAG, format(format, args));
        }
    }

    static String format(String format, Object... args) {
        return args == null || args.length == 0 ? format : String.format(format, args);
    }
}
