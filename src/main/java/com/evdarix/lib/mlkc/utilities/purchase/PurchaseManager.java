/*
 * Wraps a BillingManager backend behind a main-thread API for purchases, purchase confirmations,
 * price queries and restores, routing the backend's asynchronous callbacks back to each caller's
 * listener. Each public request first re-posts itself to the client's main handler when called
 * from another thread. Purchases and confirmations are tracked by customIdentifier and price
 * requests by a key built from the sorted product ids; the matching backend callback removes the
 * entry and notifies it. Confirmations and price queries made before initialization are queued and
 * run on init success, while purchases fail at once. An init failure marks the backend broken and
 * drops the queue.
 */
package com.evdarix.lib.mlkc.utilities.purchase;

import com.evdarix.foundation.log.AppLog;
import com.evdarix.lib.mlkc.api.ApiRequest;
import com.evdarix.lib.mlkc.core.KioskCore;
import com.evdarix.lib.mlkc.utilities.data.JsonUtils;
import com.evdarix.lib.mlkc.utilities.data.SafeValues;
import com.evdarix.lib.mlkc.utilities.purchase.billing.BillingManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PurchaseManager {

    // FIELDS

    private static final String tag = PurchaseManager.class.getSimpleName();

    /**
     * Changed only by the init callbacks. purchase refuses to run until it is true, while confirm
     * and price requests are queued instead.
     */
    private boolean initialized = false;
    /**
     * True after an init failure until a later init success. While set, purchase fails with -2,
     * retrievePrices fails with -128, and restore reports status 1.
     */
    private boolean backendBroken = false;

    private final KioskCore client;
    private final BillingManager backend;

    /**
     * Keyed by customIdentifier. The purchase callback that arrives first removes the entry, so
     * only one backend callback reaches each listener.
     */
    private final Map<String, PurchaseListener> pendingPurchases = Collections.synchronizedMap(new HashMap<String, PurchaseListener>());
    private final Map<String, ConfirmListener> pendingConfirms = Collections.synchronizedMap(new HashMap<String, ConfirmListener>());
    /**
     * Deferred confirm and price actions. They run only from onInitSuccess and are dropped on init
     * failure.
     */
    private final List<Runnable> queuedActions = Collections.synchronizedList(new ArrayList<Runnable>());

    /**
     * Keyed by priceKey of the requested ids. Callers asking for the same set share one list and
     * are all notified by a single onPricesReceived.
     */
    private final Map<String, List<PriceListener>> pendingPriceRequests = Collections.synchronizedMap(new HashMap<String, List<PriceListener>>());
    /**
     * Holds a single restore listener, which onRestoreResult notifies and then clears.
     */
    private RestoreListener restoreListener = null;

    static String getTag() {
        return tag;
    }

    public PurchaseManager(KioskCore client, final BillingManager backend) {

        this.client = client;
        this.backend = backend;

        // The callback bridge is registered before initialize is called, so an init result
        // delivered during initialize still finds it.
        this.backend.setListener(new com.evdarix.lib.mlkc.utilities.purchase.billing.PurchaseListener() {
            @Override
            public void onInitSuccess(Map<String, ?> payload) {

                Payload payloadObj = new Payload(payload);
                AppLog.info(PurchaseManager.getTag(), "Backend: initialize success " + payloadObj);

                PurchaseManager.this.initialized = true;
                PurchaseManager.this.backendBroken = false;

                // Snapshots and clears the queue before running it, so the loop does not iterate
                // the live synchronized list while the actions execute.
                List<Runnable> queued = new ArrayList<>(PurchaseManager.this.queuedActions);
                PurchaseManager.this.queuedActions.clear();

                for (Runnable action : queued) {
                    action.run();
                }
            }

            @Override
            public void onInitFailed(Map<String, ?> errorPayload) {
                PurchaseError errorPayloadObj = new PurchaseError(errorPayload);
                AppLog.error(PurchaseManager.getTag(), "Backend: initialize failure " + errorPayloadObj);

                PurchaseManager.this.initialized = false;
                PurchaseManager.this.backendBroken = true;
                // Queued actions are dropped here; they are neither run nor failed.
                PurchaseManager.this.queuedActions.clear();
            }

            @Override
            public void onConfirmSuccess(String customIdentifier, String productIdentifier, Map<String, ?> payload) {
                Payload payloadObj = new Payload(payload);
                AppLog.info(PurchaseManager.getTag(), "Backend: purchase confirm success " + customIdentifier + " / " + productIdentifier + " / " + payloadObj);

                // remove both fetches and clears the entry, so a later callback for the same
                // customIdentifier finds nothing and is ignored.
                ConfirmListener listener = PurchaseManager.this.pendingConfirms.remove(customIdentifier);
                if (listener != null) {
                    listener.onConfirmed(customIdentifier, productIdentifier, payloadObj);
                }
            }

            @Override
            public void onConfirmFailed(String customIdentifier, String productIdentifier, Map<String, ?> errorPayload) {
                PurchaseError errorPayloadObj = new PurchaseError(errorPayload);
                AppLog.info(PurchaseManager.getTag(), "Backend: purchase confirm failure " + customIdentifier + " / " + productIdentifier + " / " + errorPayloadObj);

                ConfirmListener listener = PurchaseManager.this.pendingConfirms.remove(customIdentifier);
                if (listener != null) {
                    listener.onConfirmFailed(customIdentifier, productIdentifier, errorPayloadObj);
                }
            }

            @Override
            public void onPurchaseResult(String customIdentifier, String productIdentifier, int status, Map<String, ?> payload) {
                Payload payloadObj = new Payload(payload);
                AppLog.info(PurchaseManager.getTag(), "Backend: purchase success " + customIdentifier + " / " + productIdentifier + " / " + payloadObj);

                PurchaseListener listener = PurchaseManager.this.pendingPurchases.remove(customIdentifier);
                if (listener != null) {
                    listener.onPurchased(customIdentifier, productIdentifier, status, payloadObj);
                }
            }

            @Override
            public void onPurchaseFailed(String customIdentifier, String productIdentifier, int status, Map<String, ?> errorPayload) {
                PurchaseError errorPayloadObj = new PurchaseError(errorPayload);
                AppLog.info(PurchaseManager.getTag(), "Backend: purchase failure " + customIdentifier + " / " + productIdentifier + " / " + errorPayloadObj);

                PurchaseListener listener = PurchaseManager.this.pendingPurchases.remove(customIdentifier);
                if (listener != null) {
                    listener.onPurchaseFailed(customIdentifier, productIdentifier, status, errorPayloadObj);
                }
            }

            @Override
            public void onPricesReceived(Map<String, BillingManager.PriceInfo> prices) {
                AppLog.info(PurchaseManager.getTag(), "Backend: prices retrieved " + prices);

                Set<String> keys = prices.keySet();
                // Rebuilds the request key from the ids in the returned price map. Requesters are
                // found only when those ids equal the requested set, because the key is the sorted
                // id list.
                String priceRequestKey = priceKey(keys);
                List<PriceListener> requesters = PurchaseManager.this.pendingPriceRequests.remove(priceRequestKey);

                if (requesters != null) {
                    for (PriceListener requester : requesters) {
                        requester.onPricesRetrieved(prices);
                    }
                }
            }

            @Override
            public void onRestoreResult(int status) {
                // Status 0 is the only success case: the client marks issues changed and schedules
                // a sync before the listener is told. Every other status only notifies and clears
                // the listener.
                switch (status) {
                    case 0:
                        // restore succeeded: refresh issues and sync
                        client.markIssuesChanged();
                        client.scheduleSync();
                        if (restoreListener != null) {
                            restoreListener.onRestoreFinished(status);
                            restoreListener = null;
                        }
                        break;
                    default:
                        if (restoreListener != null) {
                            restoreListener.onRestoreFinished(status);
                            restoreListener = null;
                        }
                        break;
                }
            }
        });

        this.backend.initialize();
    }

    public BillingManager getBackend() {
        return this.backend;
    }

    private void failPurchase(PurchaseListener listener, String customIdentifier, String productIdentifier, int status, String message) {
        PurchaseError error = new PurchaseError(status, message);
        deliverPurchaseError(listener, customIdentifier, productIdentifier, error);
    }

    private void deliverPurchaseError(PurchaseListener listener, String customIdentifier, String productIdentifier, PurchaseError error) {
        if (listener != null) {
            // The listener receives status 1, while the PurchaseError carries the specific code
            // such as -4 or -16. With no listener the error is only logged.
            listener.onPurchaseFailed(customIdentifier, productIdentifier, 1, error);
        }
        else {
            AppLog.error(PurchaseManager.tag, error.toString());
        }
    }

    private void failConfirm(ConfirmListener listener, String customIdentifier, String productIdentifier, int status, String message) {
        PurchaseError error = new PurchaseError(status, message);
        deliverConfirmError(listener, customIdentifier, productIdentifier, error);
    }

    private void deliverConfirmError(ConfirmListener listener, String customIdentifier, String productIdentifier, PurchaseError error) {
        if (listener != null) {
            listener.onConfirmFailed(customIdentifier, productIdentifier, error);
        }
        else {
            AppLog.error(PurchaseManager.tag, error.toString());
        }
    }

    private void failPriceRequest(PriceListener listener, Collection<String> productIdentifiers, int status, String message) {
        PurchaseError error = new PurchaseError(status, message);
        deliverPriceError(listener, productIdentifiers, error);
    }

    private void deliverPriceError(PriceListener listener, Collection<String> productIdentifiers, PurchaseError error) {
        if (listener != null) {
            listener.onPricesFailed(productIdentifiers, error);
        }
        else {
            AppLog.error(PurchaseManager.tag, error.toString());
        }
    }

    /**
     * Order-independent key: ["b","a"] and ["a","b"] both sort to [a, b] and give the same
     * JsonUtils string, so they share one pending entry.
     */
    private String priceKey(Collection<String> productIdentifiers) {
        ArrayList<String> list = new ArrayList<String>(productIdentifiers);
        Collections.sort(list);
        return JsonUtils.toJson(list);
    }

    // PUBLIC API

    public void purchase(final String customIdentifier, final String productIdentifier, final PurchaseListener listener) {

        // Compares the current thread with the main handler's looper thread. Off that thread, the
        // same call is posted to the handler and this invocation returns, so results always arrive
        // asynchronously to such callers.
        if (client.getMainHandler().getLooper().getThread() != Thread.currentThread()) {
            client.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    PurchaseManager.this.purchase(customIdentifier, productIdentifier, listener);
                }
            });
            return;
        }

        // Checks run in this order: broken backend (-2), duplicate customIdentifier (-4), not
        // initialized (-32). A purchase is never queued for later.
        if (this.backendBroken) {
            failPurchase(listener, customIdentifier, productIdentifier, -2, "Cannot purchase. Purchase backend is broken (failed to initialize)");
            return;
        }

        if (this.pendingPurchases.containsKey(customIdentifier)) {
            failPurchase(listener, customIdentifier, productIdentifier, -4, "Cannot purchase. A purchase is already running for payload: "+customIdentifier);
            return;
        }

        if (!this.initialized) {
            failPurchase(listener, customIdentifier, productIdentifier, -32, "Backend is not initialized yet.");
            return;
        }

        try {
            // The listener is registered before the backend call, so a callback delivered during
            // that call can find it.
            this.pendingPurchases.put(customIdentifier, listener);
            this.backend.purchase(customIdentifier, productIdentifier);
        }
        catch(Throwable ex) {
            ex.printStackTrace();
            // The listener hears of the failure only if its entry is still registered; if a
            // backend callback already removed it, the error is just logged.
            failPurchase(listener == this.pendingPurchases.get(customIdentifier) ? listener : null, customIdentifier, productIdentifier, -16, "Error when performing purchase with backend.");
        }
    }

    public void confirmPurchase2(final String customIdentifier, final String productIdentifier, final ConfirmListener listener) {

        if (client.getMainHandler().getLooper().getThread() != Thread.currentThread()) {
            client.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    PurchaseManager.this.confirmPurchase2(customIdentifier, productIdentifier, listener);
                }
            });
            return;
        }

        // Wrapped in a Runnable so it can run now or wait in queuedActions until onInitSuccess.
        // The confirm listener is registered before the backend is called.
        Runnable confirmAction = new Runnable() {
            @Override
            public void run() {
                try {
                    PurchaseManager.this.pendingConfirms.put(customIdentifier, listener);
                    // When productIdentifier is null, the backend is not called and only an error
                    // is logged.
                    if (productIdentifier != null) {
                        PurchaseManager.this.backend.confirmPurchase(customIdentifier, productIdentifier);
                    }
                    else {
                        AppLog.error(PurchaseManager.getTag(), "productIdentifier is null. Unable to confirmPurchase()");
                    }
                }
                catch(Throwable ex) {
                    ex.printStackTrace();
                    // Uses the same still-registered check as purchase, with code -64.
                    failConfirm(listener == PurchaseManager.this.pendingConfirms.get(customIdentifier) ? listener : null, customIdentifier, productIdentifier, -64, "Error when performing confirm purchase with backend.");
                }
            }
        };

        if (this.initialized) {
            confirmAction.run();
        }
        else {
            this.queuedActions.add(confirmAction);
        }
    }

    public void retrievePrices(final Collection<String> productIdentifiers, final PriceListener listener) {

        if (client.getMainHandler().getLooper().getThread() != Thread.currentThread()) {
            client.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    PurchaseManager.this.retrievePrices(productIdentifiers, listener);
                }
            });
            return;
        }

        if (this.backendBroken) {
            failPriceRequest(listener, productIdentifiers, -128, "Cannot retrieve prices. Purchase backend is broken (failed to initialize)");
            return;
        }

        // A null listener skips registration, but the backend query is still sent.
        if (listener != null) {
            String priceRequestKey = priceKey(productIdentifiers);
            List<PriceListener> priceRequesters = this.pendingPriceRequests.get(priceRequestKey);
            // Get-or-create: put runs in both cases, which for an existing list re-stores the same
            // object.
            if (priceRequesters == null) {
                priceRequesters = Collections.synchronizedList(new ArrayList<PriceListener>());
            }
            this.pendingPriceRequests.put(priceRequestKey, priceRequesters);
            priceRequesters.add(listener);
        }

        Runnable action = new Runnable() {
            @Override
            public void run() {
                PurchaseManager.this.backend.queryPrices(productIdentifiers);
            }
        };

        // Unlike purchase, a price query made before initialization is queued rather than failed.
        if (this.initialized) {
            action.run();
        }
        else {
            this.queuedActions.add(action);
        }
    }

    public void restoreTransactions2(final RestoreListener listener) {

        if (client.getMainHandler().getLooper().getThread() != Thread.currentThread()) {
            client.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    PurchaseManager.this.restoreTransactions2(listener);
                }
            });
            return;
        }

        // Status 1 signals a broken backend and status 3 a restore already running. In both cases
        // the listener, if any, is told synchronously.
        if (this.backendBroken) {
            AppLog.error(tag, "restoreTransactions() : Backend is broken");
            if (listener != null) {
                listener.onRestoreFinished(1);
            }
            return;
        }

        // refuse to start while a pending "purchase"/"restore" task exists
        boolean ok = true;
        Iterator<ApiRequest> tasks = ApiRequest.findAllTasks(ApiRequest.class).iterator();
        while (tasks.hasNext()) {
            ApiRequest task = tasks.next();
            // The first stored ApiRequest with service "purchase" and method "restore" stops the
            // scan.
            if (task.getService().equals("purchase") && task.getMethod().equals("restore")) {
                ok = false;
                break;
            }
        }
        if (!ok) {
            AppLog.error(tag, "Any restore operation is already running...");
            if (listener != null) {
                listener.onRestoreFinished(3);
            }
            return;
        }

        // Stored for onRestoreResult, which notifies this listener and then clears it.
        this.restoreListener = listener;
        this.backend.restorePurchases();
    }

    public boolean isInitialized() {
        return this.initialized;
    }

    // RESULT TYPES AND LISTENERS

    public static class Payload {
        /**
         * Holds the backend map as given. toString delegates to it.
         */
        public final Map<String, ?> payload;
        public Payload(Map<String, ?> payload) {
            this.payload = payload;
        }
        @Override
        public String toString() {
            return payload.toString();
        }
    }

    public static class PurchaseError {
        public final int code;
        public final String message;
        /**
         * Built from a backend error map. A missing or non-numeric code becomes 0 through
         * SafeValues.toInt, and a missing or non-String message becomes an empty string, so this
         * constructor never leaves message null.
         */
        public PurchaseError(Map<String, ?> payload) {
            this.code = SafeValues.toInt(payload.get("code"));
            String checkMessage = SafeValues.asString(payload.get("message"));
            if (checkMessage != null) {
                this.message = checkMessage;
            }
            else {
                this.message = "";
            }
        }

        public PurchaseError(int code, String message) {
            this.code = code;
            this.message = message;
        }

        @Override
        public String toString() {
            return this.code + " / "+ this.message;
        }
    }

    public interface PurchaseListener {
        void onPurchased(String customIdentifier, String productIdentifier, int status, Payload payload);
        void onPurchaseFailed(String customIdentifier, String productIdentifier, int status, PurchaseError payload);
    }

    public interface ConfirmListener {
        void onConfirmed(String customIdentifier, String productIdentifier, Payload payload);
        void onConfirmFailed(String customIdentifier, String productIdentifier, PurchaseError payload);
    }

    public interface PriceListener {
        void onPricesRetrieved(Map<String, BillingManager.PriceInfo> prices);
        void onPricesFailed(Collection<String> productIdentifiers, PurchaseError error);
    }

    /**
     * onRestoreResult treats status 0 as success. This class itself passes 1 for a broken backend
     * and 3 for a restore already in progress.
     */
    public interface RestoreListener {
        void onRestoreFinished(int status);
    }
}
