package com.google.android.gms.auth;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.SignInActivity;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Play services' GoogleAuthUtil: issues access tokens for an account and remembers
 * them until they are cleared.
 */
public final class GoogleAuthUtil {

    /** Accounts whose token requests are refused; a test adds one to play a refusal. */
    public static final Set<String> refused = ConcurrentHashMap.newKeySet();

    /**
     * Accounts that must agree on Google's screen before a token is issued; a test adds one, and
     * takes it out when it plays the user agreeing.
     */
    public static final Set<String> unconsented = ConcurrentHashMap.newKeySet();

    private static final Map<String, String> issued = new ConcurrentHashMap<String, String>();

    public static String getToken(Context context, String account, String scope) throws IOException, GoogleAuthException {
        if (refused.contains(account)) {
            throw new GoogleAuthException("Refused: " + account);
        }
        if (unconsented.contains(account)) {
            throw new UserRecoverableAuthException("Consent required: " + account,
                    new Intent(context, SignInActivity.class).putExtra(AccountManager.KEY_ACCOUNT_NAME, account));
        }
        String token = "ya29." + UUID.randomUUID();
        issued.put(token, account);
        return token;
    }

    public static void clearToken(Context context, String token) {
        issued.remove(token);
    }

    /**
     * The account a live token was issued to, or null: what Google tells a server that checks it.
     */
    public static String accountOf(String token) {
        return issued.get(token);
    }
}
