/*
 * Runs one in-app purchase of a product for either an issue or a term as a background task.
 * execute() checks the request and the stored product, counts the attempt on the related record,
 * and hands the purchase to the PurchaseManager. A successful store result is registered with the
 * server through an ApiRequest and then confirmed back to the PurchaseManager. For terms, the
 * result can also wait on a scheduled sync. onFinished() turns the outcome into issue state and
 * notifies every registered PurchaseListener on the main thread. productIdentifier and either
 * issueObjectId or termObjectId must be set before the task runs; when both ids are set, the issue
 * path is the one taken.
 */
package com.evdarix.lib.mlkc.operations;

import android.os.Looper;

import com.evdarix.foundation.log.AppLog;
import com.evdarix.lib.mlkc.core.KioskCore;
import com.evdarix.lib.mlkc.core.KioskListener;
import com.evdarix.lib.mlkc.core.Status;
import com.evdarix.lib.mlkc.api.ApiRequest;
import com.evdarix.lib.mlkc.task.Task;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCMember;
import com.evdarix.lib.mlkc.model.KCProduct;
import com.evdarix.lib.mlkc.model.KCTerm;
import com.evdarix.lib.mlkc.utilities.RealmManager;
import com.evdarix.lib.mlkc.utilities.data.RealmHelper;
import com.evdarix.lib.mlkc.utilities.data.SafeValues;
import com.evdarix.lib.mlkc.utilities.purchase.PurchaseManager;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Flowable;
import io.reactivex.functions.Consumer;
import io.realm.Realm;

import java.util.List;

/**
 * Completes through deliverResult(new PurchaseSuccess()) or fail(code, message); the codes used
 * here are 1, 2 and 3, and listeners receive them via onPurchaseResult.
 */
public final class PurchaseOperation extends Task<PurchaseOperation, PurchaseOperation.PurchaseSuccess> {

    private static final String TAG = PurchaseOperation.class.getSimpleName();
    /**
     * When non-null, this selects the issue path in execute() and in the post-purchase
     * registration, even if termObjectId is also set.
     */
    private String issueObjectId;
    private String termObjectId;
    private String productIdentifier;
    /**
     * Passed through unchanged to every PurchaseListener callback, so listeners can tell which
     * caller started the purchase.
     */
    private final Status source;

    public String getIssueObjectId() {
        return issueObjectId;
    }

    public void setIssueObjectId(String issueObjectId) {
        this.issueObjectId = issueObjectId;
    }

    public String getTermObjectId() {
        return termObjectId;
    }

    public void setTermObjectId(String TermObjectId) {
        this.termObjectId = TermObjectId;
    }

    public String getProductIdentifier() {
        return productIdentifier;
    }

    public void setProductIdentifier(String productIdentifier) {
        this.productIdentifier = productIdentifier;
    }

    /**
     * Runs execute() on the background execution thread, which is where the Realm lookups and
     * transactions below happen.
     */
    public PurchaseOperation(KioskCore app, Status source) {
        super(app, ExecutionThread.BACKGROUND);
        this.source = source;
    }

    @Override
    protected void execute() {

        // The listener list is captured and the notification is posted to the main handler, so
        // onPurchaseStarted runs asynchronously and may arrive after this method has already
        // failed.
        final List<KioskListener> listeners = app.getListeners();
        if (listeners.size() > 0) {
            app.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    for (KioskListener listener : listeners) {
                        if (listener instanceof PurchaseListener) {
                            ((PurchaseListener) listener).onPurchaseStarted(PurchaseOperation.this, source);
                        }
                    }
                }
            });
        }

        Realm realm = RealmManager.getRealm();

        // Every path depends on a non-empty product identifier; otherwise the task fails with code
        // 1 at the final else.
        if (SafeValues.isNonEmptyString(productIdentifier)) {
            // Any other PurchaseOperation returned by findAllTasks aborts this one with code 1;
            // null entries and this instance itself are skipped, so a lone instance passes.
            for (Object running : Task.findAllTasks(PurchaseOperation.class)) {
                PurchaseOperation task = (PurchaseOperation) running;
                if (task != null && task != this) {
                    fail(1, "There is already another purchase operation running: " + task);
                    return;
                }
            }

            // The first product matching the identifier is used. A missing product fails with code
            // 3, while the other pre-checks fail with code 1.
            KCProduct product = realm.where(KCProduct.class)
                    .equalTo("productIdentifier", productIdentifier).findFirst();

            if (product == null) {
                fail(3, "No product found for identifier " + productIdentifier);
                return;
            }

            // Only products whose status is VALID can be bought; any other status stops the run
            // before a purchase attempt is counted.
            if (KCProduct.getStatus(product) != KCProduct.Status.VALID) {
                fail(1, "Cannot start purchase of product " + productIdentifier + " with status " + KCProduct.getStatus(product));
                return;
            }

            if (!app.isPurchaseManagerReady()) {
                fail(1, "Cannot start purchase because purchase manager is not ready.");
                return;
            }

            // Built as "issue:" or "term:" plus the record's mid; the PurchaseManager echoes it
            // back in its callbacks, and it is reused for confirmation.
            String objectKey;

            if (issueObjectId != null) {

                KCIssue issue = realm.where(KCIssue.class)
                        .equalTo("objectId", issueObjectId).findFirst();

                if (issue == null) {
                    fail(1, "Cannot purchase product because its related issue was not found");
                    return;
                }

                // The attempt count and the PURCHASING status are written before the store is
                // contacted; if the task later fails, onFinished moves the issue back to
                // PURCHASABLE. setIssueStatus joins this transaction only when called on the
                // background handler's thread.
                realm.beginTransaction();
                issue.setPurchaseAttempts(issue.getPurchaseAttempts() + 1);
                setIssueStatus(issue, KCIssue.Status.PURCHASING);
                realm.commitTransaction();

                objectKey = "issue:" + issue.getMid();

            } else if (termObjectId != null) {

                KCTerm term = realm.where(KCTerm.class)
                        .equalTo("objectId", termObjectId).findFirst();

                if (term == null) {
                    fail(1, "Cannot purchase product because its related term was not found");
                    return;
                }

                // Term purchases only count the attempt; no status is tracked on the term record.
                realm.beginTransaction();
                term.setPurchaseAttempts(term.getPurchaseAttempts() + 1);
                realm.commitTransaction();

                objectKey = "term:" + term.getMid();

            } else {

                fail(1, "Cannot purchase product with identifier " + productIdentifier + " because no related term or issue was provided.");
                return;
            }

            // The manager is fetched again even though readiness was checked, and a null manager
            // fails with code 1.
            PurchaseManager helper = app.getPurchaseManager();
            if (helper != null) {

                helper.purchase(objectKey, productIdentifier, new PurchaseManager.PurchaseListener() {
                    @Override
                    public void onPurchased(final String objectKey, String productId,
                                            final int resultCode,
                                            final PurchaseManager.Payload payload) {

                        // Codes 1 and 3 fail immediately with that code and an empty message. Code
                        // 2 continues only for an issue purchase with no term id set, so 2 with a
                        // term id fails with 2. Any other code, for example 0, falls through to
                        // registration.
                        switch (resultCode) {
                            case 1:
                            case 3:
                                fail(resultCode, "");
                                return;
                            case 2:
                                // only accepted for an issue purchase
                                if (issueObjectId != null && termObjectId == null) {
                                    break;
                                }
                                fail(resultCode, "");
                                return;
                            default:
                                break;
                        }

                        // register the purchase on the background thread
                        app.getBackgroundHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                String receipt;
                                // The receipt is read from the payload's "receipt" entry; the
                                // issue id is checked first, matching the precedence used in
                                // execute().
                                if (issueObjectId != null) {
                                    receipt = SafeValues.toNonEmptyString(payload.payload.get("receipt"));
                                    confirmIssuePurchase2(objectKey, receipt, resultCode);
                                } else if (termObjectId != null) {
                                    receipt = SafeValues.toNonEmptyString(payload.payload.get("receipt"));
                                    confirmTermPurchase(objectKey, receipt);
                                } else {
                                    fail(1, "Nothing to register");
                                }
                            }
                        });
                    }

                    @Override
                    public void onPurchaseFailed(String objectKey, String productId, int resultCode, PurchaseManager.PurchaseError error) {

                        // Store failures are always reported as code 1 with the error's message,
                        // regardless of the resultCode passed in.
                        fail(1, error.message);
                    }
                });

            } else {

                fail(1, "PurchaseManager is null.");
            }
        } else {

            fail(1, "Missing product identifier");
        }
    }

    /**
     * Re-reads the product and issue through a Realm obtained on the background thread. It then
     * sends a purchase_issue request to the server and, once the server accepts it, asks the
     * PurchaseManager to confirm. resultCode is kept so that failures of a code-2 purchase stay
     * code 2 and everything else maps to 1.
     */
    private void confirmIssuePurchase2(final String objectKey, String receipt, final int resultCode) {
        if (issueObjectId == null) {
            fail(1, "issueObjectId is not set. Cannot confirmIssuePurchase()");
            return;
        }

        ApiRequest request = new ApiRequest(app, "purchase", "purchase_issue");

        Realm realm = RealmManager.getRealm();

        KCProduct product = realm.where(KCProduct.class).equalTo("productIdentifier", productIdentifier).findFirst();
        if (product == null) {
            fail(3, "Unable to find product with identifier " + productIdentifier + " when registering issue");
            return;
        }

        KCIssue issue = RealmHelper.findByObjectId(realm, KCIssue.class, issueObjectId);
        if (issue == null) {
            fail(1, "Unable to find issue when registering it");
            return;
        }

        // The server receives the device id, product, payment provider, receipt, the issue's mid
        // and the product's normalized price.
        request.addParam("device_id", (Object) app.getSettings().getDeviceId(app));
        request.addParam("product_id", (Object) productIdentifier);
        request.addParam("payment_service_provider", (Object) app.getSettings().getPaymentServiceProvider());
        request.addParam("receipt", (Object) receipt);
        request.addParam("issue", (Object) issue.getMid());
        request.addParam("price", (Object) KCProduct.getNormalizedPrice(product));

        // The member id is added only when there is an authenticated main member with a non-empty
        // mid.
        KCMember member = KCMember.getMainAuthenticatedMember();
        if (member != null && SafeValues.isNonEmptyString(member.getMid())) {
            request.addParam("member", (Object) member.getMid());
        }

        request.setCallback(new Callback() {
            @Override
            public void onFailure(Task task, TaskError error) {
                handleFailure((ApiRequest) task, error);
            }

            @Override
            public void onSuccess(Task task, Object result) {
                handleResult((ApiRequest) task, (ApiRequest.Result) result);
            }

            // Server acceptance alone does not finish the task; success is delivered only after
            // the PurchaseManager confirms the same objectKey and product.
            public void handleResult(ApiRequest request, ApiRequest.Result result) {
                PurchaseManager helper = app.getPurchaseManager();
                if (helper != null) {
                    helper.confirmPurchase2(objectKey, productIdentifier, new PurchaseManager.ConfirmListener() {
                        @Override
                        public void onConfirmed(String objectKey, String productId, PurchaseManager.Payload payload) {
                            deliverResult(new PurchaseSuccess());
                        }

                        @Override
                        public void onConfirmFailed(String objectKey, String productId, PurchaseManager.PurchaseError error) {
                            // Example: an original resultCode of 2 fails here with 2, while 0
                            // fails with 1.
                            fail(resultCode != 2 ? 1 : 2, error.message);
                        }
                    });
                } else {
                    fail(resultCode != 2 ? 1 : 2, "PurchaseManager is null. Cannot confirm.");
                }
            }

            public void handleFailure(ApiRequest request, TaskError error) {
                fail(resultCode != 2 ? 1 : 2, error.message);
            }
        });
        // The request is posted to the main thread, and its callback decides this task's outcome
        // through deliverResult or fail.
        app.postToMain(request);
    }

    /**
     * Same registration flow as the issue path, but it uses purchase_with_term with the term's
     * mid. Failures here are always code 1, and a confirmed purchase marks related data as changed
     * before success is delivered.
     */
    private void confirmTermPurchase(final String objectKey, String receipt) {
        ApiRequest request = new ApiRequest(app, "purchase", "purchase_with_term");

        Realm realm = RealmManager.getRealm();

        KCProduct product = realm.where(KCProduct.class).equalTo("productIdentifier", productIdentifier).findFirst();
        if (product == null) {
            fail(3, "Unable to find product with identifier " + productIdentifier + " when registering issue");
            return;
        }

        // The term is looked up only when a term id is present; otherwise it stays null and the
        // task fails with code 1.
        KCTerm term = null;
        if (termObjectId != null) {
            term = RealmHelper.findByObjectId(realm, KCTerm.class, termObjectId);
        }
        if (term == null) {
            fail(1, "Unable to find term when registering it");
            return;
        }

        request.addParam("device_id", (Object) app.getSettings().getDeviceId(app));
        request.addParam("product_id", (Object) productIdentifier);
        request.addParam("payment_service_provider", (Object) app.getSettings().getPaymentServiceProvider());
        request.addParam("receipt", (Object) receipt);
        request.addParam("term", (Object) term.getMid());
        request.addParam("price", (Object) KCProduct.getNormalizedPrice(product));

        KCMember member = KCMember.getMainAuthenticatedMember();
        if (member != null && SafeValues.isNonEmptyString(member.getMid())) {
            request.addParam("member", (Object) member.getMid());
        }

        request.setCallback(new Callback() {
            @Override
            public void onFailure(Task task, TaskError error) {
                handleFailure((ApiRequest) task, error);
            }

            @Override
            public void onSuccess(Task task, Object result) {
                handleResult((ApiRequest) task, (ApiRequest.Result) result);
            }

            public void handleResult(ApiRequest request, ApiRequest.Result result) {
                PurchaseManager helper = app.getPurchaseManager();
                if (helper != null) {
                    helper.confirmPurchase2(objectKey, productIdentifier, new PurchaseManager.ConfirmListener() {
                        @Override
                        public void onConfirmed(String objectKey, String productId, PurchaseManager.Payload payload) {
                            // After confirmation, issues are always marked changed; purchases and
                            // downloads are marked changed only when their sync setting is
                            // enabled.
                            if (termObjectId != null) {
                                app.markIssuesChanged();

                                if (app.getSettings().isPurchasesSyncEnabled())
                                    app.markPurchasesChanged();

                                if (app.getSettings().isDownloadsSyncEnabled())
                                    app.markDownloadsChanged();

                                // Check rights
                                if (app.getSettings().isRefreshRightsEnabled()) {

                                    AppLog.debug(TAG, "Finished registering term. Refresh rights and consumables...");
                                    // scheduleSync returns an operation or null. When there is an
                                    // operation, this task's result is tied to that sync: a
                                    // successful sync delivers PurchaseSuccess and a failed one
                                    // fails with code 1.
                                    RefreshOperation opt = app.scheduleSync();
                                    if (opt != null) {
                                        opt.setFallbackCallback(new Callback() {
                                            @Override
                                            public void onFailure(Task task, TaskError error) {
                                                handleFailure((RefreshOperation) task, error);
                                            }

                                            @Override
                                            public void onSuccess(Task task, Object result) {
                                                handleResult((RefreshOperation) task, (RefreshOperation.RefreshResult) result);
                                            }

                                            public void handleResult(RefreshOperation opt, RefreshOperation.RefreshResult result) {
                                                deliverResult(new PurchaseSuccess());
                                            }

                                            public void handleFailure(RefreshOperation opt, TaskError error) {
                                                fail(1, "Error when refreshing invalidated contents after purchasing term");
                                            }
                                        });
                                    } else {
                                        // A null operation means there is nothing to refresh, so
                                        // success is delivered immediately.
                                        AppLog.verbose(TAG, "There is nothing invalidated after registering term.");
                                        deliverResult(new PurchaseSuccess());
                                    }
                                }

                            } else {
                                deliverResult(new PurchaseSuccess());
                            }
                        }

                        @Override
                        public void onConfirmFailed(String objectKey, String productId, PurchaseManager.PurchaseError error) {
                            // Store confirmation failures for terms are reported as code 1 with
                            // the error message.
                            fail(1, error.message);
                        }
                    });
                } else {
                    fail(1, "PurchaseManager is null. Cannot confirm purchase.");
                }
            }

            public void handleFailure(ApiRequest request, TaskError error) {
                fail(1, error.message);
            }
        });
        app.postToMain(request);
    }

    /**
     * When called off the background handler's looper, it re-posts itself there and returns at
     * once, so the change lands later. On the right thread it writes only when the status actually
     * differs. It reuses an open transaction or opens and commits its own; for example, a call
     * from inside onFinished's transaction on that thread writes inside it.
     */
    private void setIssueStatus(final KCIssue issue, final KCIssue.Status status) {

        if (app.getBackgroundHandler().getLooper() != Looper.myLooper()) {

            // run again on the background handler's thread
            app.getBackgroundHandler().post(new Runnable() {
                @Override
                public void run() {
                    setIssueStatus(issue, status);
                }
            });

        } else {

            Realm realm = RealmManager.getRealm();
            if (KCIssue.getStatus(issue) != status) {
                boolean transactionOpen = realm.isInTransaction();
                if (!transactionOpen)
                    realm.beginTransaction();
                KCIssue.setStatus(issue, status);
                if (!transactionOpen)
                    realm.commitTransaction();
            }
        }
    }

    /**
     * Called once the task has completed. getError() distinguishes failure from success, and only
     * issue purchases update stored state here.
     */
    @Override
    protected void onFinished() {

        Realm realm = RealmManager.getRealm();

        KCIssue issue = null;
        // Term purchases leave issue stays null, so only the listener notification below runs for
        // them.
        if (issueObjectId != null)
            issue = RealmHelper.findByObjectId(realm, KCIssue.class, issueObjectId);

        final TaskError error = getError();
        if (error != null) {
            // On failure, the issue is returned to PURCHASABLE and computeStatus recalculates its
            // status from its stored fields within the same transaction.
            if (issue != null) {
                realm.beginTransaction();
                setIssueStatus(issue, KCIssue.Status.PURCHASABLE);
                KCIssue.computeStatus(issue);
                realm.commitTransaction();
            }

            final List<KioskListener> listeners = app.getListeners();
            if (!listeners.isEmpty()) {

                // deliver results on the main thread
                Flowable.just(new Object())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<Object>() {
                            @Override
                            public void accept(Object ignore) throws Exception {

                                for (KioskListener listener : listeners) {
                                    if (listener instanceof PurchaseListener) {
                                        ((PurchaseListener) listener).onPurchaseResult(PurchaseOperation.this, error.code, source);
                                    }
                                }
                            }
                        });
            }

        } else {
            // On success, the issue is granted its right before computeStatus recalculates its
            // status.
            if (issue != null) {
                realm.beginTransaction();
                issue.setHasRight(true);
                KCIssue.computeStatus(issue);
                realm.commitTransaction();
            }

            final List<KioskListener> listeners = app.getListeners();
            if (!listeners.isEmpty()) {

                // deliver results on the main thread
                Flowable.just(new Object())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<Object>() {
                            @Override
                            public void accept(Object ignore) throws Exception {

                                for (KioskListener listener : listeners) {
                                    if (listener instanceof PurchaseListener) {
                                        ((PurchaseListener) listener).onPurchaseStateChanged(PurchaseOperation.this, 0, source);
                                    }
                                }
                            }
                        });
            }
        }
    }

    /**
     * Any registered KioskListener that also implements this interface gets purchase events:
     * onPurchaseStarted at the start of execute(), onPurchaseResult with the failure code, and
     * onPurchaseStateChanged on success. All three are dispatched on the main thread.
     */
    public interface PurchaseListener extends KioskListener {

        void onPurchaseResult(PurchaseOperation task, int resultCode, Status source);

        void onPurchaseStarted(PurchaseOperation task, Status source);

        void onPurchaseStateChanged(PurchaseOperation task, int newPurchaseState, Status source);
    }

    /**
     * Empty marker returned as the task's result when the purchase is registered and confirmed.
     */
    public static class PurchaseSuccess { }
}
