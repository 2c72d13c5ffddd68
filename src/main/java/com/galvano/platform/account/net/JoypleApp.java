package com.galvano.platform.account.net;

/**
 * Addresses of Joyple's app API on the game's server.
 */
public class JoypleApp {

    /** Switches a linked login service (parameters on and login_type) on or off. */
    public static final String SNS_SERVICE_ON_OFF_URI = "/joyple/service/onoff";
}
