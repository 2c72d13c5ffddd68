package com.google.android.gms.auth;

/**
 * Stand-in for Play services' UserRecoverableAuthException: a refusal the user could resolve.
 */
public class UserRecoverableAuthException extends GoogleAuthException {

    public UserRecoverableAuthException(String message) {
        super(message);
    }
}
