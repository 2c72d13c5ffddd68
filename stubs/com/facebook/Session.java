package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Facebook SDK 3 Session: one login of the user, with its state and access token.
 * Opening it starts {@link LoginActivity} for result; that result, handed to
 * {@link #onActivityResult}, opens the session or closes it as failed. Every state change goes to
 * the session's callbacks.
 */
public class Session {

    public static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 0xface;
    private static final String SAVED_TOKEN = "com.facebook.Session.token";

    private static Session activeSession;

    private final String applicationId;
    private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
    private SessionState state = SessionState.CREATED;
    private String accessToken;
    private List<String> permissions = Collections.emptyList();

    public Session(Context context) {
        Bundle meta = null;
        try {
            meta = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
        }
        applicationId = meta == null ? null : meta.getString("com.facebook.sdk.ApplicationId");
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        // The SDK's setActiveSession also closes the session it replaces; this stub only swaps the
        // reference.
        activeSession = session;
    }

    /**
     * When the login screen may be shown, opens a new session as the active one; else null.
     */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        // The SDK still opens without the login screen when a cached token loads; this stub, whose
        // new sessions never load one, returns null whenever allowLoginUI is false.
        if (!allowLoginUI) {
            return null;
        }
        Session session = new Session(activity);
        setActiveSession(session);
        session.openForRead(new OpenRequest(activity).setCallback(callback));
        return session;
    }

    /**
     * A saved token, if any, comes back as CREATED_TOKEN_LOADED, which opens without the login screen.
     */
    public static Session restoreSession(Context context, Object tokenCachingStrategy, StatusCallback callback, Bundle bundle) {
        Session session = new Session(context);
        session.accessToken = bundle.getString(SAVED_TOKEN);
        if (session.accessToken != null) {
            session.state = SessionState.CREATED_TOKEN_LOADED;
        }
        session.addCallback(callback);
        return session;
    }

    public static void saveSession(Session session, Bundle bundle) {
        if (session != null) {
            bundle.putString(SAVED_TOKEN, session.accessToken);
        }
    }

    public final void openForRead(OpenRequest request) {
        addCallback(request.callback);
        permissions = request.permissions;
        // The SDK refuses to open a session that is not CREATED or CREATED_TOKEN_LOADED; this stub
        // opens again from any state.
        if (state == SessionState.CREATED_TOKEN_LOADED) {
            change(SessionState.OPENED, null);
        } else {
            change(SessionState.OPENING, null);
            request.activity.startActivityForResult(new Intent(request.activity, LoginActivity.class),
                    DEFAULT_AUTHORIZE_ACTIVITY_CODE);
        }
    }

    /**
     * Takes the login screen's result while the session is opening; returns false for any other.
     */
    public final boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != DEFAULT_AUTHORIZE_ACTIVITY_CODE || state != SessionState.OPENING) {
            return false;
        }
        String error = data == null ? null : data.getStringExtra(LoginActivity.ERROR);
        if (error != null) {
            change(SessionState.CLOSED_LOGIN_FAILED, new FacebookException(error));
        } else if (resultCode == Activity.RESULT_OK) {
            accessToken = data.getStringExtra(LoginActivity.ACCESS_TOKEN);
            change(SessionState.OPENED, null);
        } else {
            change(SessionState.CLOSED_LOGIN_FAILED, new FacebookOperationCanceledException("User canceled log in."));
        }
        return true;
    }

    public final void closeAndClearTokenInformation() {
        accessToken = null;
        // The SDK closes an opening session as CLOSED_LOGIN_FAILED and leaves a closed one alone;
        // this stub always moves to CLOSED.
        change(SessionState.CLOSED, null);
    }

    public final void addCallback(StatusCallback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public final void removeCallback(StatusCallback callback) {
        callbacks.remove(callback);
    }

    public final boolean isOpened() {
        return state.isOpened();
    }

    public final boolean isClosed() {
        return state.isClosed();
    }

    public final SessionState getState() {
        return state;
    }

    public final String getAccessToken() {
        return accessToken;
    }

    public final List<String> getPermissions() {
        return permissions;
    }

    public final String getApplicationId() {
        return applicationId;
    }

    private void change(SessionState newState, Exception exception) {
        state = newState;
        Log.d("Session", newState + (Settings.loggingBehaviors.contains(LoggingBehavior.INCLUDE_ACCESS_TOKENS)
                ? " token " + accessToken : ""));
        // The SDK posts callbacks to a handler; this stub calls them at once on the caller's
        // thread.
        for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
            callback.call(this, newState, exception);
        }
    }

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    /**
     * What opening asks for: the screen to start the login from, the permissions and the callback.
     */
    public static final class OpenRequest {
        private final Activity activity;
        private List<String> permissions = Collections.emptyList();
        private StatusCallback callback;

        public OpenRequest(Activity activity) {
            this.activity = activity;
        }

        public final OpenRequest setLoginBehavior(SessionLoginBehavior behavior) {
            return this;
        }

        public final OpenRequest setPermissions(List<String> permissions) {
            this.permissions = permissions;
            return this;
        }

        public final OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }
}
