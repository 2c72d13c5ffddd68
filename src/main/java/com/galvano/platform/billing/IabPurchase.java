package com.galvano.platform.billing;

import org.json.JSONObject;

/**
 * One purchase at a market. The payment key from the game's server travels through the market as
 * the purchase's developer payload, so that payload is the payment key until setPaymentKey.
 */
public class IabPurchase {

    /** Whose purchase data the constructor is given. */
    static final int FORMAT_GOOGLE = 0, FORMAT_MYCARD = 1, FORMAT_NAVER = 2, FORMAT_TSTORE = 3;

    /** Per format: the keys of the market's order id and of the developer payload. */
    private static final String[][] KEYS = {
            {"orderId", "developerPayload"},
            {"myCardTradeNo", "facTradeSeq"},
            {"paymentSeq", "developerPayload"},
            {"txid", "bpInfo"}};

    private final String mSku;
    private final String mToken;
    private final String mReceipt;
    private final String mDeveloperPayload;
    private String mOrderId;
    private String mPaymentKey;

    /**
     * @param json the market's purchase data, kept as the receipt
     * @param token the market's proof of the purchase (MyCard: the auth code)
     * @param format one of the FORMAT_ values
     */
    public IabPurchase(JSONObject json, String sku, String token, int format) {
        mSku = sku;
        mToken = token;
        mReceipt = json.toString();
        mOrderId = json.optString(KEYS[format][0]);
        mDeveloperPayload = json.optString(KEYS[format][1]);
        mPaymentKey = mDeveloperPayload;
    }

    public String getSku() {
        return mSku;
    }

    public String getToken() {
        return mToken;
    }

    public String getReceipt() {
        return mReceipt;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getOrderId() {
        return mOrderId;
    }

    /** Replaces the market's order id, for a purchase that came without one (a promo code). */
    public void setCustomOrderId(String orderId) {
        mOrderId = orderId;
    }

    public String getPaymentKey() {
        return mPaymentKey;
    }

    public void setPaymentKey(String paymentKey) {
        mPaymentKey = paymentKey;
    }
}
