/*
 * Retrieves the list of terms from the API and syncs it into Realm KCTerm records. Terms missing
 * from the response are marked unavailable, and a price fetch starts for the collected product
 * ids. execute first posts onStarted to the main handler and then builds the request on the
 * background handler. Its success callback posts another background runnable that does all Realm
 * work in one transaction, commits, and delivers the result. onFinished tells TermsListener
 * instances of success or failure on the main handler.
 */
package com.evdarix.lib.mlkc.operations;

import com.evdarix.foundation.log.AppLog;
import com.evdarix.lib.mlkc.api.ApiRequest;
import com.evdarix.lib.mlkc.core.KioskCore;
import com.evdarix.lib.mlkc.core.KioskListener;
import com.evdarix.lib.mlkc.model.KCTerm;
import com.evdarix.lib.mlkc.task.Task;
import com.evdarix.lib.mlkc.utilities.RealmManager;
import com.evdarix.lib.mlkc.utilities.data.JsonPaths;
import com.evdarix.lib.mlkc.utilities.data.RealmHelper;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class TermsLoader extends Task<TermsLoader, TermsLoader.TermsResult>
{
    /**
     * This result is empty. The outcome is the KCTerm records written to Realm.
     */
    public static class TermsResult
    {

    }

    /**
     * Each callback receives the loader itself rather than any data.
     */
    public interface TermsListener extends KioskListener
    {
        void onStarted(TermsLoader a_Sender);

        void onFailed(TermsLoader a_Sender);

        void onSucceeded(TermsLoader a_Sender);
    }

    private final static String TAG = FetchRemoteIssuesOperation.class.getSimpleName();

    /**
     * Product ids gathered from the terms during a sync. Because this is a HashSet, duplicates
     * collapse. The whole set is handed to PriceFetcher.
     */
    private Set<String> productIdentifiers = new HashSet<>();

    public TermsLoader(KioskCore a_KCCtx)
    {
        super(a_KCCtx, ExecutionThread.BACKGROUND);
    }

    @Override
    protected void execute()
    {
        // The listener list is captured now, and onStarted is posted only when the list is not
        // empty. Inside, only TermsListener instances are called.
        final List<KioskListener> listeners = app.getListeners();
        if (listeners.size() > 0)
        {
            app.getMainHandler().post(new Runnable()
            {
                @Override
                public void run()
                {
                    for (KioskListener currentListener : listeners)
                    {
                        if (currentListener instanceof TermsListener)
                        {
                            ((TermsListener) currentListener).onStarted(TermsLoader.this);
                        }
                    }
                }
            });
        }

        // The request is built on the background handler, and postToMain then runs it.
        this.app.getBackgroundHandler().post(new Runnable()
        {
            @Override
            public void run()
            {
                final ApiRequest request = new ApiRequest(app, "term", "retrieve");
                // The payment service provider from settings is the only parameter sent.
                request.addParam("payment_service_provider", (Object) app.getSettings().getPaymentServiceProvider());
                request.setCallback(new Callback()
                {
                    @Override
                    public void onFailure(Task a_Sender, TaskError a_Error)
                    {
                        handleFailure((ApiRequest) a_Sender, a_Error);
                    }

                    @Override
                    public void onSuccess(Task a_Sender, Object a_Result)
                    {
                        handleSuccess((ApiRequest) a_Sender, (ApiRequest.Result) a_Result);
                    }

                    @SuppressWarnings("unchecked")
                    public void handleSuccess(ApiRequest a_Sender, ApiRequest.Result a_Result)
                    {
                        // The response must hold a list of maps under "value". If it does not, the
                        // loader fails and the message shows whatever was found there instead.
                        final List<Map<String, Object>> list = JsonPaths.getListOfMaps(a_Result.value, "value");
                        if (list == null)
                        {
                            Object offender = JsonPaths.getValue(a_Result.value, "value");
                            TermsLoader.this.fail("Expecting an array of terms, instead of : " + offender);
                        }
                        else
                        {
                            // The Realm writes happen in a further background runnable, which
                            // opens its own Realm and does everything in one transaction.
                            app.getBackgroundHandler().post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    final Realm localRealm = RealmManager.getRealm();
                                    localRealm.beginTransaction();

                                    // Terms that are currently marked as available
                                    RealmResults<KCTerm> allTerms = localRealm.where(KCTerm.class).equalTo("isAvailable", Boolean.valueOf(true)).findAll();
                                    // Collects the mids in this response, so stored terms can be
                                    // compared against it after the loop.
                                    Set<String> availableMids = new HashSet<>();
                                    // Position follows response order among valid entries and
                                    // starts at 0. For entries [a, invalid, b], a gets 0 and b
                                    // gets 1, because skipped entries do not use a position.
                                    int position = 0;
                                    for (Map<String, Object> current : list)
                                    {
                                        String mid = JsonPaths.getString(current, "mid");
                                        // An entry whose mid is not a string is logged and
                                        // skipped, so it adds no term and takes no position.
                                        if (mid == null)
                                        {
                                            AppLog.error(TAG, JsonPaths.getValue(current, "mid") + " is not a valid mid");
                                            continue;
                                        }
                                        // Upserts by mid: an existing term is updated, and a new
                                        // term is created with this mid only when none exists.
                                        KCTerm existing = (KCTerm) localRealm.where(KCTerm.class).equalTo("mid", mid).findFirst();

                                        // Use existing terms if needed.
                                        KCTerm term = null;
                                        if (existing != null)
                                        {
                                            term = existing;
                                        }
                                        else
                                        {
                                            term = RealmHelper.createObject(localRealm, KCTerm.class);
                                            term.setMid(mid);
                                        }
                                        term.setPosition(position++);
                                        // Each listed term is marked available again. Name,
                                        // description and kind are overwritten, even when the
                                        // response gives null for them.
                                        term.setIsAvailable(true);
                                        term.setName(JsonPaths.getString(current, "name"));
                                        term.setRawInfo(JsonPaths.getString(current, "description"));
                                        term.setKind(JsonPaths.getString(current, "kind"));

                                        // The title, version and issue lists under "scope" are
                                        // handed to the KCTerm static setters.
                                        Map<String, Object> scope = JsonPaths.getMap(current, "scope");
                                        KCTerm.setScopeTitle(term, JsonPaths.getList(scope, "title"));
                                        KCTerm.setScopeVersion(term, JsonPaths.getList(scope, "version"));
                                        KCTerm.setScopeIssue(term, JsonPaths.getList(scope, "issue"));

                                        // Keep track of all the products; only the first product id is used.
                                        if (current.containsKey("product_ids"))
                                        {
                                            List<Object> productIDs = JsonPaths.getList(current, "product_ids");
                                            if (productIDs != null && productIDs.size() > 0)
                                            {
                                                term.setProductIdentifier((String) productIDs.get(0));
                                            }
                                        }
                                        // A term with no "product_ids" in this response keeps any
                                        // product id it already had, and that id is still added to
                                        // the set.
                                        if (term.getProductIdentifier() != null)
                                        {
                                            TermsLoader.this.productIdentifiers.add(term.getProductIdentifier());
                                        }
                                        availableMids.add(term.getMid());
                                    }

                                    // Disable terms that were previously registered but are no longer returned.
                                    for (KCTerm currentTerm : allTerms)
                                    {
                                        // Terms available before but missing from this response
                                        // are marked unavailable, not deleted. For stored {a, b}
                                        // and a response {b, c}, a becomes unavailable.
                                        if (!availableMids.contains(currentTerm.getMid()))
                                        {
                                            currentTerm.setIsAvailable(false);
                                        }
                                    }

                                    // The price fetch starts before the commit, and its outcome is
                                    // not awaited. The result is delivered right after the commit,
                                    // whatever the prices return.
                                    if (TermsLoader.this.productIdentifiers.size() > 0)
                                    {
                                        TermsLoader.this.fetchPrices();
                                    }

                                    localRealm.commitTransaction();
                                    deliverResult(new TermsLoader.TermsResult());

                                }
                            });
                        }
                    }

                    public void handleFailure(ApiRequest a_Sender, TaskError a_Error)
                    {
                        // An API failure passes its TaskError straight to fail.
                        TermsLoader.this.fail(a_Error);
                    }
                });

                app.postToMain(request);
            }
        });
    }

    /**
     * Posts a PriceFetcher for every collected id. No callback is set, so its success or failure
     * does not change this loader's result.
     */
    private void fetchPrices()
    {
        PriceFetcher fetcher = new PriceFetcher(app);
        fetcher.setProductIds(this.productIdentifiers);
        app.postToMain(fetcher);
    }

    @Override
    protected void onFinished()
    {
        // getError decides whether TermsListener instances get onFailed or onSucceeded. Either
        // call is posted to the main handler only when listeners exist.
        if (getError() != null)
        {
            final List<KioskListener> listeners = this.app.getListeners();
            if (listeners.size() > 0)
            {
                this.app.getMainHandler().post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        for (KioskListener currentListener : listeners)
                        {
                            if (currentListener instanceof TermsListener)
                            {
                                ((TermsListener) currentListener).onFailed(TermsLoader.this);
                            }
                        }
                    }
                });
            }
        }
        else
        {
            final List<KioskListener> listeners = app.getListeners();
            if (listeners.size() > 0)
            {
                app.getMainHandler().post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        for (KioskListener currentListener : listeners)
                        {
                            if (currentListener instanceof TermsListener)
                            {
                                ((TermsListener) currentListener).onSucceeded(TermsLoader.this);
                            }
                        }
                    }
                });
            }
        }

    }

}
