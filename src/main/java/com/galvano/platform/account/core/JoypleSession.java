package com.galvano.platform.account.core;

import com.galvano.platform.account.exception.JoypleException;

/**
 * The one active Joyple session: its state and, while open, its tokens. Each state change
 * replaces the active session.
 */
public class JoypleSession {

    /**
     * ACCESS: a login is under way. TOKEN_REISSUED is only reported, when a refresh token has
     * reissued the tokens; the session itself is then OPEN.
     */
    public enum State {
        ACCESS, OPEN, TOKEN_REISSUED, ACCESS_FAILED, CLOSED
    }

    public interface JoypleStatusCallback {
        void callback(JoypleSession session, State state, JoypleException exception);
    }

    private static JoypleSession activeSession;

    private final State state;
    private final String accessToken;
    private final String refreshToken;

    private JoypleSession(State state, String accessToken, String refreshToken) {
        this.state = state;
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
    }

    /**
     * Null before the first login of the run.
     */
    public static JoypleSession getActiveSession() {
        return activeSession;
    }

    /**
     * CLOSED before the first login of the run.
     */
    public static State getState() {
        return activeSession == null ? State.CLOSED : activeSession.state;
    }

    public boolean isOpened() {
        return state == State.OPEN;
    }

    public static void restoreSessionByTokenInfo(String accessToken, String refreshToken) {
        activeSession = new JoypleSession(State.OPEN, accessToken, refreshToken);
    }

    /**
     * A session in that state without tokens.
     */
    static void setState(State state) {
        activeSession = new JoypleSession(state, null, null);
    }

    String getAccessToken() {
        return accessToken;
    }

    String getRefreshToken() {
        return refreshToken;
    }
}
