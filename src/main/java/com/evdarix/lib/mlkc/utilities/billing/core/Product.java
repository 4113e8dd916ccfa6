/*
 * Parses one details JSON string into read-only fields and keeps the raw text for toString.
 * IabHelper builds one from each entry of a details answer and adds it to the catalog.
 */
package com.evdarix.lib.mlkc.utilities.billing.core;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product as the store describes it in answer to a details query, with its localized price.
 */
public class Product {

    private final String json;

    private final String productId;

    private final String type;

    private final String price;

    private final long priceAmountMicros;

    private final String priceCurrencyCode;

    /**
     * Missing keys don't fail: optString yields an empty string and optLong yields 0, so only text
     * that is not a JSON object throws JSONException.
     */
    Product(final String jsonSkuDetails) throws JSONException {
        this.json = jsonSkuDetails;
        final JSONObject o = new JSONObject(jsonSkuDetails);
        this.productId = o.optString("productId");
        this.type = o.optString("type");
        this.price = o.optString("price");
        this.priceAmountMicros = o.optLong("price_amount_micros");
        this.priceCurrencyCode = o.optString("price_currency_code");
    }

    public String getProductId() {
        return this.productId;
    }

    /**
     * "inapp" or "subs".
     */
    public String getType() {
        return this.type;
    }

    public String getPrice() {
        return this.price;
    }

    /**
     * The price in millionths of the currency unit: 4990000 for 4.99.
     */
    public long getPriceAmountMicros() {
        return this.priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return this.priceCurrencyCode;
    }

    @Override
    public String toString() {
        // Shows the raw JSON, so fields this class doesn't parse still appear in logs.
        return "Product:" + this.json;
    }

}
