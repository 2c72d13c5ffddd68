package com.galvano.platform.account.model;

/**
 * The tokens a login issues: the access token that requests carry, and the refresh token that
 * reissues both.
 */
public class JoypleToken {

    private final String accessToken;
    private final String refreshToken;

    public JoypleToken(String accessToken, String refreshToken) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }
}
