package com.galvano.platform.account.exception.type;

/**
 * Joyple's own errors, each with its error code.
 */
public enum JoypleExceptionType {
    USER_LOGIN_CANCELED(-1001), FACEBOOK_ERROR(-1002), GOOGLE_ERROR(-1003), CONNECTION_ERROR(-1004);

    private final int code;

    JoypleExceptionType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
