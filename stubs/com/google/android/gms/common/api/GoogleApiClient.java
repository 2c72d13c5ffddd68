package com.google.android.gms.common.api;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for Play services' GoogleApiClient. It connects when the default account has granted
 * every scope the client asks for; otherwise the connection fails with a resolution that starts
 * {@link SignInActivity}. Callbacks arrive later on the main thread.
 */
public class GoogleApiClient {

    private final Context context;
    private final ConnectionCallbacks callbacks;
    private final OnConnectionFailedListener failedListener;
    private final Set<String> scopes;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean connecting;
    private boolean connected;

    private GoogleApiClient(Builder builder) {
        context = builder.context;
        callbacks = builder.callbacks;
        failedListener = builder.failedListener;
        scopes = builder.scopes;
    }

    /**
     * Each call posts a fresh check and callback even when already connected or connecting, where
     * Play services ignore a repeated connect.
     */
    public void connect() {
        connecting = true;
        main.post(() -> {
            connecting = false;
            connected = SignInActivity.account != null && SignInActivity.granted.containsAll(scopes);
            if (connected) {
                callbacks.onConnected(null);
            } else {
                failedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED,
                        new Intent(context, SignInActivity.class)
                                .putStringArrayListExtra(SignInActivity.SCOPES, new ArrayList<String>(scopes))));
            }
        });
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() {
        return connecting;
    }

    /**
     * Returns nothing here, while Play services return a PendingResult for the clear.
     */
    public void clearDefaultAccountAndReconnect() {
        SignInActivity.account = null;
        connected = false;
        connect();
    }

    public Context getContext() {
        return context;
    }

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    /**
     * Collects the scopes the client will ask for. The stand-in serves every API alike, so the
     * APIs added change nothing.
     */
    public static final class Builder {
        private final Context context;
        private final ConnectionCallbacks callbacks;
        private final OnConnectionFailedListener failedListener;
        private final Set<String> scopes = new HashSet<String>();

        public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
            this.context = context;
            this.callbacks = callbacks;
            this.failedListener = failedListener;
        }

        public Builder addApi(Object api, Object... options) {
            return this;
        }

        public Builder addScope(Scope scope) {
            scopes.add(scope.uri);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
