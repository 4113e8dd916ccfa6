/*
 * Downloads the sales of one member and merges them into the local Realm store. setMemberMid must
 * be called before execution; a null mid fails the task before any request is sent. execute
 * notifies SalesListener instances, then on the background handler sends a sale/retrieve request
 * for that member and posts it to the main thread. A valid reply is applied in a background Realm
 * transaction. That step upserts each sale by mid, links it to the member and term named in the
 * reply, and deletes sales that belonged to the member but were absent. onFinished reports success
 * or failure to the same listeners.
 */
package com.evdarix.lib.mlkc.operations;

import com.evdarix.foundation.log.AppLog;
import com.evdarix.lib.mlkc.api.ApiRequest;
import com.evdarix.lib.mlkc.core.KioskCore;
import com.evdarix.lib.mlkc.core.KioskListener;
import com.evdarix.lib.mlkc.model.KCMember;
import com.evdarix.lib.mlkc.model.KCSale;
import com.evdarix.lib.mlkc.model.KCTerm;
import com.evdarix.lib.mlkc.task.Task;
import com.evdarix.lib.mlkc.utilities.RealmManager;
import com.evdarix.lib.mlkc.utilities.data.DateUtils;
import com.evdarix.lib.mlkc.utilities.data.JsonPaths;
import com.evdarix.lib.mlkc.utilities.data.RealmHelper;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The operation fetching sales from the server and merge them with already saved sales into realm.
 */
public final class FetchSalesOperation extends Task<FetchSalesOperation, FetchSalesOperation.SalesResult> {
    //region Static Constants

    private static final String TAG = FetchSalesOperation.class.getSimpleName();

    /**
     * Lets the anonymous callbacks below tag their log lines with this class's simple name.
     */
    static String getTag() {
        return TAG;
    }

    //endregion Static Constants

    //region Members

    private String memberMid;

    //endregion Members

    //region Construction

    public FetchSalesOperation(KioskCore app) {
        // Runs on the background execution thread, like the other fetch operations.
        super(app, ExecutionThread.BACKGROUND);
    }

    //endregion Construction

    //region Task

    /**
     * Called on a background thread when this task is executed.
     */
    @Override
    protected void execute() {
        // Notify listeners.
        final List<KioskListener> listeners = app.getListeners();
        // onStarted reaches only the listeners captured here, and it is posted to the main
        // handler.
        if (listeners.size() > 0) {
            app.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    for (KioskListener listener : listeners) {
                        if (listener instanceof SalesListener) {
                            ((SalesListener) listener).onStarted(FetchSalesOperation.this);
                        }
                    }
                }
            });
        }

        app.getBackgroundHandler().post(new Runnable() {
            @Override
            public void run() {
                // The mid is read on the background handler, so a value set after execute but
                // before this runnable runs is still seen.
                if (memberMid == null) {
                    fail("Member Mid unset for KCFetchRemoteSalesOperation.");
                    return;
                }

                // Fetch server sales.
                ApiRequest request = new ApiRequest(app, "sale", "retrieve");
                // The member mid is the request's only parameter; the cast to Object selects the
                // plain-value addParam overload.
                request.addParam("member", (Object) memberMid);
                request.setCallback(new Callback() {
                    @Override
                    public void onFailure(Task task, TaskError error) {
                        handleError((ApiRequest) task, error);
                    }

                    @Override
                    public void onSuccess(Task task, Object result) {
                        handleSuccess((ApiRequest) task, (ApiRequest.Result) result);
                    }

                    public void handleSuccess(ApiRequest apiRequest, ApiRequest.Result result) {
                        // The reply must hold a list of maps under "value"; otherwise the task
                        // fails and Realm is left untouched.
                        final List<Map<String, Object>> sales = JsonPaths.getListOfMaps(result.value, "value");
                        if (sales == null) {
                            fail(String.format((Locale) null, "Expecting an array of sales instead of : %s", JsonPaths.getValue(result.value, "value")));
                            return;
                        }

                        app.getBackgroundHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                // Save sales.
                                Realm realm = RealmManager.getRealm();
                                realm.beginTransaction();
                                // The deletion candidates are the sales whose member has the
                                // requested mid, read inside the same transaction as the writes
                                // that follow.
                                RealmResults<KCSale> existingSales = realm.where(KCSale.class).equalTo("member.mid", memberMid).findAll();
                                List<KCSale> receivedSales = new ArrayList<>();

                                for (Map<String, Object> data : sales) {
                                    String mid = JsonPaths.getNonEmptyString(data, "mid");
                                    if (mid == null) {
                                        AppLog.error(getTag(), String.format((Locale) null, "%s is not a valid mid.", JsonPaths.getValue(data, "mid")));
                                        continue;
                                    }

                                    // Sales are matched by mid across all members, not only within
                                    // existingSales, so a sale already stored under another member
                                    // is reused and relinked.
                                    KCSale sale = realm.where(KCSale.class).equalTo("mid", mid).findFirst();
                                    if (sale == null) {
                                        sale = RealmHelper.createObject(realm, KCSale.class);
                                        sale.setMid(mid);
                                    }

                                    // Expiry date
                                    String expirationDateStr = JsonPaths.getNonEmptyString(data, "expiration_date");
                                    // Unlike the rights merge, expiry and auto-renew are written
                                    // on every entry, so a missing or empty value overwrites the
                                    // stored one with whatever the parse and getBoolean calls
                                    // return.
                                    sale.setExpirationDate(DateUtils.parse(expirationDateStr));

                                    // Auto Renew
                                    sale.setAutomaticRenew(JsonPaths.getBoolean(data, "auto_renew"));

                                    // The member link comes from the entry's "account" mid. If no
                                    // stored member matches, the link is set to null, and the sale
                                    // then no longer matches the member.mid query used above.
                                    KCMember member = realm.where(KCMember.class).equalTo("mid", JsonPaths.getNonEmptyString(data, "account")).findFirst();
                                    sale.setMember(member);

                                    // Term retrieved from the sale
                                    Map<String, Object> termMap = JsonPaths.getMap(data, "term");
                                    // The term is changed only when the entry carries a "term"
                                    // map; without one, the sale keeps its previous term.
                                    if (termMap != null) {
                                        KCTerm term = realm.where(KCTerm.class).equalTo("mid", JsonPaths.getNonEmptyString(termMap, "mid")).findFirst();
                                        // A term missing from the store is created, and it gets a
                                        // mid only when the map has a non-empty one.
                                        if (term == null) {
                                            term = RealmHelper.createObject(realm, KCTerm.class);
                                            String termMid = JsonPaths.getNonEmptyString(termMap, "mid");
                                            if (termMid != null) term.setMid(termMid);
                                        }

                                        // kind, name and description are overwritten on each pass,
                                        // so the last sale in the reply that references a term
                                        // decides its stored values.
                                        term.setKind(JsonPaths.getNonEmptyString(termMap, "kind"));
                                        term.setName(JsonPaths.getNonEmptyString(termMap, "name"));
                                        term.setRawInfo(JsonPaths.getNonEmptyString(termMap,"description"));
                                        sale.setTerm(term);
                                    }

                                    // Marks the sale as received so that the deletion pass spares
                                    // it.
                                    receivedSales.add(sale);
                                }

                                // Delete sales that we haven't recently fetched anymore
                                for (KCSale sale : existingSales)
                                {
                                    // A member's stored sale is deleted, by a query on its mid,
                                    // when it was not collected in this reply. For example, stored
                                    // {s1, s2} with a reply of [s1] removes s2.
                                    if (!receivedSales.contains(sale))
                                    {
                                        realm.where(KCSale.class).equalTo("mid", sale.getMid()).findAll().deleteAllFromRealm();
                                    }
                                }

                                // Commits the upserts and deletions together, then delivers an
                                // empty SalesResult.
                                realm.commitTransaction();

                                // Operation succeeded.
                                deliverResult(new SalesResult());
                            }
                        });
                    }

                    // API errors are passed on unchanged as this task's failure.
                    public void handleError(ApiRequest apiRequest, TaskError error) {
                        fail(error);
                    }
                });
                // The request is scheduled on the main thread through the app; its callback later
                // moves the Realm work back to the background handler.
                app.postToMain(request);
            }
        });
    }

    /**
     * Called when this task is finished.
     */
    @Override
    protected void onFinished() {
        // Listeners are captured once, then onFailed or onSucceeded is posted to the main handler
        // depending on whether the task recorded an error.
        final List<KioskListener> listeners = app.getListeners();
        if (listeners.size() > 0)
        {
            if (getError() != null) {
                app.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        for (KioskListener listener : listeners) {
                            if (listener instanceof SalesListener) {
                                ((SalesListener) listener).onFailed(FetchSalesOperation.this);
                            }
                        }
                    }
                });
            } else {
                app.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        for (KioskListener listener : listeners) {
                            if (listener instanceof SalesListener) {
                                ((SalesListener) listener).onSucceeded(FetchSalesOperation.this);
                            }
                        }
                    }
                });
            }
        }
    }

    //endregion Task

    //region Accessors

    public void setMemberMid(String memberMid) {
        // Must be called before the task executes; the value is read when the background runnable
        // runs.
        this.memberMid = memberMid;
    }

    //endregion Accessors

    //region Interfaces

    public interface SalesListener extends KioskListener {
        /**
         * Receives sales events by being registered among the app's listeners; dispatch uses an
         * instanceof check.
         */
        void onStarted(FetchSalesOperation task);
        void onFailed(FetchSalesOperation task);
        void onSucceeded(FetchSalesOperation task);
    }

    //endregion Interfaces

    //region Data type

    /**
     * An object encapsulating the result of this operation.
     */
    public static class SalesResult
    {}

    //endregion Data type
}
