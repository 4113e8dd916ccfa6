/*
 * Immutable value holding a purchase kind, purchase token and product id. The annotations fix the
 * JSON keys Gson uses for each field, and since the class has no getters, its values are read only
 * through that serialization.
 */
package com.evdarix.lib.mlkc.utilities.billing.model;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings({"FieldCanBeLocal", "unused"})
public final class PurchaseData {

    @SerializedName("purchaseKind")
    private final String purchaseKind;

    @SerializedName("purchaseToken")
    private final String purchaseToken;

    @SerializedName("productId")
    private final String productId;

    public PurchaseData(final String purchaseKind, final String purchaseToken, final String productId) {
        this.purchaseKind = purchaseKind;
        this.purchaseToken = purchaseToken;
        this.productId = productId;
    }

}
