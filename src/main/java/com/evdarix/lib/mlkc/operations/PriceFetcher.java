/*
 * Looks up store prices for a set of product identifiers and records them on KCProduct rows in
 * Realm. execute first marks requested products that are not yet VALID as PENDING, creating rows
 * that are missing. It then hands the identifiers to the purchase manager on the main thread. The
 * price callback hops back to the background handler, writes price, currency and a VALID or
 * INVALID status, and recomputes every KCIssue and KCTerm sharing each identifier. PriceListener
 * instances are told on the main thread through onPricesLoaded when execution starts, then through
 * onPricesRefreshed or onPricesFailed from onFinished.
 */
package com.evdarix.lib.mlkc.operations;

import com.evdarix.foundation.log.AppLog;
import com.evdarix.lib.mlkc.core.KioskCore;
import com.evdarix.lib.mlkc.core.KioskListener;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCProduct;
import com.evdarix.lib.mlkc.model.KCTerm;
import com.evdarix.lib.mlkc.task.Task;
import com.evdarix.lib.mlkc.utilities.RealmManager;
import com.evdarix.lib.mlkc.utilities.data.RealmHelper;
import com.evdarix.lib.mlkc.utilities.purchase.PurchaseManager;
import com.evdarix.lib.mlkc.utilities.purchase.billing.BillingManager;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.BiConsumer;
import io.realm.Realm;
import io.realm.RealmResults;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * <p>
 * It is recommended to set the productIds param with setProductIds() before.
 * </p>
 */
public final class PriceFetcher extends Task<PriceFetcher, PriceFetcher.PriceResult> {

    private static final String TAG = PriceFetcher.class.getSimpleName();

    /**
     * Starts as a synchronized view of an empty set, so running the task without calling
     * setProductIds fails at the size check in execute.
     */
    private Collection<String> productIds = Collections.synchronizedCollection(Collections.<String>emptySet());

    public PriceFetcher(KioskCore app) {
        super(app, ExecutionThread.BACKGROUND);
    }

    /**
     * Wraps the caller's collection in a synchronized view rather than copying it, so later
     * changes the caller makes are seen by the running task; a null argument makes
     * synchronizedCollection throw NullPointerException.
     */
    public void setProductIds(Collection<String> productIds) {
        this.productIds = Collections.synchronizedCollection(productIds);
    }

    @Override
    protected void execute() {
        // Single.just emits at once and observeOn moves delivery to the main thread, so throwable
        // is null and onPricesLoaded fires there; it is scheduled before any of the checks below,
        // so listeners receive it even when the task then fails.
        Single.just(new Object())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BiConsumer<Object, Throwable>() {
                    @Override
                    public void accept(Object t, Throwable throwable) throws Exception {
                        if (throwable ==null) {
                            for (KioskListener listener : app.getListeners()) {
                                if (listener instanceof PriceListener) {
                                    ((PriceListener) listener).onPricesLoaded(PriceFetcher.this, productIds);
                                }
                            }
                        }
                    }
                });

        // Checked before touching Realm so that no product rows are created or marked PENDING when
        // prices cannot be requested.
        if (app.getPurchaseManager() == null) {
            fail("Cannot retrieve product prices because the purchase manager is null.");
            return;
        }

        final Realm realm = RealmManager.getRealm();

        if (productIds.size() == 0) {
            fail("There is no product to fetch");
            return;
        }

        // Retrieve KCProduct simple objects from Realm db
        // It creates them if they don't exist
        realm.beginTransaction();
        // Null and empty identifiers are skipped here, but they are still passed unchanged to
        // retrievePrices and visited again in the price callback.
        for (String id : productIds) {
            if (id != null && id.length() > 0) {
                KCProduct product = realm.where(KCProduct.class)
                        .equalTo("productIdentifier", id)
                        .findFirst();

                if (product == null) {
                    product = RealmHelper.createObject(realm, KCProduct.class);
                    product.setProductIdentifier(id);
                    KCProduct.setStatus(product, KCProduct.Status.NONE);
                }

                // A product already VALID keeps that status while its price is refreshed; any
                // other status, including NONE on a row just created, becomes PENDING until the
                // callback sets VALID or INVALID. For example, a product left INVALID by an
                // earlier run shows PENDING until this fetch answers.
                if (KCProduct.getStatus(product) != KCProduct.Status.VALID) {
                    KCProduct.setStatus(product, KCProduct.Status.PENDING);
                }
            }
        }
        // The transaction is committed before the asynchronous request starts, so the PENDING
        // states are stored while prices are being fetched.
        realm.commitTransaction();

        // ask the purchase manager to retrieve the prices:
        // this is done asynchronously from the main thread
        final PurchaseManager purchaseManager = app.getPurchaseManager();

        // The purchase manager is read again after the write transaction. If it is null by now,
        // the task fails with TAG.
        if (purchaseManager != null) {
            app.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    // retrievePrices is called on the main thread through the main handler; its
                    // listener receives either a map of prices keyed by product identifier or a
                    // failure.
                    purchaseManager.retrievePrices(productIds, new PurchaseManager.PriceListener() {
                        @Override
                        public void onPricesRetrieved(final Map<String, BillingManager.PriceInfo> productIdPriceMap) {
                            // The Realm write is moved back onto the background handler, where a
                            // Realm instance is obtained for that thread instead of reusing the
                            // one from execute, since a Realm instance belongs to the thread that
                            // opened it.
                            app.getBackgroundHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    // update the realm db
                                    final Realm r = RealmManager.getRealm();
                                    r.beginTransaction();
                                    // Iterates the requested identifiers, not the map keys, so a
                                    // price returned for an identifier that was not asked for is
                                    // ignored, and a requested one with no entry becomes INVALID.
                                    // For example, with ids a and b and a map holding only a valid
                                    // entry for a, a becomes VALID and b becomes INVALID.
                                    for (String productId : productIds) {
                                        BillingManager.PriceInfo priceInfo = productIdPriceMap.get(productId);

                                        KCProduct product = r.where(KCProduct.class)
                                                .equalTo("productIdentifier", productId)
                                                .findFirst();
                                        // When no row matches, such as for an identifier skipped
                                        // by the loop in execute, one is created so the status
                                        // below can still be stored.
                                        if (product == null) {
                                            product = RealmHelper.createObject(r, KCProduct.class);
                                            product.setProductIdentifier(productId);
                                            KCProduct.setStatus(product, KCProduct.Status.NONE);
                                        }

                                        if (priceInfo == null) {
                                            AppLog.verbose(logTag(), "Missing price info for product identifier: " + productId);
                                            KCProduct.setStatus(product, KCProduct.Status.INVALID);
                                        } else {
                                            product.setLocalizedPrice(priceInfo.priceString);
                                            product.setPriceValue((float) priceInfo.priceValue);
                                            product.setPriceCurrency(priceInfo.priceCurrency);

                                            KCProduct.setStatus(product, priceInfo.valid ? KCProduct.Status.VALID : KCProduct.Status.INVALID);
                                        }

                                        // Issues and terms are recomputed inside the same
                                        // transaction, after the product's new status has been
                                        // written, so their status is derived from the updated
                                        // product data.
                                        RealmResults<KCIssue> issues1 = r.where(KCIssue.class)
                                                .equalTo("productIdentifier", productId).findAll();
                                        for (KCIssue i : issues1) {
                                            KCIssue.computeStatus(i);
                                        }

                                        RealmResults<KCTerm> terms1 = r.where(KCTerm.class)
                                                .equalTo("productIdentifier", productId).findAll();
                                        for (KCTerm t : terms1) {
                                            KCTerm.computeStatus(t);
                                        }
                                    }
                                    r.commitTransaction();

                                    // The empty PriceResult is delivered only after the commit, so
                                    // a caller reacting to success can read the stored prices.
                                    deliverResult(new PriceResult());
                                }
                            });
                        }

                        @Override
                        public void onPricesFailed(Collection<String> pids, PurchaseManager.PurchaseError e) {
                            // A purchase manager failure fails the whole task with its code and
                            // message; no product status is changed, so rows marked PENDING in
                            // execute stay PENDING.
                            fail(e.code, e.message);
                        }
                    });
                }
            });
        } else {
            fail(TAG, "PurchaseManager is null. Cannot retrieve prices.");
        }
    }

    @Override
    protected void onFinished() {
        // Uses the same main-thread hop as execute; getError decides whether listeners get
        // onPricesRefreshed or onPricesFailed, both with the requested identifiers.
        Single.just(new Object())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BiConsumer<Object, Throwable>() {
                    @Override
                    public void accept(Object t, Throwable throwable) throws Exception {
                        if (throwable == null) {
                            if (getError() == null) {
                                for (KioskListener listener : app.getListeners()) {
                                    if (listener instanceof PriceListener) {
                                        ((PriceListener) listener).onPricesRefreshed(PriceFetcher.this, productIds);
                                    }
                                }
                            } else {
                                for (KioskListener listener : app.getListeners()) {
                                    if (listener instanceof PriceListener) {
                                        ((PriceListener) listener).onPricesFailed(PriceFetcher.this, productIds);
                                    }
                                }
                            }

                        }

                    }
                });
    }

    /**
     * Package-level accessor for TAG, used for the verbose log in the price callback.
     */
    static String logTag() {
        return TAG;
    }

    /**
     * Carries no data; a success means the prices are stored in Realm and must be read from there.
     */
    public static class PriceResult {
    }

    /**
     * Callbacks run on the main thread: onPricesLoaded when execute starts, then either
     * onPricesRefreshed or onPricesFailed when the task finishes.
     */
    public interface PriceListener extends KioskListener {
        void onPricesLoaded(PriceFetcher fetcher, Collection<String> productIds);

        void onPricesRefreshed(PriceFetcher fetcher, Collection<String> productIds);

        void onPricesFailed(PriceFetcher fetcher, Collection<String> productIds);
    }
}
