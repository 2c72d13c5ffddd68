/*
 * Stand-in for the T store's in-app purchase SDK: the store app that knows the apps registered
 * with it by app id and keeps each user's purchases until they are consumed. It answers through
 * listeners. A payment stays open until the user pays it (pay) or closes the payment screen
 * (cancel).
 */
package com.tstore.iap;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TStoreIap {

    public static final int UNKNOWN_APP = 1, USER_CANCELED = 2, NOT_OWNED = 3;

    /** The app's id as registered with the store, and the store's API version. */
    public static final String APP_ID = "OA" + UUID.randomUUID().toString().substring(0, 8), API_VERSION = "16";

    public interface Listener {
        void onResponse(JSONObject response);

        void onError(int code, String message);
    }

    /** Owned purchases by receipt. */
    private static final Map<String, JSONObject> OWNED = new LinkedHashMap<String, JSONObject>();
    private static JSONObject payment;
    private static Listener payer;
    private static int payments;

    private final String appId;

    public TStoreIap(String appId) {
        this.appId = appId;
    }

    /** Opens the payment screen for the product; bpInfo is the app's own text for the purchase. */
    public void sendPaymentRequest(String productId, String bpInfo, Listener listener) {
        if (!refused(listener)) {
            try {
                payment = new JSONObject().put("appId", appId).put("productId", productId).put("bpInfo", bpInfo);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            payer = listener;
        }
    }

    /** Answers {"purchases": [purchase, ...]}. */
    public void requestPurchases(Listener listener) {
        if (!refused(listener)) {
            try {
                listener.onResponse(new JSONObject().put("purchases", new JSONArray(OWNED.values())));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public void consume(String receipt, Listener listener) {
        if (!refused(listener)) {
            JSONObject consumed = OWNED.remove(receipt);
            if (consumed == null) {
                listener.onError(NOT_OWNED, "not owned");
            } else {
                listener.onResponse(consumed);
            }
        }
    }

    /** The product of the purchase the store keeps under that receipt, or null. */
    public static String heldProduct(String receipt) {
        JSONObject held = OWNED.get(receipt);
        return held == null ? null : held.optString("productId");
    }

    /** The user pays the open payment; false when none is open. */
    public static boolean pay() {
        Listener listener = payer;
        JSONObject paid = close();
        if (paid != null) {
            String receipt = UUID.randomUUID().toString();
            try {
                paid.put("txid", "TX" + (++payments)).put("receipt", receipt);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            OWNED.put(receipt, paid);
            listener.onResponse(paid);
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
        if (!APP_ID.equals(appId)) {
            listener.onError(UNKNOWN_APP, "unknown app id " + appId);
            return true;
        }
        return false;
    }
}
