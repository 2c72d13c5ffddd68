/*
 * Adapts the T store's listener-based calls to IIabService. Requests go to the TStoreIap built
 * from the app id; onResponse becomes a success and onError an IabResult mapped by result. There
 * is no setup step and no state beyond the store object, so the service always reports itself
 * initialized and start succeeds at once. Purchases use the T store format, with productId as SKU
 * and receipt as token.
 */
package com.galvano.platform.billing;

import android.app.Activity;
import android.content.Intent;

import com.tstore.iap.TStoreIap;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * T store billing. The store answers through listeners, never through activity results.
 */
public class TStoreIabService implements IIabService {

    private final Activity mActivity;
    private final TStoreIap mStore;

    public TStoreIabService(Activity activity, String appId) {
        mActivity = activity;
        mStore = new TStoreIap(appId);
    }

    @Override
    public boolean isIabServiceInitialized() {
        // Constant, since startIabService has nothing to wait for.
        return true;
    }

    /** The store needs no setup; a wrong app id shows at the first request. */
    @Override
    public void startIabService(IIabCallback.OnInitListener initListener) {
        // Answers synchronously, before startIabService returns.
        initListener.success(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "", mActivity));
    }

    @Override
    public void stopIabService(IIabCallback.OnInitListener initListener) {
    }

    /** The store gives no product details, so only the owned purchases come back. */
    @Override
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus,
            final IIabCallback.OnQueryInventoryListener queryInventoryListener) {
        mStore.requestPurchases(new TStoreIap.Listener() {
            @Override
            public void onResponse(JSONObject result) {
                IabInventory inventory = new IabInventory();
                // One IabPurchase per array element. No product details are added, so
                // getSkuDetails gives null for every product.
                JSONArray purchases = result.optJSONArray("purchases");
                for (int i = 0; i < purchases.length(); i++) {
                    inventory.addPurchase(purchase(purchases.optJSONObject(i)));
                }
                queryInventoryListener.success(inventory);
            }

            @Override
            public void onError(int code, String message) {
                queryInventoryListener.fail(result(code, message));
            }
        });
    }

    @Override
    public void launchPurchaseFlow(Activity activity, String sku, int price, String itemType,
            final IIabCallback.OnPurchaseListener purchaseListener, String extraData) {
        // extraData is the payment key; IabPurchase reads it back from the result's bpInfo field
        // as the developer payload.
        mStore.sendPaymentRequest(sku, extraData, new TStoreIap.Listener() {
            @Override
            public void onResponse(JSONObject result) {
                purchaseListener.success(purchase(result));
            }

            @Override
            public void onError(int code, String message) {
                // Only a user cancel gets its own call, with no purchase; every other code goes to
                // fail through result.
                if (code == TStoreIap.USER_CANCELED) {
                    purchaseListener.cancelled(null);
                } else {
                    purchaseListener.fail(result(code, message));
                }
            }
        });
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    @Override
    public void consume(final List<IabPurchase> purchases, final IIabCallback.OnConsumeListener consumeListener) {
        // Collects one result per consume call, and the finishing callback fires when its size
        // reaches the number of purchases. Three purchases give one callback, after the third
        // answer.
        final List<IabResult> results = new ArrayList<IabResult>();
        for (IabPurchase purchase : purchases) {
            // Consumes by the receipt string, which purchase stored as the token.
            mStore.consume(purchase.getToken(), new TStoreIap.Listener() {
                @Override
                public void onResponse(JSONObject result) {
                    done(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "", mActivity));
                }

                @Override
                public void onError(int code, String message) {
                    done(result(code, message));
                }

                private void done(IabResult result) {
                    results.add(result);
                    if (results.size() == purchases.size()) {
                        consumeListener.OnConsumeFinishedListener(purchases, results);
                    }
                }
            });
        }
    }

    @Override
    public void callThirdpartyAPI(Activity activity) {
    }

    private IabPurchase purchase(JSONObject json) {
        // productId becomes the SKU and receipt the token; missing keys yield empty strings.
        return new IabPurchase(json, json.optString("productId"), json.optString("receipt"), IabPurchase.FORMAT_TSTORE);
    }

    private IabResult result(int code, String message) {
        // The unknown-app code maps to the validation error and not-owned maps to ITEM_NOT_OWNED.
        // All other codes become TSTORE_DEFAULT_ERROR, with the store's message kept.
        int response = code == TStoreIap.UNKNOWN_APP ? IabResult.TSTORE_REQUEST_FAILED_VAILDATION_ERROR
                : code == TStoreIap.NOT_OWNED ? IabResult.BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED
                : IabResult.TSTORE_DEFAULT_ERROR;
        return new IabResult(response, message, mActivity);
    }
}
