/*
 * Wraps one store purchase: the constructor parses the purchase JSON once, keeps the raw text
 * unchanged for getOriginalJson and toString, and pulls out the product id and token so the
 * getters never parse again. Malformed JSON throws JSONException to the caller, and a missing
 * "productId" leaves the sku as an empty string.
 */
package com.evdarix.lib.mlkc.utilities.billing.core;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase the store signed: the purchase data JSON as received, read for its product id and
 * token.
 */
public class Purchase {

    private final String itemType;

    private final String originalJson;

    private final String sku;

    private final String token;

    Purchase(final String itemType, final String jsonPurchaseInfo) throws JSONException {
        this.itemType = itemType;
        this.originalJson = jsonPurchaseInfo;
        final JSONObject o = new JSONObject(jsonPurchaseInfo);
        this.sku = o.optString("productId");
        // The token comes from "token" or, when that key is absent, from "purchaseToken"; when
        // both are absent optString yields an empty string, not null.
        this.token = o.optString("token", o.optString("purchaseToken"));
    }

    /**
     * "inapp" or "subs".
     */
    public String getItemType() {
        return this.itemType;
    }

    public String getOriginalJson() {
        return this.originalJson;
    }

    public String getSku() {
        return this.sku;
    }

    String getToken() {
        return this.token;
    }

    @Override
    public String toString() {
        return "Purchase(type:" + this.itemType + "):" + this.originalJson;
    }

}
