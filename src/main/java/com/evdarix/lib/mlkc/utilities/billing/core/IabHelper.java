/*
 * Wraps the billing service behind a fixed call order: startSetup must succeed before any other
 * operation, and dispose ends all use. Each operation first checks disposal and setup, then claims
 * a single in-progress flag guarded by a lock. Every path that reports a result releases that flag
 * before calling its listener, so a listener may start the next operation. The private query and
 * consume helpers report store codes as ints or BillingException, which the public methods turn
 * into an ErrorResponse. The purchase flow keeps its request code, listener and item type in
 * fields until the matching activity result arrives.
 */
package com.evdarix.lib.mlkc.utilities.billing.core;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;
import com.evdarix.foundation.log.AppLog;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * In-app billing v3 helper. It binds the Play store's billing service and runs setup, inventory
 * queries, purchase flows and consumption through it. One async operation runs at a time: starting
 * another throws IabAsyncInProgressException. Store calls of the inventory query and consumption run
 * on the helper's worker thread, and their listeners are called on the thread that started them. A
 * purchase flow stays in progress until handleActivityResult receives its activity result.
 */
public class IabHelper {

    // Response codes of the store
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * Reported by startSetup when no billing service could be bound; other store codes are passed
     * on exactly as the service returns them.
     */
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    // Error codes of the helper itself
    static final int IABHELPER_ERROR_BASE = -1000;
    /**
     * The helper's codes count down from IABHELPER_ERROR_BASE, and getResponseDesc relies on that:
     * code -1000 - n maps to entry n of its helper message list, so a new code needs an entry at
     * the matching position there.
     */
    static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    static final int IABHELPER_BAD_RESPONSE = -1002;
    static final int IABHELPER_VERIFICATION_FAILED = -1003;
    static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    static final int IABHELPER_USER_CANCELLED = -1005;
    static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    static final int IABHELPER_MISSING_TOKEN = -1007;
    static final int IABHELPER_UNKNOWN_ERROR = -1008;
    static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;
    static final int IABHELPER_INVALID_CONSUMPTION = -1010;
    static final int IABHELPER_SUBSCRIPTION_UPDATE_NOT_AVAILABLE = -1011;

    // Keys of the store's bundles and result intents
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    /**
     * Keys read from the bundles that getPurchases, getSkuDetails and getBuyIntent answer and from
     * the purchase activity's result intent; GET_SKU_DETAILS_ITEM_LIST is the one key the helper
     * writes, into the details query bundle.
     */
    private static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    private static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

    /**
     * Item types passed to the service; consume accepts only ITEM_TYPE_INAPP, and ITEM_TYPE_SUBS
     * is queried only when setup found subscriptions supported.
     */
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String ITEM_TYPE_SUBS = "subs";

    /**
     * The application context, so the helper holds no activity; it is used only to get the package
     * name for store calls.
     */
    private final Context context;

    /**
     * The app's base64 public key. Purchases whose signature it does not verify are refused.
     */
    private final String signatureBase64;

    /**
     * Debug lines are dropped unless enableDebugLogging turns them on; error lines are always
     * written, under debugTag.
     */
    private boolean debugLog = false;
    private String debugTag = "IabHelper";

    private volatile boolean setupDone = false;
    /**
     * Volatile because the worker thread reads disposed after each store call while dispose writes
     * it from the caller's thread.
     */
    private volatile boolean disposed = false;
    /**
     * Set by startSetup, then read by launchPurchaseFlow and, on the worker, by queryInventory.
     */
    private boolean subscriptionsSupported = false;

    /**
     * asyncInProgress and asyncOperation are read and written only inside blocks synchronized on
     * this lock, since flagEndAsync also runs on the worker thread for queries and consumption.
     */
    private final Object asyncInProgressLock = new Object();
    private boolean asyncInProgress = false;
    private String asyncOperation = "";

    /**
     * service stays null when binding fails; the worker and its handler exist only after a
     * successful setup.
     */
    private IInAppBillingService service;
    private HandlerThread worker;
    private Handler workerHandler;

    /**
     * Request code of the running purchase flow. No activity result has request code -1, so none is
     * taken for a purchase result before a flow starts.
     */
    private int requestCode = -1;
    /**
     * purchasingItemType is the item type of the running flow, given to the Purchase built from
     * its result; purchaseListener is cleared by dispose, after which finishPurchase reports
     * nothing.
     */
    private String purchasingItemType;
    private OnPurchaseFinishedListener purchaseListener;

    public IabHelper(final Context ctx, final String base64PublicKey) {
        this.context = ctx.getApplicationContext();
        this.signatureBase64 = base64PublicKey;
        logDebug("IAB helper created.");
    }

    /**
     * Allowed before or after setup but not after dispose; the new tag applies to error lines as
     * well.
     */
    public void enableDebugLogging(final boolean enable, final String tag) {
        checkNotDisposed();
        this.debugLog = enable;
        this.debugTag = tag;
    }

    /**
     * Binds the store's billing service and checks that it supports billing v3. Without a billing
     * service the listener gets BILLING_UNAVAILABLE. The listener is called before this returns.
     */
    public void startSetup(final OnSetupFinishedListener listener) {
        // setupDone is set only at the end of a successful setup, so a second call after success
        // throws, while after a failed setup it stays false.
        checkNotDisposed();
        if (this.setupDone) {
            throw new IllegalStateException("IAB helper is already set up.");
        }

        logDebug("Starting in-app billing setup.");
        // The intent names the Play store package explicitly, so only that package's billing
        // service can answer the bind.
        final Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        this.service = IInAppBillingService.Binding.bind(serviceIntent);
        // Returns with setupDone still false, so every later operation throws
        // IllegalStateException through checkSetupDone.
        if (this.service == null) {
            listener.onSetupFinished(new ErrorResponse(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
            return;
        }

        final String packageName = this.context.getPackageName();
        try {
            logDebug("Checking for in-app billing 3 support.");
            // The 3 is the billing API version; in-app support is required, while the subscription
            // check only sets subscriptionsSupported, so a device without subscriptions still
            // completes setup.
            int response = this.service.isBillingSupported(3, packageName, ITEM_TYPE_INAPP);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onSetupFinished(new ErrorResponse(response, "Error checking for billing v3 support."));
                return;
            }
            response = this.service.isBillingSupported(3, packageName, ITEM_TYPE_SUBS);
            this.subscriptionsSupported = response == BILLING_RESPONSE_RESULT_OK;
            logDebug("Subscriptions " + (this.subscriptionsSupported ? "" : "NOT ") + "available.");
        } catch (final RemoteException e) {
            listener.onSetupFinished(new ErrorResponse(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
            return;
        }

        // The worker is created only after both checks pass, so a failed setup leaves no thread
        // running; setupDone is set after workerHandler exists, because queries and consumption
        // post to it as soon as checkSetupDone passes.
        this.worker = new HandlerThread("IabHelper");
        this.worker.start();
        this.workerHandler = new Handler(this.worker.getLooper());
        this.setupDone = true;
        listener.onSetupFinished(new ErrorResponse(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    /**
     * Afterwards the helper can no longer be used. A store call already running on the worker ends
     * without calling its listener.
     */
    public void dispose() {
        logDebug("Disposing.");
        // From here on every public method that checks disposal or setup throws
        // IllegalStateException.
        this.setupDone = false;
        this.disposed = true;
        this.purchaseListener = null;
        if (this.worker != null) {
            // quitSafely still runs tasks already due on the worker, so a queued query or
            // consumption may still reach the service before the thread stops.
            this.worker.quitSafely();
            this.worker = null;
        }
    }

    /**
     * Asks the store for the buy intent of the product and starts it for a result with the given
     * request code. The flow ends when that result reaches handleActivityResult. Updating a
     * subscription (oldSkus) is not available.
     */
    public void launchPurchaseFlow(final Activity act, final String sku, final String itemType, final List<String> oldSkus,
                                   final int requestCode, final OnPurchaseFinishedListener listener, final String extraData)
            throws IabAsyncInProgressException {
        checkNotDisposed();
        checkSetupDone("launchPurchaseFlow");
        // The flag is claimed before the argument checks, so each early return below releases it
        // with flagEndAsync before reporting; on the success path it stays held until
        // handleActivityResult.
        flagStartAsync("launchPurchaseFlow");

        // Subscription purchases are refused locally, without asking the service, when setup found
        // no subscription support.
        if (itemType.equals(ITEM_TYPE_SUBS) && !this.subscriptionsSupported) {
            flagEndAsync();
            listener.onPurchaseFinished(new ErrorResponse(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE, "Subscriptions are not available."), null);
            return;
        }
        // Any non-empty oldSkus fails with IABHELPER_SUBSCRIPTION_UPDATE_NOT_AVAILABLE; null or an
        // empty list means a plain purchase.
        if (oldSkus != null && !oldSkus.isEmpty()) {
            flagEndAsync();
            listener.onPurchaseFinished(new ErrorResponse(IABHELPER_SUBSCRIPTION_UPDATE_NOT_AVAILABLE, "Subscription updates are not available."), null);
            return;
        }

        try {
            logDebug("Constructing buy intent for " + sku + ", item type: " + itemType);
            final Bundle buyIntentBundle = this.service.getBuyIntent(3, this.context.getPackageName(), sku, itemType, extraData);
            // A bundle without a response code reads as OK through toResponseCode.
            final int response = getResponseCodeFromBundle(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                logError("Unable to buy item, Error response: " + getResponseDesc(response));
                flagEndAsync();
                listener.onPurchaseFinished(new ErrorResponse(response, "Unable to buy item"), null);
                return;
            }

            final PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            logDebug("Launching buy intent for " + sku + ". Request code: " + requestCode);
            // Stored before the intent starts so that the result, which may arrive at any later
            // point, finds the request code, listener and item type in place.
            this.requestCode = requestCode;
            this.purchaseListener = listener;
            this.purchasingItemType = itemType;
            // The result comes back through the activity's onActivityResult, which has to pass it
            // on to handleActivityResult; the three zeros set no extra intent flags.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (final IntentSender.SendIntentException e) {
            logError("SendIntentException while launching purchase flow for sku " + sku);
            flagEndAsync();
            listener.onPurchaseFinished(new ErrorResponse(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (final RemoteException e) {
            logError("RemoteException while launching purchase flow for sku " + sku);
            flagEndAsync();
            listener.onPurchaseFinished(new ErrorResponse(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Takes the activity result of the running purchase flow and reports it to the flow's listener:
     * success only with purchase data whose signature the app's public key verifies. Returns false
     * for any other request code.
     */
    public boolean handleActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Checked before the state checks, so results with other request codes pass through as
        // false even before setup or after dispose.
        if (requestCode != this.requestCode) {
            return false;
        }

        checkNotDisposed();
        checkSetupDone("handleActivityResult");

        // end of async purchase operation that started on launchPurchaseFlow
        flagEndAsync();

        // Each failure below still reports through finishPurchase, with a null purchase unless
        // only the signature check failed.
        if (data == null) {
            logError("Null data in IAB activity result.");
            finishPurchase(new ErrorResponse(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }

        // A result intent without extras, or without a response code, counts as OK here.
        final int responseCode = getResponseCodeFromIntent(data);
        final String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        final String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);

        // Four outcomes: both codes OK leads to parsing and signature checking; an OK activity
        // with a store error passes that store code on; a cancelled activity becomes
        // IABHELPER_USER_CANCELLED whatever the store code; any other result code becomes
        // IABHELPER_UNKNOWN_PURCHASE_RESPONSE.
        if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
            logDebug("Successful resultcode from purchase activity.");
            if (purchaseData == null || dataSignature == null) {
                logError("BUG: either purchaseData or dataSignature is null.");
                finishPurchase(new ErrorResponse(IABHELPER_UNKNOWN_ERROR, "IAB returned null purchaseData or dataSignature"), null);
                return true;
            }

            final Purchase purchase;
            try {
                // Parsed before the signature check so that a verification failure can name the
                // product id.
                purchase = new Purchase(this.purchasingItemType, purchaseData);
            } catch (final JSONException e) {
                logError("Failed to parse purchase data.");
                finishPurchase(new ErrorResponse(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
                return true;
            }

            // On a failed check the parsed purchase is still handed to the listener together with
            // IABHELPER_VERIFICATION_FAILED, so a listener must test isSuccess before treating the
            // item as bought.
            if (!Security.verifyPurchase(this.signatureBase64, purchaseData, dataSignature)) {
                logError("Purchase signature verification FAILED for sku " + purchase.getSku());
                finishPurchase(new ErrorResponse(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku()), purchase);
                return true;
            }
            logDebug("Purchase signature successfully verified.");
            finishPurchase(new ErrorResponse(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } else if (resultCode == Activity.RESULT_OK) {
            logDebug("Result code was OK but in-app billing response was not OK: " + getResponseDesc(responseCode));
            finishPurchase(new ErrorResponse(responseCode, "Problem purchasing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            logDebug("Purchase canceled - Response: " + getResponseDesc(responseCode));
            finishPurchase(new ErrorResponse(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else {
            logError("Purchase failed. Result code: " + resultCode + ". Response: " + getResponseDesc(responseCode));
            finishPurchase(new ErrorResponse(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
        }
        return true;
    }

    /**
     * Queries the owned items and subscriptions, and with querySkuDetails the details (prices) of
     * those and of the given product ids, into a new ProductCatalog. On failure the listener gets a
     * null inventory.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
                                    final List<String> moreSubsSkus, final OnQueryInventoryListener listener)
            throws IabAsyncInProgressException {
        // The handler is bound to the calling thread's looper and the listener is later posted to
        // it, so the caller must run on a thread that has a looper.
        final Handler handler = new Handler(Looper.myLooper());
        checkNotDisposed();
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");
        // The store calls run on the worker thread, off the caller's thread.
        this.workerHandler.post(new Runnable() {
            @Override
            public void run() {
                // Starts as success and is replaced by the exception's error; inventory stays null
                // on any failure.
                ErrorResponse result = new ErrorResponse(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                ProductCatalog inventory = null;
                try {
                    inventory = queryInventory(querySkuDetails, moreItemSkus, moreSubsSkus);
                } catch (final BillingException ex) {
                    result = ex.getError();
                }

                // Released on the worker before the listener is posted, so the listener may start
                // another operation at once.
                flagEndAsync();

                final ErrorResponse resultF = result;
                final ProductCatalog inventoryF = inventory;
                // After dispose the result is dropped and the listener never hears of this query.
                if (!IabHelper.this.disposed) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onQueryInventoryFinished(resultF, inventoryF);
                        }
                    });
                }
            }
        });
    }

    /**
     * Consumes an owned "inapp" item, so that it can be bought again.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
            throws IabAsyncInProgressException {
        // Same thread rule as queryInventoryAsync: the listener is posted back to the calling
        // thread's looper.
        final Handler handler = new Handler(Looper.myLooper());
        checkNotDisposed();
        checkSetupDone("consume");
        flagStartAsync("consume");
        this.workerHandler.post(new Runnable() {
            @Override
            public void run() {
                ErrorResponse result;
                try {
                    consume(purchase);
                    result = new ErrorResponse(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
                } catch (final BillingException ex) {
                    // consume reports every failure as a BillingException, so its error, whether
                    // the helper's or the store's code, reaches the listener unchanged.
                    result = ex.getError();
                }

                flagEndAsync();

                final ErrorResponse resultF = result;
                if (!IabHelper.this.disposed) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Unlike the other listeners, this one takes the purchase first and
                            // the result second.
                            listener.onConsumeFinished(purchase, resultF);
                        }
                    });
                }
            }
        });
    }

    /**
     * Owned items are queried before their details because querySkuDetails takes its id list from
     * what queryPurchases has already added; subscriptions follow only when setup found them
     * supported. The first non-OK code aborts the whole query as a BillingException carrying that
     * code, so a partial catalog is never returned.
     */
    private ProductCatalog queryInventory(final boolean querySkuDetails, final List<String> moreItemSkus,
                                          final List<String> moreSubsSkus) throws BillingException {
        try {
            final ProductCatalog inventory = new ProductCatalog();
            int r = queryPurchases(inventory, ITEM_TYPE_INAPP);
            if (r != BILLING_RESPONSE_RESULT_OK) {
                throw new BillingException(r, "Error refreshing inventory (querying owned items).");
            }
            if (querySkuDetails) {
                r = querySkuDetails(ITEM_TYPE_INAPP, inventory, moreItemSkus);
                if (r != BILLING_RESPONSE_RESULT_OK) {
                    throw new BillingException(r, "Error refreshing inventory (querying prices of items).");
                }
            }

            if (this.subscriptionsSupported) {
                r = queryPurchases(inventory, ITEM_TYPE_SUBS);
                if (r != BILLING_RESPONSE_RESULT_OK) {
                    throw new BillingException(r, "Error refreshing inventory (querying owned subscriptions).");
                }
                if (querySkuDetails) {
                    r = querySkuDetails(ITEM_TYPE_SUBS, inventory, moreSubsSkus);
                    if (r != BILLING_RESPONSE_RESULT_OK) {
                        throw new BillingException(r, "Error refreshing inventory (querying prices of subscriptions).");
                    }
                }
            }
            return inventory;
        } catch (final RemoteException e) {
            // Service failures and unparseable purchase or detail JSON both become
            // BillingException with the helper's own codes, so the async caller catches one
            // exception type.
            throw new BillingException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.", e);
        } catch (final JSONException e) {
            throw new BillingException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.", e);
        }
    }

    /**
     * Adds the owned items of the type whose signature verifies. Any that does not is left out, and
     * the query then answers IABHELPER_VERIFICATION_FAILED.
     */
    private int queryPurchases(final ProductCatalog inventory, final String itemType) throws JSONException, RemoteException {
        logDebug("Querying owned items, item type: " + itemType);
        // A failed signature doesn't stop paging; it only changes the final code, which makes
        // queryInventory throw and discard the whole catalog.
        boolean verificationFailed = false;
        String continueToken = null;
        // The first call passes a null token, and each later call passes the continuation token of
        // the previous answer, until one comes back null or empty.
        do {
            final Bundle ownedItems = this.service.getPurchases(3, this.context.getPackageName(), itemType, continueToken);
            final int response = getResponseCodeFromBundle(ownedItems);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                logDebug("getPurchases() failed: " + getResponseDesc(response));
                return response;
            }
            // All three lists must be present even when empty; a missing one ends the query with
            // IABHELPER_BAD_RESPONSE.
            if (!ownedItems.containsKey(RESPONSE_INAPP_ITEM_LIST)
                    || !ownedItems.containsKey(RESPONSE_INAPP_PURCHASE_DATA_LIST)
                    || !ownedItems.containsKey(RESPONSE_INAPP_SIGNATURE_LIST)) {
                logError("Bundle returned from getPurchases() doesn't contain required fields.");
                return IABHELPER_BAD_RESPONSE;
            }

            final ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            final ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            // The data and signature lists are read as parallel, entry i of one checked against
            // entry i of the other; the item list is checked for presence but its contents are not
            // read.
            for (int i = 0; i < purchaseDataList.size(); ++i) {
                final String purchaseData = purchaseDataList.get(i);
                if (Security.verifyPurchase(this.signatureBase64, purchaseData, signatureList.get(i))) {
                    // A purchase string that isn't valid JSON throws JSONException here, which
                    // queryInventory turns into IABHELPER_BAD_RESPONSE.
                    inventory.addSubscription(new Purchase(itemType, purchaseData));
                } else {
                    logError("Purchase signature verification **FAILED**. Not adding item.");
                    verificationFailed = true;
                }
            }
            continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continueToken));

        return verificationFailed ? IABHELPER_VERIFICATION_FAILED : BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Adds the details of the owned items of the type and of moreSkus. The store answers at most 20
     * product ids per call.
     */
    private int querySkuDetails(final String itemType, final ProductCatalog inventory, final List<String> moreSkus)
            throws RemoteException, JSONException {
        // The id list starts from the owned items of this type already in the catalog; extra ids
        // are appended in their order, each only if not already present.
        final ArrayList<String> skuList = new ArrayList<>(inventory.getNamesForKind(itemType));
        if (moreSkus != null) {
            for (final String sku : moreSkus) {
                if (!skuList.contains(sku)) {
                    skuList.add(sku);
                }
            }
        }

        // Ids go in batches of 20: 45 ids give three calls covering indexes 0 to 19, 20 to 39 and
        // 40 to 44, while an empty list makes no call and answers OK.
        for (int start = 0; start < skuList.size(); start += 20) {
            final Bundle querySkus = new Bundle();
            querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST,
                    new ArrayList<>(skuList.subList(start, Math.min(start + 20, skuList.size()))));
            final Bundle skuDetails = this.service.getSkuDetails(3, this.context.getPackageName(), itemType, querySkus);
            // A missing detail list is an error even when the bundle has no response code, which
            // toResponseCode would read as OK; that case answers IABHELPER_BAD_RESPONSE.
            if (!skuDetails.containsKey(RESPONSE_GET_SKU_DETAILS_LIST)) {
                final int response = getResponseCodeFromBundle(skuDetails);
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    logDebug("getSkuDetails() failed: " + getResponseDesc(response));
                    return response;
                }
                logError("getSkuDetails() returned a bundle with neither an error nor a detail list.");
                return IABHELPER_BAD_RESPONSE;
            }
            for (final String thisResponse : skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST)) {
                // A detail string that isn't a JSON object throws JSONException from the Product
                // constructor, which queryInventory turns into IABHELPER_BAD_RESPONSE.
                inventory.addProduct(new Product(thisResponse));
            }
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * The checks run before any store call: a non-"inapp" item gives IABHELPER_INVALID_CONSUMPTION
     * and a null or empty token gives IABHELPER_MISSING_TOKEN; only then is the service asked, and
     * a non-OK answer is thrown with the store's own code.
     */
    private void consume(final Purchase itemInfo) throws BillingException {
        if (!itemInfo.getItemType().equals(ITEM_TYPE_INAPP)) {
            throw new BillingException(IABHELPER_INVALID_CONSUMPTION, "Items of type '" + itemInfo.getItemType() + "' can't be consumed.");
        }
        final String token = itemInfo.getToken();
        final String sku = itemInfo.getSku();
        if (token == null || token.equals("")) {
            logError("Can't consume " + sku + ". No token.");
            throw new BillingException(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + sku + " " + itemInfo);
        }
        final int response;
        try {
            logDebug("Consuming sku: " + sku + ", token: " + token);
            response = this.service.consumePurchase(3, this.context.getPackageName(), token);
        } catch (final RemoteException e) {
            throw new BillingException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + itemInfo, e);
        }
        if (response != BILLING_RESPONSE_RESULT_OK) {
            logDebug("Error consuming sku " + sku + ". " + getResponseDesc(response));
            throw new BillingException(response, "Error consuming sku " + sku);
        }
        logDebug("Successfully consumed sku: " + sku);
    }

    /**
     * Does nothing once dispose has cleared the listener, and the result is then lost.
     */
    private void finishPurchase(final ErrorResponse result, final Purchase purchase) {
        if (this.purchaseListener != null) {
            this.purchaseListener.onPurchaseFinished(result, purchase);
        }
    }

    /**
     * A text for a response code of the store or of the helper, e.g. "3:Billing Unavailable".
     */
    static String getResponseDesc(final int code) {
        // Store codes 0 to 8 index the first list directly; helper codes index the second by their
        // distance below IABHELPER_ERROR_BASE, so -1003 gives index 3, "-1003:Purchase signature
        // verification failed".
        final String[] iabMsgs = ("0:OK/1:User Canceled/2:Unknown/3:Billing Unavailable/4:Item unavailable/"
                + "5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned").split("/");
        final String[] iabhelperMsgs = ("0:OK/-1001:Remote exception during initialization/-1002:Bad response received/"
                + "-1003:Purchase signature verification failed/-1004:Send intent failed/-1005:User cancelled/"
                + "-1006:Unknown purchase response/-1007:Missing token/-1008:Unknown error/"
                + "-1009:Subscriptions not available/-1010:Invalid consumption attempt/"
                + "-1011:Subscription updates not available").split("/");

        // Out-of-range codes get a generic text: -1020 gives index 20, past the 12 entries, so
        // "-1020:Unknown IAB Helper Error", and -5 or 9 give "-5:Unknown" or "9:Unknown".
        if (code <= IABHELPER_ERROR_BASE) {
            final int index = IABHELPER_ERROR_BASE - code;
            if (index < iabhelperMsgs.length) {
                return iabhelperMsgs[index];
            }
            return code + ":Unknown IAB Helper Error";
        } else if (code < 0 || code >= iabMsgs.length) {
            return code + ":Unknown";
        }
        return iabMsgs[code];
    }

    /**
     * A missing response code means OK.
     */
    private int getResponseCodeFromBundle(final Bundle b) {
        // Bundle.get returns null for an absent key, which toResponseCode reads as OK.
        return toResponseCode(b.get(RESPONSE_CODE));
    }

    private int getResponseCodeFromIntent(final Intent i) {
        return toResponseCode(i.getExtras() == null ? null : i.getExtras().get(RESPONSE_CODE));
    }

    /**
     * An Integer is used as is and a Long is narrowed to int, keeping its low 32 bits; any other
     * type throws a RuntimeException instead of guessing a code.
     */
    private int toResponseCode(final Object o) {
        if (o == null) {
            logDebug("Response code is null, assuming OK (known issue)");
            return BILLING_RESPONSE_RESULT_OK;
        } else if (o instanceof Integer) {
            return (Integer) o;
        } else if (o instanceof Long) {
            return (int) ((Long) o).longValue();
        }
        logError("Unexpected type for response code: " + o.getClass().getName());
        throw new RuntimeException("Unexpected type for response code: " + o.getClass().getName());
    }

    private void checkNotDisposed() {
        if (this.disposed) {
            throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
        }
    }

    private void checkSetupDone(final String operation) {
        if (!this.setupDone) {
            logError("Illegal state for operation (" + operation + "): IAB helper is not set up.");
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    /**
     * Throws rather than waiting, so callers must handle IabAsyncInProgressException;
     * asyncOperation names the running operation for that message.
     */
    private void flagStartAsync(final String operation) throws IabAsyncInProgressException {
        synchronized (this.asyncInProgressLock) {
            if (this.asyncInProgress) {
                throw new IabAsyncInProgressException("Can't start async operation (" + operation
                        + ") because another async operation (" + this.asyncOperation + ") is in progress.");
            }
            this.asyncOperation = operation;
            this.asyncInProgress = true;
            logDebug("Starting async operation: " + operation);
        }
    }

    /**
     * Doesn't check that an operation was running, so a second call has no further effect.
     */
    private void flagEndAsync() {
        synchronized (this.asyncInProgressLock) {
            logDebug("Ending async operation: " + this.asyncOperation);
            this.asyncOperation = "";
            this.asyncInProgress = false;
        }
    }

    private void logDebug(final String msg) {
        if (this.debugLog) {
            AppLog.debug(this.debugTag, msg);
        }
    }

    private void logError(final String msg) {
        AppLog.error(this.debugTag, "In-app billing error: " + msg);
    }

    /**
     * Setup's callback runs on the thread that called startSetup, query and consume callbacks on
     * the thread that started them, and the purchase callback on the thread that called
     * launchPurchaseFlow or handleActivityResult.
     */
    public interface OnSetupFinishedListener {
        void onSetupFinished(ErrorResponse result);
    }

    public interface OnQueryInventoryListener {
        void onQueryInventoryFinished(ErrorResponse result, ProductCatalog inventory);
    }

    public interface OnPurchaseFinishedListener {
        void onPurchaseFinished(ErrorResponse result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, ErrorResponse result);
    }

    /**
     * Thrown when an async operation is started while another one is in progress.
     */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(final String message) {
            super(message);
        }
    }

}
