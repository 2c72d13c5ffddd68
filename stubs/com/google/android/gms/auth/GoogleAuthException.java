package com.google.android.gms.auth;

/**
 * Stand-in for Play services' GoogleAuthException: a token request that was refused.
 */
public class GoogleAuthException extends Exception {

    public GoogleAuthException(String message) {
        super(message);
    }
}
