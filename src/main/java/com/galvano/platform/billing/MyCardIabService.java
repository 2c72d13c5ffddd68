package com.galvano.platform.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.galvano.android.utils.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.mycard.paymentsdk.MyCardSDK;
import tw.com.mycard.paymentsdk.baseLib.Config;

public class MyCardIabService implements IIabService {
    private static final String TAG = "[MyCardIabService]";


    private Activity mActivity;
    /**
     * Application context, used by startIabService to build its result before any activity result
     * arrives.
     */
    private WeakReference<Context> mContextRef;

    /**
     * handleActivityResult acts only on this request code.
     */
    public static final int REQUEST_CODE_MYCARD_PAYMENT = 9999;
    private String mProductId;
    IIabCallback.OnPurchaseListener mPurchaseListener;
    private String mMyCardAuthCode;
    private String mPaymentKey;


    public MyCardIabService(Activity activity) {
        this.mActivity = activity;
        this.mContextRef = new WeakReference<Context>(mActivity.getApplicationContext());
    }

    @Override
    public boolean isIabServiceInitialized() {
        // No setup step exists, so the service is always reported as ready.
        return true;
    }

    /**
     * Reports setup success immediately.
     *
     * @param initListener The listener to notify when setup is complete.
     */
    public void startIabService(final IIabCallback.OnInitListener initListener) {
        // Calls back synchronously, before startIabService returns.
        initListener.success(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "", mContextRef.get()));
    }

    /**
     * Nothing to stop for MyCard.
     *
     * @param initListener unused
     */
    public void stopIabService(final IIabCallback.OnInitListener initListener) {

    }

    /**
     * Inventory queries are not supported for MyCard; the listener is never called.
     *
     * @param querySkuDetails   unused
     * @param moreItemSkus      unused
     */
    public void queryInventoryAsync(final boolean querySkuDetails, List<String> moreItemSkus,
                                    final IIabCallback.OnQueryInventoryListener queryInventoryListener) {
    }

    /**
     * Starts the MyCard payment activity.
     * The result is delivered through {@link #handleActivityResult}.
     *
     * @param activity          The activity which initiates purchase flow.
     * @param sku               PRODUCT ID of the item you wish to purchase.
     * @param price             Price to be charged.
     * @param itemType          The type of sell item.
     * @param purchaseListener The listener to notify when the purchase process finishes or cancelled.
     * @param extraData         Comma separated payment key and MyCard auth code.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int price, final String itemType,
                                   IIabCallback.OnPurchaseListener purchaseListener, String extraData) {
        mPurchaseListener = purchaseListener;
        mProductId = sku;
        // extraData must be "paymentKey,authCode". "K1,A9" sets key K1 and auth code A9. Further
        // parts are ignored, fewer than two throws IndexOutOfBoundsException, and null throws
        // NullPointerException.
        String[] mycard_info = extraData.split(",");
        ArrayList<String> mycard_infos = new ArrayList<String>(Arrays.asList(mycard_info));
        mPaymentKey = mycard_infos.get(0);
        mMyCardAuthCode = mycard_infos.get(1);

        // Uses the activity from the constructor, not the activity parameter.
        MyCardSDK sdk = new MyCardSDK(mActivity);
        sdk.StartPayActivityForResult(true, new String[]{mMyCardAuthCode});

    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.d(TAG + "MY CARD --- handleActivityResult!!!");
        JSONObject js;
        if (requestCode == REQUEST_CODE_MYCARD_PAYMENT) {
            if (Activity.RESULT_OK == resultCode) {
                try {
                    js = new JSONObject(data.getStringExtra(Config.PaySDK_Result));
                    // Success requires both returnCode "1" and payResult "3". Any other pair is
                    // reported as failure with the SDK's returnMsg.
                    if ("1".equals(js.optString("returnCode")) && "3".equals(js.optString("payResult"))) {
                        IabPurchase purchase = new IabPurchase(js, mProductId, mMyCardAuthCode, 1);
                        mPurchaseListener.success(purchase);
                    } else {
                        // A non-empty returnMsg becomes "returnMsg (response: 6:<resource text>)".
                        mPurchaseListener.fail(new IabResult(IabResult.BILLING_RESPONSE_RESULT_ERROR, js.optString("returnMsg"), mActivity));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Unparseable result JSON is reported as code 4, not 6.
                    mPurchaseListener.fail(new IabResult(IabResult.BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE, "", mActivity));
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                mPurchaseListener.fail(new IabResult(IabResult.BILLING_RESPONSE_RESULT_USER_CANCELED, "", mActivity));
                return true;
            }
        }
        Logger.d("mycardsdksample onActivityResult", "End");
        // Returns true for any request code. A resultCode that is neither OK nor CANCELED produces
        // no callback.
        return true;
    }


    /**
     * Consumption is not supported for MyCard; the listener is never called.
     *
     * @param skus            unused
     * @param consumeListener unused
     */
    public void consume(List<IabPurchase> skus, final IIabCallback.OnConsumeListener consumeListener) {

    }

    /**
     * Nothing to do for MyCard.
     *
     * @param activity Caller JoypleActivity
     */
    public void callThirdpartyAPI(Activity activity) {

    }
}
