package com.galvano.platform.account.core;

/**
 * The ways to log in; the login type is the code Unity and the server use.
 */
public enum AuthType {
    JOYPLE(1), FACEBOOK(2), GOOGLE(3), NAVER(4), TWITTER(5), REFRESH_TOKEN(6);

    private final int loginType;

    AuthType(int loginType) {
        this.loginType = loginType;
    }

    public int getLoginType() {
        return loginType;
    }

    /**
     * Null for a code that names no type.
     */
    public static AuthType valueOf(int loginType) {
        for (AuthType type : values()) {
            if (type.loginType == loginType) {
                return type;
            }
        }
        return null;
    }
}
