/*
 * Stores Joyple's lasting settings as keyed values in one private SharedPreferences file named
 * joyple, and every read and write goes through preferences. Each writer edits and applies a
 * single key, except setTokens, which writes both tokens in one edit. Readers fall back to false,
 * null or 0 when nothing was stored.
 */
package com.galvano.platform.account.internal;

import android.content.Context;
import android.content.SharedPreferences;

import com.galvano.platform.Galvano;

/**
 * What Joyple keeps across runs: the last login's tokens and auth type, the EULA consent and
 * whether Play Games was allowed. They belong to the application, whichever context is given.
 */
public class JoypleSharedPreferenceManager {

    private static final String ALLOWED_PLAY_GAMES = "allowed_play_games";
    private static final String ACCESS_TOKEN = "access_token";
    private static final String REFRESH_TOKEN = "refresh_token";
    private static final String AUTH_TYPE = "auth_type";
    private static final String ALLOWED_EULA = "allowed_eula";

    /**
     * All keys live in this one file, so any caller reads what any other caller wrote, whatever
     * context either passed.
     */
    private static SharedPreferences preferences(Context context) {
        return Galvano.getStaticContext().getSharedPreferences("joyple", Context.MODE_PRIVATE);
    }

    public static void setAllowedPlayGames(Context context, boolean allowed) {
        // apply writes to disk in the background, but a later read through the same
        // SharedPreferences sees the new value at once.
        preferences(context).edit().putBoolean(ALLOWED_PLAY_GAMES, allowed).apply();
    }

    public static boolean getAllowedPlayGames(Context context) {
        // False until setAllowedPlayGames has stored a value.
        return preferences(context).getBoolean(ALLOWED_PLAY_GAMES, false);
    }

    /**
     * Null tokens remove the stored ones.
     */
    public static void setTokens(Context context, String accessToken, String refreshToken) {
        // Both tokens go into one edit, so a reader never sees the access token of one login
        // paired with the refresh token of another.
        preferences(context).edit().putString(ACCESS_TOKEN, accessToken).putString(REFRESH_TOKEN, refreshToken).apply();
    }

    public static String getRefreshToken(Context context) {
        // Null when no refresh token is stored, for example before any login or after setTokens
        // was given nulls.
        return preferences(context).getString(REFRESH_TOKEN, null);
    }

    public static void setAuthType(Context context, int loginType) {
        preferences(context).edit().putInt(AUTH_TYPE, loginType).apply();
    }

    /**
     * 0 before the first login.
     */
    public static int getAuthType(Context context) {
        return preferences(context).getInt(AUTH_TYPE, 0);
    }

    public static void setAllowedEULA(Context context, boolean allowed) {
        preferences(context).edit().putBoolean(ALLOWED_EULA, allowed).apply();
    }

    public static boolean isAllowedEULA(Context context) {
        // False until consent has been stored with setAllowedEULA.
        return preferences(context).getBoolean(ALLOWED_EULA, false);
    }
}
