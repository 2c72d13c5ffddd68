package com.google.android.gms.common.api;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for Play services' sign-in screen, where the user picks an account and grants the
 * scopes a GoogleApiClient asks for. It also keeps what Play services remember on the device:
 * the app's default account and the scopes that account granted.
 */
public class SignInActivity extends Activity {

    static final String SCOPES = "scopes";

    /** The default account, or null when none is chosen. */
    public static String account;

    /** The scopes the default account granted. */
    public static final Set<String> granted = new HashSet<String>();

    /**
     * Plays the user choosing an account on the screen that {@code screen} started: the account
     * becomes the default one and grants the asked scopes. Returns the result data the screen ends
     * with, along with RESULT_OK.
     */
    public static Intent choose(Intent screen, String account) {
        if (!account.equals(SignInActivity.account)) {
            granted.clear();
        }
        SignInActivity.account = account;
        granted.addAll(screen.getStringArrayListExtra(SCOPES));
        return new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account);
    }
}
