package com.galvano.platform.billing;

import android.app.Activity;
import android.content.Intent;

import com.galvano.android.utils.Logger;
import com.galvano.platform.GameInfoManager;
import com.galvano.platform.Galvano;

import java.util.ArrayList;
import java.util.List;

/**
 * Joyplay common iab helper class<br/><br>
 * Delegates billing to the market specific {@link IIabService}.
 */
public class GalvanoIabHelper {

    private static final String TAG = "[JoypleIabHelper]";


    /**
     * Interface definition for a callback to be invoked when the IAB service initialization is complete
     */
    public interface OnIabSetupFinishedListener {
        /**
         * Called to notify that setup is complete.
         */
        public void onIabSetupFinished(IabResult result);
    }

    /**
     * Interface definition for a callback to be invoked when a purchase is finished
     */
    public static interface OnIabPurchaseFinishedListener {
        /**
         * Called to notify that an in-app purchase finished. If the purchase was successful,
         * then the sku parameter specifies which item was purchased. If the purchase failed,
         * the sku and extraData parameters may or may not be null, depending on how far the purchase
         * process went. *
         */
        public void onIabPurchaseFinished(IabResult result, IabPurchase info);
    }

    /**
     * Callback that notifies when a purchase-restore request has been consumed
     */
    public static interface OnRestoreItemsFinishedListener {
        /**
         * Called to notify that re-consuming finished. The Server processing process was finished when this method has been called.
         * @param result List of Product SKU Items
         */
        public void onRestoreItemsFinished(IabResult result, List<String> purchase);
    }

    /**
     * Listener that notifies when an inventory query operation completes.
     */
    public static interface OnQueryInventoryFinishedListener {
        /**
         * Called to notify that an inventory query operation completed.
         * @param result The result of the operation.
         * @param inv The inventory.
         */
        public void onQueryInventoryFinished(IabResult result, IabInventory inv);
    }

    /**
     * Callback for when a multi-purchase is finished.
     */
    public static interface OnConsumeMultiFinishedListener {
        /**
         * Gets purchase information when all product purchases are completed.
         * @param purchases The purchases that were successfully processed.
         * @param results Results Of Consuming Purchases.
         */
        public void onConsumeMultiFinished(List<IabPurchase> purchases, List<IabResult> results);
    }

    // Activity querying this object.
    private Activity mActivity;

    /**
     * Static, so one service is shared by every helper instance in the process. startSetup on any
     * instance replaces it, and dispose on any instance clears it for all.
     */
    private static IIabService mBillingService;

    /**
     * Creates an instance. After creation, it will not yet be ready to use. You must perform
     * setup by calling {@link #startSetup} and wait for setup to complete. This constructor does not
     * block and is safe to call from a UI thread.
     *
     * @param activity for purchase activity/context
     */
    public GalvanoIabHelper(Activity activity) {
        mActivity = activity;

    }

    /**
     * Starts billing setup.<br>
     * You **MATCH** the number of times should be the same when you call startSetup and/or dispose.
     * Starts setup for In-app Billing for the current market.
     * Once the set is complete, can purchase or get information for the item.
     *
     * @param listener
     * The listener to notify when setup is complete.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {

        // Fails fast, before any service is created or any callback is made.
        if (listener == null) {

            throw new IllegalArgumentException("Setup listener must be not null!");
        }

        // mBillingService is not cleared first. For MYCARD or an unlisted market, a service left
        // by an earlier setup is kept and started again. BILLING_NOT_SUPPORTED_MARKET is only
        // reported when nothing was set up or dispose ran since.
        GameInfoManager.Market market = Galvano.getMarket();
        if (market == GameInfoManager.Market.NAVER) {
            Logger.d(TAG + " getnAppCode:" + GalvanoIabService.getInstance().getnAppCode());
            Logger.d(TAG + " getnIapKey:" + GalvanoIabService.getInstance().getnIapKey());
            Logger.d(TAG + " getnPublicKey:" + GalvanoIabService.getInstance().getnPublicKey());
            mBillingService = new NStoreIabService(mActivity, GalvanoIabService.getInstance().getnAppCode(), GalvanoIabService.getInstance().getnIapKey(), GalvanoIabService.getInstance().getnPublicKey());
        }

        //T Store Start Setup
        else if (market == GameInfoManager.Market.TSTORE) {
            mBillingService = new TStoreIabService(mActivity, GalvanoIabService.getInstance().gettAppId());

        } else if (market == GameInfoManager.Market.GOOGLE || market == GameInfoManager.Market.GOOGLE_BETA) {
            mBillingService = new GoogleIabService(mActivity, GalvanoIabService.getInstance().getgPublicKey());
        } else if (market == GameInfoManager.Market.MYCARD) {
            // no MyCard service is created here
        }

        if (mBillingService == null) {
            // The message is non-empty and 9 is above -2000, so the result text becomes this
            // message plus " (response: <not-supported-market text>)".
            listener.onIabSetupFinished(new IabResult(IabResult.BILLING_NOT_SUPPORTED_MARKET, "Not Supported Market. Please, Check your market code", mActivity));

        } else {
            // Success and failure both reach the same listener. The caller tells them apart with
            // result.isSuccess().
            mBillingService.startIabService(new IIabCallback.OnInitListener() {
                        @Override
                        public void success(IabResult result) {
                            Logger.d(TAG + "billingService startIabService Start!!!");
                            listener.onIabSetupFinished(result);
                        }

                        @Override
                        public void fail(IabResult result) {
                            Logger.d(TAG + "billingService startIabService fail!!!");
                            listener.onIabSetupFinished(result);
                        }
                    }
            );
        }
    }

    /**
     * Initiate the UI flow for an in-app purchase. Call this method to initiate an in-app purchase,
     * which will involve bringing up the purchase screen. The calling activity's
     * onActivityResult() function will be called with the result of the purchase flow.<br>
     * You need to implement a {@link #startSetup} and {@link #handleActivityResult}. completion listener.
     *
     * @param type     The type of items to buy. (INAPP or SUBS)
     * @param listener The listener to notify when the purchase process finishes
     */
    public void launchPurchaseFlow(String productID, int userCost,
                                   final String type, String developerPayload, final OnIabPurchaseFinishedListener listener) {

        // Requires a completed startSetup and no dispose since. Otherwise mBillingService is null
        // and this throws NullPointerException. The same holds for every delegating method below.
        mBillingService.launchPurchaseFlow(mActivity, productID, userCost, type,
                new IIabCallback.OnPurchaseListener() {
                    @Override
                    public void success(IabPurchase purchase) {
                        // Empty message, so the result text is the description "0:OK".
                        listener.onIabPurchaseFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "", mActivity), purchase);
                    }

                    @Override
                    public void fail(IabResult result) {
                        listener.onIabPurchaseFinished(result, null);
                    }

                    @Override
                    public void cancelled(IabPurchase purchase) {
                        Logger.d(TAG+"Cancelled!!!");
                        // Unlike fail, a cancel still passes the purchase object through, which
                        // may be null depending on the service.
                        listener.onIabPurchaseFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_USER_CANCELED, "", mActivity), purchase);
                    }

                    @Override
                    public void alreadyOwned(IabPurchase purchase) {
                        // Code 7 with an empty message gives the already-owned resource text as
                        // the message.
                        listener.onIabPurchaseFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, "", mActivity), purchase);
                    }
                },
                developerPayload);
    }

    /**
     * Queries the inventory. You **MATCH** the number of times should be the same when you call
     * queryInventoryAsync and/or dispose.
     * This will query all owned items, as well as information on additional
     * skus, if specified. The result is delivered to the listener.
     */
    public void queryInventory(final boolean querySkuDetails,
                               ArrayList<String> jSkuItemList,
                               final OnQueryInventoryFinishedListener listener) {

        mBillingService.queryInventoryAsync(querySkuDetails, jSkuItemList, new IIabCallback.OnQueryInventoryListener() {
            @Override
            public void success(IabInventory inventory) {
                Logger.d(TAG+"success Query Inventory");

                // The non-empty message with code 0 becomes "success (response: 0:OK)".
                listener.onQueryInventoryFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "success", mActivity), inventory);
            }

            @Override
            public void fail(IabResult result) {
                Logger.d(TAG+"failed Query Inventory");
                // Inventory is always null on failure.
                listener.onQueryInventoryFinished(result, null);
            }
        });
    }


    /**
     * Wrapper to inventory query. You **MATCH** the number of times should be the same when you call
     * queryInventory and/or dispose. <br>
     * Performs {@link #queryInventory(boolean, ArrayList, OnQueryInventoryFinishedListener) query} with SKU details.
     *
     * @param listener The listener to notify when the query is complete.
     */
    public void queryInventory(final OnQueryInventoryFinishedListener listener) {
        // Passes a null SKU list, so only owned items plus their details are requested.
        queryInventory(true, null, listener);
    }

    /**
     * Called when required re-receive Google payment / Naver payment / TStore
     * @param purchaseList IabPurchase that needs to handle Re-purchase 
     * @param listener {@link OnConsumeMultiFinishedListener} A Called component that handles the results
     */
    public void consume(final ArrayList<IabPurchase> purchaseList, final OnConsumeMultiFinishedListener listener) {

        // The listener fires only if the service calls back. MyCardIabService.consume never does.
        mBillingService.consume(purchaseList, new IIabCallback.OnConsumeListener() {
            @Override
            public void OnConsumeFinishedListener(List<IabPurchase> purchase, List<IabResult> result) {
                listener.onConsumeMultiFinished(purchase, result);
            }
        });
    }

    /**
     * If you call galvano Service on proxy, It should be called.<br>
     * You should delegate callThirdpartyAPI() from JoypleActivity
     */
    public void callThirdpartyAPI() {
        mBillingService.callThirdpartyAPI(mActivity);
    }

    /**
     * You need to call this from {@link android.app.Activity#onActivityResult} after
     * {@link com.galvano.platform.billing.GalvanoIabHelper#launchPurchaseFlow(String, int, String, String, OnIabPurchaseFinishedListener) launchPurchase} <br/>
     *
     * @param requestCode The integer request code originally supplied to
     *                    startActivityForResult(), allowing you to identify who this
     *                    result came from.
     * @param resultCode  The integer result code returned by the child activity
     *                    through its setResult().
     * @param data        An Intent, which can return result data to the caller
     *                    (various data can be attached to Intent "extras").
     */
    public boolean handleActivityResult(int requestCode, int resultCode,
                                        Intent data) {

        // The return value comes from the service. MyCardIabService returns true for every request
        // code.
        return mBillingService.handleActivityResult(requestCode, resultCode, data);

    }

    /**
     * If proxy calling is occured , You need to giving {@link Activity} to BillingInterface;<br>
     * You need to refresh a new Activity In some sequence.<br>
     * You should give a Delegate setResultActivity() from JoypleActivity
     *
     * @param activity startActivityForResult Activity Object(Context).
     */
    public void setResultActivity(Activity activity) {
        // Affects only later calls. mActivity is passed again to launchPurchaseFlow and
        // callThirdpartyAPI and serves as the context for new IabResults. A service already built
        // in startSetup received the earlier activity.
        this.mActivity = activity;
    }

    /**
     * 현재 별도의 처리 없음
     */
    public void updateUserKey(String userKey) {

    }

    /**
     * The purchase will be released at the end of the job. You **MATCH**
     * the number of times should be the same when you call startSetup
     * and/or dispose. <br>
     * You *must* call this method when it's available to dispose.
     */
    public void dispose() {
        // Passes a null listener, so a service's stopIabService must tolerate null.
        mBillingService.stopIabService(null);
        // Clears the shared static service. A second dispose without a new startSetup throws
        // NullPointerException.
        mBillingService = null;
    }
}
