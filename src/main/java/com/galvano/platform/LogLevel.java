package com.galvano.platform;

/**
 * How much the SDK logs; a level allows itself and every level below it.
 */
public enum LogLevel {
    NONE(0), ERROR(1), INFO(2), DEBUG(3);

    private final int code;

    LogLevel(int code) {
        this.code = code;
    }

    public boolean allows(LogLevel level) {
        return code >= level.code;
    }

    /**
     * NONE for a code that names no level.
     */
    public static LogLevel valueOf(int code) {
        for (LogLevel level : values()) {
            if (level.code == code) {
                return level;
            }
        }
        return NONE;
    }
}
