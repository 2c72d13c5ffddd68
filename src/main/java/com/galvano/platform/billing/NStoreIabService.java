/*
 * Adapts the Naver store's listener-based calls to IIabService. Each request goes to the
 * NaverStore built in the constructor, and its onSuccess or onError becomes the matching
 * IIabCallback call. Purchase JSON from the store becomes an IabPurchase in the Naver format, and
 * store error codes are folded into IabResult responses by result. The only state is the
 * initialized flag: it is set when the store's initialize succeeds and cleared by stopIabService.
 * Activity results are never claimed.
 */
package com.galvano.platform.billing;

import android.app.Activity;
import android.content.Intent;

import com.naver.store.NaverStore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Naver store billing. The store answers through listeners, never through activity results.
 */
public class NStoreIabService implements IIabService {

    /**
     * Passed to every IabResult this class builds; launchPurchaseFlow's own activity argument is
     * not handed to the store.
     */
    private final Activity mActivity;
    private final NaverStore mStore;
    /**
     * False until the store's initialize reports success, and false again after stopIabService.
     */
    private boolean mInitialized;

    public NStoreIabService(Activity activity, String appCode, String iapKey, String publicKey) {
        mActivity = activity;
        mStore = new NaverStore(appCode, iapKey, publicKey);
    }

    @Override
    public boolean isIabServiceInitialized() {
        return mInitialized;
    }

    @Override
    public void startIabService(final IIabCallback.OnInitListener initListener) {
        // Initialization completes in the store's listener, and only onSuccess marks the service
        // ready, so after an error isIabServiceInitialized stays false.
        mStore.initialize(new NaverStore.Listener() {
            @Override
            public void onSuccess(JSONObject result) {
                mInitialized = true;
                initListener.success(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "", mActivity));
            }

            @Override
            public void onError(int code, String message) {
                initListener.fail(result(code, message));
            }
        });
    }

    @Override
    public void stopIabService(IIabCallback.OnInitListener initListener) {
        // Only clears the flag; the store is not called and initListener is not told anything.
        mInitialized = false;
    }

    /** The store gives no product details, so only the owned purchases come back. */
    @Override
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus,
            final IIabCallback.OnQueryInventoryListener queryInventoryListener) {
        mStore.getPurchases(new NaverStore.Listener() {
            @Override
            public void onSuccess(JSONObject result) {
                IabInventory inventory = new IabInventory();
                // Each element of the purchases array becomes one IabPurchase. No SKU details are
                // added, so getSkuDetails returns null for every product, whatever querySkuDetails
                // asked.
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
        // extraData, the payment key, goes to the store with the request; IabPurchase reads it
        // back from the result's developerPayload field as payload and initial payment key.
        mStore.requestPayment(sku, extraData, new NaverStore.Listener() {
            @Override
            public void onSuccess(JSONObject result) {
                purchaseListener.success(purchase(result));
            }

            @Override
            public void onError(int code, String message) {
                // Cancel and already-purchased codes get their own listener calls, with null since
                // the error carries no purchase; every other code becomes a failure through
                // result.
                if (code == NaverStore.USER_CANCELED) {
                    purchaseListener.cancelled(null);
                } else if (code == NaverStore.ALREADY_PURCHASED) {
                    purchaseListener.alreadyOwned(null);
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
        // Shared by every per-purchase listener, so the finishing callback fires once, when the
        // last consume call answers. For two purchases, the first answer brings the size to 1 and
        // the second to 2, which calls OnConsumeFinishedListener.
        final List<IabResult> results = new ArrayList<IabResult>();
        for (IabPurchase purchase : purchases) {
            // Each purchase is consumed by its token, the purchaseToken that purchase read from
            // the store's JSON.
            mStore.consume(purchase.getToken(), new NaverStore.Listener() {
                @Override
                public void onSuccess(JSONObject result) {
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
        // Maps a Naver purchase: productCode becomes the SKU and purchaseToken the token, and
        // optString yields an empty string for a missing key.
        return new IabPurchase(json, json.optString("productCode"), json.optString("purchaseToken"), IabPurchase.FORMAT_NAVER);
    }

    private IabResult result(int code, String message) {
        // Only the invalid-app and not-owned codes keep a specific response; any other store code
        // becomes NSTORE_ERROR_UNKNOWN_ERROR, and the store's message is kept in every case.
        int response = code == NaverStore.INVALID_APP ? IabResult.NSTORE_ERROR_API_INVALID_APP
                : code == NaverStore.NOT_OWNED ? IabResult.BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED
                : IabResult.NSTORE_ERROR_UNKNOWN_ERROR;
        return new IabResult(response, message, mActivity);
    }
}
