/*
 * Implements IIabService over InAppBillingService. startIabService parses the Base64 key into an
 * RSA key, and verify uses that key to check every purchase read from Play: those listed by
 * queryInventoryAsync, one reported as already owned, and one returned to handleActivityResult.
 * launchPurchaseFlow keeps the purchase listener in mPurchaseListener until the purchase screen's
 * result arrives, so the activity result must be passed to handleActivityResult for the purchase
 * to finish. Until startIabService succeeds, mPublicKey is null, initVerify throws and verify
 * rejects every purchase.
 */
package com.galvano.platform.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.android.vending.billing.InAppBillingService;
import com.galvano.android.utils.Logger;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Google Play billing. Play's response codes are IabResult's own. A purchase from Play counts
 * only when its signature checks out against the app's public key; the purchase screen answers to
 * GalvanoIabService.GOOGLE_PAYMENT_RC_CODE.
 */
public class GoogleIabService implements IIabService {

    private static final String TAG = "[GoogleIabService]";

    private final Activity mActivity;
    private final String mBase64PublicKey;
    /**
     * Null until startIabService parses the key, and null again after stopIabService;
     * isIabServiceInitialized reports exactly this.
     */
    private PublicKey mPublicKey;
    /**
     * Listener of the purchase screen that is open; a second launch before the first result
     * arrives replaces it.
     */
    private IIabCallback.OnPurchaseListener mPurchaseListener;

    /**
     * @param publicKey the app's license key from Play, X.509 in Base64
     */
    public GoogleIabService(Activity activity, String publicKey) {
        mActivity = activity;
        mBase64PublicKey = publicKey;
    }

    @Override
    public boolean isIabServiceInitialized() {
        return mPublicKey != null;
    }

    /** Fails with code 5 when the public key is not an RSA key. */
    @Override
    public void startIabService(IIabCallback.OnInitListener initListener) {
        try {
            // Base64.decode throws on bad Base64 and generatePublic throws on a key that is not
            // X.509 RSA; both reach the catch.
            mPublicKey = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mBase64PublicKey, Base64.DEFAULT)));
        } catch (Exception e) {
            // The key field is left unassigned, so it keeps its earlier value, null on a first
            // start.
            initListener.fail(new IabResult(IabResult.BILLING_RESPONSE_RESULT_DEVELOPER_ERROR, "Bad public key " + e, mActivity));
            return;
        }
        initListener.success(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "", mActivity));
    }

    @Override
    public void stopIabService(IIabCallback.OnInitListener initListener) {
        // Only the key is cleared; the listener hears nothing, and later verifications fail until
        // startIabService runs again.
        mPublicKey = null;
    }

    @Override
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus,
            IIabCallback.OnQueryInventoryListener queryInventoryListener) {
        IabInventory inventory = new IabInventory();
        List<String> skus = new ArrayList<String>();
        // Each entry pairs the purchase data with its signature; a single bad signature fails the
        // whole query, and no purchases reach the listener.
        for (String[] owned : InAppBillingService.getPurchases()) {
            IabPurchase purchase = verify(owned[0], owned[1]);
            if (purchase == null) {
                queryInventoryListener.fail(new IabResult(IabResult.IABHELPER_VERIFICATION_FAILED, "Signature verification failed", mActivity));
                return;
            }
            inventory.addPurchase(purchase);
            skus.add(purchase.getSku());
        }
        // SKUs of owned items come first, then moreItemSkus; a SKU listed twice is looked up
        // twice, and SKUs for which Play returns no details are left out of the inventory.
        if (querySkuDetails) {
            if (moreItemSkus != null) {
                skus.addAll(moreItemSkus);
            }
            for (String sku : skus) {
                JSONObject details = InAppBillingService.getSkuDetails(sku);
                if (details != null) {
                    inventory.addSkuDetails(sku, details);
                }
            }
        }
        queryInventoryListener.success(inventory);
    }

    /** The payment key goes to Play as the developer payload; price and itemType are not Play's. */
    @Override
    public void launchPurchaseFlow(Activity activity, String sku, int price, String itemType,
            IIabCallback.OnPurchaseListener purchaseListener, String extraData) {
        Bundle buy = InAppBillingService.getBuyIntent(activity, sku, extraData);
        int response = buy.getInt(InAppBillingService.RESPONSE_CODE);
        // An owned item is not bought again: the listener gets the stored purchase, or null when
        // its signature does not verify.
        if (response == IabResult.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
            String[] owned = InAppBillingService.owned(sku);
            purchaseListener.alreadyOwned(verify(owned[0], owned[1]));
        } else if (response != IabResult.BILLING_RESPONSE_RESULT_OK) {
            purchaseListener.fail(new IabResult(response, "", activity));
        } else {
            // Kept for handleActivityResult, the only place that reads and clears it.
            mPurchaseListener = purchaseListener;
            activity.startActivityForResult((Intent) buy.getParcelable(InAppBillingService.BUY_INTENT),
                    GalvanoIabService.GOOGLE_PAYMENT_RC_CODE);
        }
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a pending purchase takes the result, and it hears it once.
        IIabCallback.OnPurchaseListener listener = mPurchaseListener;
        if (requestCode != GalvanoIabService.GOOGLE_PAYMENT_RC_CODE || listener == null) {
            return false;
        }
        mPurchaseListener = null;
        // A missing data intent counts as a bad response, while an intent without a response code
        // counts as OK.
        int response = data == null ? IabResult.IABHELPER_BAD_RESPONSE
                : data.getIntExtra(InAppBillingService.RESPONSE_CODE, IabResult.BILLING_RESPONSE_RESULT_OK);
        // Cancellation is checked before the response code, so a cancelled screen is reported as
        // cancelled whatever code it carries.
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.cancelled(null);
        } else if (response != IabResult.BILLING_RESPONSE_RESULT_OK) {
            listener.fail(new IabResult(response, "", mActivity));
        } else {
            IabPurchase purchase = verify(data.getStringExtra(InAppBillingService.PURCHASE_DATA),
                    data.getStringExtra(InAppBillingService.SIGNATURE));
            if (purchase == null) {
                listener.fail(new IabResult(IabResult.IABHELPER_VERIFICATION_FAILED, "Signature verification failed", mActivity));
            } else {
                listener.success(purchase);
            }
        }
        // True whenever the request code matched and a purchase was pending, even on failure, so
        // the caller knows the result was handled here.
        return true;
    }

    @Override
    public void consume(List<IabPurchase> purchases, IIabCallback.OnConsumeListener consumeListener) {
        List<IabResult> results = new ArrayList<IabResult>();
        for (IabPurchase purchase : purchases) {
            // Each purchase is consumed by its token and Play's code becomes its result; results
            // line up with purchases index by index, and one failure does not stop the rest.
            results.add(new IabResult(InAppBillingService.consumePurchase(purchase.getToken()), "", mActivity));
        }
        consumeListener.OnConsumeFinishedListener(purchases, results);
    }

    @Override
    public void callThirdpartyAPI(Activity activity) {
    }

    /** The purchase in Play's signed data, or null when the signature does not check out. */
    private IabPurchase verify(String data, String signature) {
        try {
            // Any exception here, such as a null signature, malformed JSON, or a missing productId
            // or purchaseToken, is logged at debug level and yields null, just like a bad
            // signature.
            Signature check = Signature.getInstance("SHA1withRSA");
            check.initVerify(mPublicKey);
            check.update(data.getBytes("UTF-8"));
            if (!check.verify(Base64.decode(signature, Base64.DEFAULT))) {
                return null;
            }
            JSONObject json = new JSONObject(data);
            // The full JSON is kept alongside the SKU and token, which the inventory and consume
            // rely on.
            return new IabPurchase(json, json.getString("productId"), json.getString("purchaseToken"), IabPurchase.FORMAT_GOOGLE);
        } catch (Exception e) {
            Logger.d(TAG + "verify %s", e);
            return null;
        }
    }
}
