package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.SignInActivity;

/**
 * Stand-in for Play services' Google+ API: the signed-in account of a client.
 */
public final class Plus {

    public static final Object API = new Object();
    public static final Account AccountApi = new Account();

    public static final class Account {

        /** The default account while the client is connected, else null. */
        public String getAccountName(GoogleApiClient client) {
            return client.isConnected() ? SignInActivity.account : null;
        }

        /** Forgets the default account, so the next sign-in asks for one again. */
        public void clearDefaultAccount(GoogleApiClient client) {
            SignInActivity.account = null;
        }
    }
}
