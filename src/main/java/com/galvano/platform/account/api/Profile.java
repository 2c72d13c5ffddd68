/*
 * Requests the open account's profile and reports it as REQUEST_PROFILE.
 */
package com.galvano.platform.account.api;

import com.galvano.platform.account.net.JoypleAppRequest;

/**
 * The open account's profile.
 */
public class Profile {

    private static final String PROFILE_URI = "/joyple/profile";

    public static void requestProfile(JoypleEventReceiver receiver) {
        JoypleEvent.REQUEST_PROFILE.post(new JoypleAppRequest(PROFILE_URI), receiver);
    }
}
