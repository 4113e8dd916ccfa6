// Stand-in for the Play store's in-app billing service when it sells (a store whose buyer pays). Only a test makes one
// and registers it with IInAppBillingService.Binding.register(store); nothing in the app does. It sells the products
// it is given, keeps what each app bought per item type, signs each purchase's data (SHA1withRSA, base64) with the
// private key the test gives it (the test hands the matching public key to the app) and lets owned items be consumed.
// Its purchase screen, opened by the buy intent, is answered by pay(): the buyer pays for the item on that screen.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class InAppBillingStore implements IInAppBillingService {

    private static final int RESULT_OK = 0;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Context context;
    private final PrivateKey signingKey;

    /**
     * Details JSON of each product on sale, by product id.
     */
    private final Map<String, JSONObject> products = new LinkedHashMap<>();
    private final List<Owned> owned = new ArrayList<>();

    /**
     * The item on the open purchase screen: package name, product id, item type, developer payload.
     */
    private String[] buying;
    private int orders = 0;

    public InAppBillingStore(Context context, PrivateKey signingKey) {
        this.context = context.getApplicationContext();
        this.signingKey = signingKey;
    }

    /**
     * Puts a product on sale. type is "inapp" or "subs"; price is the localized text, e.g. "4,99 €".
     */
    public synchronized InAppBillingStore addProduct(String sku, String type, String price, long priceAmountMicros,
                                                     String currencyCode) {
        // The Play store's details JSON also carry fields such as title and description; here only
        // these five are set, so a caller reading any other field finds none.
        products.put(sku, json("productId", sku, "type", type, "price", price,
                "price_amount_micros", priceAmountMicros, "price_currency_code", currencyCode));
        return this;
    }

    /**
     * The buyer pays on the open purchase screen: the item becomes owned, and the data of the activity result the
     * screen ends with (RESULT_OK) is returned, carrying the signed purchase data.
     */
    public synchronized Intent pay() {
        if (buying == null) {
            throw new IllegalStateException("No purchase screen is open");
        }
        String token = UUID.randomUUID().toString();
        // Order ids count up from GPA.1 within one store object, and purchaseState 0 marks the
        // item as purchased, as in the Play store's purchase data.
        String data = json("orderId", "GPA." + (++orders), "packageName", buying[0], "productId", buying[1],
                "purchaseTime", System.currentTimeMillis(), "purchaseState", 0, "developerPayload", buying[3],
                "purchaseToken", token).toString();
        Owned purchase = new Owned(buying[0], buying[2], buying[1], data, sign(data), token);
        owned.add(purchase);
        buying = null;
        // Nothing here delivers this Intent to onActivityResult; whoever calls pay() has to pass
        // it on as the purchase screen's result data.
        return new Intent().putExtra("RESPONSE_CODE", RESULT_OK).putExtra("INAPP_PURCHASE_DATA", data)
                .putExtra("INAPP_DATA_SIGNATURE", purchase.signature);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type)) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            JSONObject product = products.get(sku);
            if (product != null && type.equals(product.optString("type"))) {
                details.add(product.toString());
            }
        }
        Bundle answer = response(RESULT_OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                                            String developerPayload) {
        JSONObject product = products.get(sku);
        if (product == null || !type.equals(product.optString("type"))) {
            return response(RESULT_ITEM_UNAVAILABLE);
        }
        for (Owned purchase : owned) {
            if (purchase.packageName.equals(packageName) && purchase.sku.equals(sku)) {
                return response(RESULT_ITEM_ALREADY_OWNED);
            }
        }
        // Only the latest buy intent's item is held, so asking for a second one before pay()
        // replaces the first.
        buying = new String[] {packageName, sku, type, developerPayload};
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending");
        Bundle answer = response(RESULT_OK);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    /**
     * All owned items of the type at once (no continuation token).
     */
    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (Owned purchase : owned) {
            if (purchase.packageName.equals(packageName) && purchase.type.equals(type)) {
                skus.add(purchase.sku);
                data.add(purchase.data);
                signatures.add(purchase.signature);
            }
        }
        Bundle answer = response(RESULT_OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Iterator<Owned> it = owned.iterator(); it.hasNext(); ) {
            Owned purchase = it.next();
            if (purchase.packageName.equals(packageName) && purchase.token.equals(purchaseToken)) {
                it.remove();
                return RESULT_OK;
            }
        }
        return RESULT_ITEM_NOT_OWNED;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    private static JSONObject json(Object... keysAndValues) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                object.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return object;
    }

    private String sign(String data) {
        try {
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(signingKey);
            signature.update(data.getBytes());
            return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static final class Owned {
        final String packageName;
        final String type;
        final String sku;
        final String data;
        final String signature;
        final String token;

        Owned(String packageName, String type, String sku, String data, String signature, String token) {
            this.packageName = packageName;
            this.type = type;
            this.sku = sku;
            this.data = data;
            this.signature = signature;
            this.token = token;
        }
    }
}
