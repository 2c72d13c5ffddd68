package com.galvano.platform.account.core;

/**
 * The views of Joyple's profile page.
 */
public enum JoypleProfileViewType {
    PROFILE(1), EMAIL_PASSWORD(2), LINKED_ACCOUNTS(3), WITHDRAW(4);

    private final int code;

    JoypleProfileViewType(int code) {
        this.code = code;
    }

    /**
     * Null for a code that names no view.
     */
    public static JoypleProfileViewType valueOf(int code) {
        for (JoypleProfileViewType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return null;
    }
}
