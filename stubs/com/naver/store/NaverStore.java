/*
 * Stand-in for the Naver store's in-app purchase SDK: the store app that knows the apps registered
 * with it (app code, IAP key and public key) and keeps each user's purchases until they are
 * consumed. It answers through listeners. A payment stays open until the user pays it (pay) or
 * closes the payment screen (cancel).
 */
package com.naver.store;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NaverStore {

    public static final int INVALID_APP = 1, USER_CANCELED = 2, ALREADY_PURCHASED = 3, NOT_OWNED = 4;

    /** The app as registered with the store. */
    public static final String APP_CODE = UUID.randomUUID().toString(), IAP_KEY = UUID.randomUUID().toString(),
            PUBLIC_KEY = UUID.randomUUID().toString();

    public interface Listener {
        void onSuccess(JSONObject result);

        void onError(int code, String message);
    }

    /** Owned purchases by purchase token. */
    private static final Map<String, JSONObject> OWNED = new LinkedHashMap<String, JSONObject>();
    private static JSONObject payment;
    private static Listener payer;
    private static int payments;

    private final boolean registered;

    public NaverStore(String appCode, String iapKey, String publicKey) {
        registered = APP_CODE.equals(appCode) && IAP_KEY.equals(iapKey) && PUBLIC_KEY.equals(publicKey);
    }

    public void initialize(Listener listener) {
        if (!refused(listener)) {
            listener.onSuccess(new JSONObject());
        }
    }

    /** Opens the payment screen for the product. */
    public void requestPayment(String productCode, String developerPayload, Listener listener) {
        if (refused(listener)) {
            return;
        }
        for (JSONObject owned : OWNED.values()) {
            if (owned.optString("productCode").equals(productCode)) {
                listener.onError(ALREADY_PURCHASED, "already purchased");
                return;
            }
        }
        try {
            payment = new JSONObject().put("productCode", productCode).put("developerPayload", developerPayload);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        payer = listener;
    }

    /** Answers {"purchases": [purchase, ...]}. */
    public void getPurchases(Listener listener) {
        if (!refused(listener)) {
            try {
                listener.onSuccess(new JSONObject().put("purchases", new JSONArray(OWNED.values())));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public void consume(String purchaseToken, Listener listener) {
        if (refused(listener)) {
            return;
        }
        JSONObject consumed = OWNED.remove(purchaseToken);
        if (consumed == null) {
            listener.onError(NOT_OWNED, "not owned");
        } else {
            listener.onSuccess(consumed);
        }
    }

    /** The product of the purchase the store keeps under that token, or null. */
    public static String heldProduct(String purchaseToken) {
        JSONObject held = OWNED.get(purchaseToken);
        return held == null ? null : held.optString("productCode");
    }

    /** The user pays the open payment; false when none is open. */
    public static boolean pay() {
        Listener listener = payer;
        JSONObject paid = close();
        if (paid != null) {
            String token = UUID.randomUUID().toString();
            try {
                paid.put("paymentSeq", "NP" + (++payments)).put("purchaseToken", token);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            OWNED.put(token, paid);
            listener.onSuccess(paid);
        }
        return paid != null;
    }

    /** The user closes the payment screen without paying; false when none is open. */
    public static boolean cancel() {
        Listener listener = payer;
        JSONObject closed = close();
        if (closed != null) {
            listener.onError(USER_CANCELED, "user canceled");
        }
        return closed != null;
    }

    private static JSONObject close() {
        JSONObject open = payment;
        payment = null;
        payer = null;
        return open;
    }

    private boolean refused(Listener listener) {
        if (!registered) {
            listener.onError(INVALID_APP, "invalid app");
            return true;
        }
        return false;
    }
}
