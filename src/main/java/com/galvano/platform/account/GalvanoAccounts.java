package com.galvano.platform.account;

/**
 * Addresses of Joyple's account API on the game's server.
 */
public class GalvanoAccounts {

    public static final String AUTHENTICATION_URI = "/joyple/auth/login";
    public static final String REISSUED_URI = "/joyple/auth/reissue";
    public static final String FACEBOOK_SERVICE_VERIFY_URI = "/joyple/service/facebook/verify";
    public static final String GOOGLE_SERVICE_VERIFY_URI = "/joyple/service/google/verify";
}
