/*
 * Exposes billing to the Unity side through a lazily created singleton: it reports the request
 * codes GalvanoIabService uses for the Google and MyCard payment screens, and it forwards activity
 * results to that service.
 */
package com.galvano.platform.unity;

import android.content.Intent;

import com.galvano.platform.billing.GalvanoIabService;

/**
 * Billing's side of the Unity bridge: payment screen results and promotion events.
 */
public class BillingPlugin extends UnityCommon {

    /**
     * The holder defers building the instance until getInstance first touches it, and class
     * initialization runs that once.
     */
    private static final class BillingPluginHolder {
        public static final BillingPlugin instance = new BillingPlugin();
    }

    public static BillingPlugin getInstance() {
        return BillingPluginHolder.instance;
    }

    public int getGooglePaymentCode() {
        return GalvanoIabService.GOOGLE_PAYMENT_RC_CODE;
    }

    public int getMyCardPaymentCode() {
        return GalvanoIabService.MYCARD_PAYMENT_RC_CODE;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns what GalvanoIabService reports, so the caller learns whether the result belonged
        // to billing.
        return GalvanoIabService.getInstance().handleActivityResult(requestCode, resultCode, data);
    }
}
