package com.galvano.platform.billing;

import android.app.Activity;
import android.content.Intent;

import java.util.List;

/**
 * One market's billing, as GalvanoIabService and GalvanoIabHelper drive it. Every outcome reaches
 * the given listener.
 */
public interface IIabService {

    boolean isIabServiceInitialized();

    void startIabService(IIabCallback.OnInitListener initListener);

    /** initListener may be null. */
    void stopIabService(IIabCallback.OnInitListener initListener);

    void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus,
            IIabCallback.OnQueryInventoryListener queryInventoryListener);

    /**
     * @param extraData the payment key from the game's server (MyCard: "paymentKey,authCode")
     */
    void launchPurchaseFlow(Activity activity, String sku, int price, String itemType,
            IIabCallback.OnPurchaseListener purchaseListener, String extraData);

    /** True when the result was the market's purchase screen. */
    boolean handleActivityResult(int requestCode, int resultCode, Intent data);

    void consume(List<IabPurchase> purchases, IIabCallback.OnConsumeListener consumeListener);

    void callThirdpartyAPI(Activity activity);
}
