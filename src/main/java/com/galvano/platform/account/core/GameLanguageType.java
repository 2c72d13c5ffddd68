package com.galvano.platform.account.core;

/**
 * The languages a game can ask Joyple's requests and pages for.
 */
public enum GameLanguageType {
    KOREAN(1), ENGLISH(2), JAPANESE(3), CHINESE_TRADITIONAL(4), CHINESE_SIMPLIFIED(5);

    private final int code;

    GameLanguageType(int code) {
        this.code = code;
    }

    /**
     * Null for a code that names no language.
     */
    public static GameLanguageType valueOf(int code) {
        for (GameLanguageType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return null;
    }
}
