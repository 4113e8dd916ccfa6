/*
 * Stores a purchasable product as a Realm object, keeping its status as an integer that is read
 * and written through the Status enum. setStatus queues a StatusChange in a static map keyed by
 * product objectId whenever the integer actually changes. onMainRealmChange drains that map and,
 * through notifyStatusChanged, posts one Runnable per entry to the core's main handler. Each
 * Runnable reloads the product by objectId and calls every ContextListener among the core's
 * listeners. Changes reach listeners only after onMainRealmChange runs, and only the last queued
 * status per product survives until then.
 */
package com.evdarix.lib.mlkc.model;

import com.evdarix.foundation.log.AppLog;
import com.evdarix.lib.mlkc.core.KioskCore;
import com.evdarix.lib.mlkc.core.KioskListener;
import com.evdarix.lib.mlkc.task.Task;
import com.evdarix.lib.mlkc.operations.PurchaseOperation;
import com.evdarix.lib.mlkc.utilities.RealmManager;
import com.evdarix.lib.mlkc.utilities.data.RealmHelper;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.KCProductRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class KCProduct extends RealmObject implements KCProductRealmProxyInterface {
    private static final String TAG = KCProduct.class.getSimpleName();
    /**
     * Holds pending notifications shared across threads and products, keyed by objectId, and is
     * created on first use by getStatusChanges.
     */
    private static Map<String, StatusChange> sStatusChanges;
    private String localizedPrice;
    private String objectId;
    private String priceCurrency;
    private Float priceValue;
    private String productIdentifier;
    private Integer rawStatus;

    public interface ContextListener extends KioskListener {
        void contextDidChangeStatusOfProduct(KCProduct product, Status status);
    }

    /**
     * value is what rawStatus stores and description is what toString returns. fromInt maps any
     * integer other than 1, 2 or 3, including 0, to NONE.
     */
    public enum Status {
        NONE("none", 0),
        PENDING("pending", 1),
        VALID("valid", 2),
        INVALID("invalid", 3);
        
        private final String description;
        private final int value;

        private Status(String description, int value) {
            this.description = description;
            this.value = value;
        }

        @Override
        public String toString() {
            return this.description;
        }

        public int toInt() {
            return this.value;
        }

        public static Status fromInt(int intValue) {
            switch (intValue) {
                case 1:
                    return PENDING;
                case 2:
                    return VALID;
                case 3:
                    return INVALID;
                default:
                    return NONE;
            }
        }
    }

    private static class StatusChange {
        public final String productObjectId;
        public final Status status;

        public StatusChange(String productObjectId, Status status) {
            this.productObjectId = productObjectId;
            this.status = status;
        }
    }

    public KCProduct() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$objectId("");
        realmSet$productIdentifier("");
        // getStatus unboxes rawStatus and so needs it non-null, which this NONE default of 0
        // provides for new objects.
        realmSet$rawStatus(Status.NONE.toInt());
    }

    private static Map<String, StatusChange> getStatusChanges() {
        if (sStatusChanges == null) {
            sStatusChanges = Collections.synchronizedMap(new HashMap());
        }
        return sStatusChanges;
    }

    private static void addStatusChange(StatusChange statusChange) {
        // Locks the synchronized map itself so a put cannot interleave with the copy-and-clear in
        // onMainRealmChange.
        synchronized (getStatusChanges()) {
            getStatusChanges().put(statusChange.productObjectId, statusChange);
        }
    }

    public static Status getStatus(KCProduct product) {
        return Status.fromInt(product.getRawStatus().intValue());
    }

    /**
     * Writes the new value first and queues a change only when the integer differs, so setting
     * VALID on a product that is already VALID notifies nobody. The write goes through
     * setRawStatus, so on a managed object it needs an open Realm write transaction.
     */
    public static void setStatus(KCProduct product, Status status) {
        int previousRawStatus = product.getRawStatus().intValue();
        product.setRawStatus(Integer.valueOf(status.toInt()));
        if (previousRawStatus != status.toInt()) {
            // A later change for the same objectId replaces this one: PENDING then VALID before
            // the next drain yields a single VALID notification.
            addStatusChange(new StatusChange(product.getObjectId(), status));
        }
    }

    /**
     * Copies and clears under the same lock addStatusChange takes, so each queued change is handed
     * out once. Notifications are only posted here and run later on the main handler.
     */
    public static void onMainRealmChange(KioskCore core) {
        synchronized (getStatusChanges()) {
            Map<String, StatusChange> statusChanges = new HashMap(getStatusChanges());
            getStatusChanges().clear();
            for (StatusChange statusChange : statusChanges.values()) {
                notifyStatusChanged(core, statusChange.productObjectId, statusChange.status);
            }
        }
    }

    public static void notifyStatusChanged(final KioskCore core, final String productObjectId, final Status status) {
        core.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // The product is looked up again by objectId inside the Runnable rather than
                // captured. If the product is gone when the Runnable runs, the change is logged
                // and skipped.
                Realm realm = RealmManager.getRealm();
                KCProduct product = (KCProduct) RealmHelper.findByObjectId(realm, KCProduct.class, productObjectId);
                if (product == null) {
                    AppLog.verbose(KCProduct.TAG, "Failed to notify product status change because product (objectId=" + productObjectId + " status=" + status + ") is null");
                    return;
                }
                // Only listeners implementing ContextListener receive the call; other entries in
                // core.getListeners() are passed over.
                for (KioskListener listener : core.getListeners()) {
                    if (listener instanceof ContextListener) {
                        ((ContextListener) listener).contextDidChangeStatusOfProduct(product, status);
                    }
                }
            }
        });
    }

    /**
     * Scans Task.findAllTasks for PurchaseOperation tasks and returns the first whose product
     * identifier equals this product's, or null when none matches.
     */
    public static PurchaseOperation getCurrentPurchaseOperation(KCProduct product) {
        for (PurchaseOperation purchase : Task.findAllTasks(PurchaseOperation.class)) {
            if (product.getProductIdentifier().equals(purchase.getProductIdentifier())) {
                return purchase;
            }
        }
        return null;
    }

    /**
     * Works in whole cents: 12.5 becomes 1250, then "12.50", then "12.50" followed by
     * priceCurrency. A null priceValue returns the empty string.
     */
    public static String getNormalizedPrice(KCProduct product) {
        String normalizedPrice = "";
        if (product.getPriceValue() != null) {
            normalizedPrice = "" + Math.round(product.getPriceValue().floatValue() * 100.0f);
            // at least one integer digit and two decimals are needed before splitting
            while (normalizedPrice.length() < 3) {
                normalizedPrice = "0" + normalizedPrice;
            }
            // Inserts the point two characters from the end, so 0.05 rounds to 5, pads to "005"
            // and becomes "0.05".
            normalizedPrice = normalizedPrice.substring(0, normalizedPrice.length() - 2) + "." + normalizedPrice.substring(normalizedPrice.length() - 2);
            if (normalizedPrice.startsWith(".")) {
                normalizedPrice = "0" + normalizedPrice;
            }
            normalizedPrice = normalizedPrice + product.getPriceCurrency();
        }
        return normalizedPrice;
    }

    public String getObjectId() {
        return realmGet$objectId();
    }

    public String getLocalizedPrice() {
        return realmGet$localizedPrice();
    }

    public void setLocalizedPrice(String localizedPrice) {
        realmSet$localizedPrice(localizedPrice);
    }

    public String getPriceCurrency() {
        return realmGet$priceCurrency();
    }

    public void setPriceCurrency(String priceCurrency) {
        realmSet$priceCurrency(priceCurrency);
    }

    public Float getPriceValue() {
        return realmGet$priceValue();
    }

    public void setPriceValue(Float priceValue) {
        realmSet$priceValue(priceValue);
    }

    public String getProductIdentifier() {
        return realmGet$productIdentifier();
    }

    public void setProductIdentifier(String productIdentifier) {
        realmSet$productIdentifier(productIdentifier);
    }

    public Integer getRawStatus() {
        return realmGet$rawStatus();
    }

    public void setRawStatus(Integer rawStatus) {
        realmSet$rawStatus(rawStatus);
    }

    @Override
    public String realmGet$localizedPrice() {
        return this.localizedPrice;
    }

    @Override
    public String realmGet$objectId() {
        return this.objectId;
    }

    @Override
    public String realmGet$priceCurrency() {
        return this.priceCurrency;
    }

    @Override
    public Float realmGet$priceValue() {
        return this.priceValue;
    }

    @Override
    public String realmGet$productIdentifier() {
        return this.productIdentifier;
    }

    @Override
    public Integer realmGet$rawStatus() {
        return this.rawStatus;
    }

    @Override
    public void realmSet$localizedPrice(String value) {
        this.localizedPrice = value;
    }

    @Override
    public void realmSet$objectId(String value) {
        this.objectId = value;
    }

    @Override
    public void realmSet$priceCurrency(String value) {
        this.priceCurrency = value;
    }

    @Override
    public void realmSet$priceValue(Float value) {
        this.priceValue = value;
    }

    @Override
    public void realmSet$productIdentifier(String value) {
        this.productIdentifier = value;
    }

    @Override
    public void realmSet$rawStatus(Integer value) {
        this.rawStatus = value;
    }
}
