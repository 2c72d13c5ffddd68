package com.galvano.platform.account.exception;

/**
 * A misuse of Joyple's API, such as a missing argument or client secret.
 */
public class JoypleRuntimeException extends RuntimeException {

    public JoypleRuntimeException(String message) {
        super(message);
    }
}
