package com.galvano.platform.account.core;

import com.galvano.platform.account.model.JoypleToken;

/**
 * Issued tokens and who hears of them.
 */
public class TokenManager {

    /**
     * Hears of tokens once they are stored and the session is open, before the session status is
     * reported.
     */
    public interface TokenListener {
        void onTokenRestored(JoypleToken tokens);
    }
}
