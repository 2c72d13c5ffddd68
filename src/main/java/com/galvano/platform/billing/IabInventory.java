package com.galvano.platform.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * What a market's inventory query found: the purchases owned and not yet consumed, and the
 * details of the products asked about.
 */
public class IabInventory {

    private final List<IabPurchase> mPurchases = new ArrayList<IabPurchase>();
    private final Map<String, JSONObject> mSkuDetails = new HashMap<String, JSONObject>();

    public List<IabPurchase> getAllPurchases() {
        return mPurchases;
    }

    /** The market's details of that product (id, title, price), or null. */
    public JSONObject getSkuDetails(String sku) {
        return mSkuDetails.get(sku);
    }

    void addPurchase(IabPurchase purchase) {
        mPurchases.add(purchase);
    }

    void addSkuDetails(String sku, JSONObject details) {
        mSkuDetails.put(sku, details);
    }
}
