package com.galvano.platform.account.ui.common;

/**
 * Hears what the user did on a Joyple page.
 */
public interface GalvanoViewEventListener {

    enum GalvanoViewEvent {
        SUCCESS_AGREEMENT
    }

    void onReceiveEvent(GalvanoViewEvent event);
}
