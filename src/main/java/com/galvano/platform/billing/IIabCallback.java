package com.galvano.platform.billing;

import java.util.List;

/**
 * Listeners through which an IIabService answers.
 */
public interface IIabCallback {

    interface OnInitListener {
        void success(IabResult result);

        void fail(IabResult result);
    }

    interface OnPurchaseListener {
        void success(IabPurchase purchase);

        void fail(IabResult result);

        /** purchase may be null. */
        void cancelled(IabPurchase purchase);

        /** purchase may be null. */
        void alreadyOwned(IabPurchase purchase);
    }

    interface OnQueryInventoryListener {
        void success(IabInventory inventory);

        void fail(IabResult result);
    }

    interface OnConsumeListener {
        /** One result per purchase, in the same order. */
        void OnConsumeFinishedListener(List<IabPurchase> purchases, List<IabResult> results);
    }
}
