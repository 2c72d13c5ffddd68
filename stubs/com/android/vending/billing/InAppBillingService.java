/*
 * Stand-in for Google Play's in-app billing service (version 3): the products on sale, the
 * purchases the device's user owns until they are consumed, and the purchase screen. Play signs every
 * purchase (SHA1withRSA) with the key pair it keeps for the app; the public half is the app's
 * license key. A purchase is paid only when the user pays on the screen.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingService {

    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String BUY_INTENT = "BUY_INTENT";
    public static final String PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final int OK = 0, ITEM_UNAVAILABLE = 4, ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;

    private static final KeyPair KEYS;
    private static final Map<String, JSONObject> PRODUCTS = new ConcurrentHashMap<String, JSONObject>();
    /** Owned purchases: purchase token to {data, signature, sku}. */
    private static final Map<String, String[]> OWNED = new LinkedHashMap<String, String[]>();
    /** Every purchase Play signed, consumed ones too: purchase token to sku. */
    private static final Map<String, String> SIGNED = new ConcurrentHashMap<String, String>();
    private static int orders;

    static {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            KEYS = generator.generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The app's license key: Play's public key for its purchases, X.509 in Base64. */
    public static String publicKey() {
        return Base64.getEncoder().encodeToString(KEYS.getPublic().getEncoded());
    }

    /** Puts a product on sale, as the developer console does. */
    public static void sell(String sku, String title, String price) {
        PRODUCTS.put(sku, json("productId", sku, "title", title, "price", price));
    }

    /** The user redeems a promo code for sku in the store: owned, with no order id or payload. */
    public static void redeemPromoCode(String sku) {
        own(json("productId", sku, "purchaseState", 0, "purchaseToken", UUID.randomUUID().toString()));
    }

    /** The product's details, or null when it is not on sale. */
    public static JSONObject getSkuDetails(String sku) {
        return PRODUCTS.get(sku);
    }

    /** RESPONSE_CODE, and the purchase screen's intent as BUY_INTENT when the product can be bought. */
    public static Bundle getBuyIntent(Context context, String sku, String developerPayload) {
        Bundle answer = new Bundle();
        int code = !PRODUCTS.containsKey(sku) ? ITEM_UNAVAILABLE : owned(sku) != null ? ITEM_ALREADY_OWNED : OK;
        answer.putInt(RESPONSE_CODE, code);
        if (code == OK) {
            answer.putParcelable(BUY_INTENT, new Intent(context, PurchaseActivity.class)
                    .putExtra("sku", sku).putExtra("payload", developerPayload));
        }
        return answer;
    }

    /** The owned purchases, each {data, signature, sku}. */
    public static synchronized List<String[]> getPurchases() {
        return new ArrayList<String[]>(OWNED.values());
    }

    /** The owned purchase of sku, {data, signature, sku}, or null. */
    public static synchronized String[] owned(String sku) {
        for (String[] purchase : OWNED.values()) {
            if (purchase[2].equals(sku)) {
                return purchase;
            }
        }
        return null;
    }

    /** The sku of the purchase Play signed with that token, or null when it signed none. */
    public static String signedProduct(String purchaseToken) {
        return SIGNED.get(purchaseToken);
    }

    public static synchronized int consumePurchase(String purchaseToken) {
        return OWNED.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
    }

    private static synchronized String[] own(JSONObject data) {
        try {
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(KEYS.getPrivate());
            String text = data.toString();
            signer.update(text.getBytes("UTF-8"));
            String[] purchase = {text, Base64.getEncoder().encodeToString(signer.sign()), data.getString("productId")};
            OWNED.put(data.getString("purchaseToken"), purchase);
            SIGNED.put(data.getString("purchaseToken"), purchase[2]);
            return purchase;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject json(Object... pairs) {
        try {
            JSONObject json = new JSONObject();
            for (int i = 0; i < pairs.length; i += 2) {
                json.put((String) pairs[i], pairs[i + 1]);
            }
            return json;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The purchase screen. Leaving it without paying answers RESULT_CANCELED, as the user's cancel
     * does.
     */
    public static class PurchaseActivity extends Activity {

        /** The user pays: the product becomes owned and the signed purchase is the result. */
        public void pay() {
            String[] purchase = own(json("orderId", "GPA." + (++orders), "packageName", getPackageName(),
                    "productId", getIntent().getStringExtra("sku"), "purchaseTime", System.currentTimeMillis(),
                    "purchaseState", 0, "developerPayload", getIntent().getStringExtra("payload"),
                    "purchaseToken", UUID.randomUUID().toString()));
            setResult(RESULT_OK, new Intent().putExtra(RESPONSE_CODE, OK)
                    .putExtra(PURCHASE_DATA, purchase[0]).putExtra(SIGNATURE, purchase[1]));
            finish();
        }
    }
}
