/*
 * Uses a consumable on an issue by calling the "consumable/use" API, and grants the right locally
 * when the response holds a non-null "right". setConsumableId and setIssueId must be called before
 * execute. execute posts a start notice to the main handler. On the background handler it then
 * loads both objects, builds the request from their mids and posts the request to the main thread.
 * The success callback posts the Realm write back to the background handler, reusing the realm and
 * objects loaded earlier. onFinished posts the listener calls to the main handler, and each of
 * those calls re-queries both objects by id.
 */
package com.evdarix.lib.mlkc.operations;

import com.evdarix.foundation.log.AppLog;
import com.evdarix.lib.mlkc.api.ApiRequest;
import com.evdarix.lib.mlkc.core.KioskCore;
import com.evdarix.lib.mlkc.core.KioskListener;
import com.evdarix.lib.mlkc.model.KCConsumable;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.task.Task;
import com.evdarix.lib.mlkc.utilities.RealmManager;
import com.evdarix.lib.mlkc.utilities.data.JsonPaths;

import io.realm.Realm;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Final and run on the BACKGROUND execution thread. The empty result type only signals completion.
 */
public final class ConsumeConsumable extends Task<ConsumeConsumable, ConsumeConsumable.ConsumeConsumableResult> {
    private static final String TAG = ConsumeConsumable.class.getSimpleName();

    /**
     * Realm objectId of the KCConsumable. The server receives the consumable's mid, not this id.
     */
    private String consumableId;
    /**
     * Realm objectId of the KCIssue to unlock. As with the consumable, the server receives the
     * issue's mid.
     */
    private String issueId;

    public void setConsumableId(String p_consumableId)
    {
        consumableId = p_consumableId;
    }

    public void setIssueId(String p_issueId)
    {
        issueId = p_issueId;
    }

    public ConsumeConsumable(final KioskCore app) {
        super(app, ExecutionThread.BACKGROUND);
    }

    @Override
    protected void execute() {
        // The listener list is read once here. The start notice is not posted at all when the list
        // is empty.
        final List<KioskListener> listeners = app.getListeners();
        if(listeners.size() > 0)
            app.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    for(final KioskListener listener : listeners) {
                        if(listener instanceof ConsumeConsumableListener) {
                            // Both objects are looked up inside the loop, once per matching
                            // listener, and are passed as found, so a listener may receive null
                            // when an id matches nothing.
                            final Realm realm = RealmManager.getRealm();
                            final KCConsumable consumable = realm.where(KCConsumable.class).equalTo("objectId", consumableId).findFirst();
                            final KCIssue issue = realm.where(KCIssue.class).equalTo("objectId", issueId).findFirst();

                            ((ConsumeConsumableListener) listener).onConsumeStart(ConsumeConsumable.this, consumable, issue);
                        }
                    }
                }
            });

        app.getBackgroundHandler().post(new Runnable() {
            @Override
            public void run() {
                final Realm realm = RealmManager.getRealm();
                final KCConsumable consumable = realm.where(KCConsumable.class).equalTo("objectId", consumableId).findFirst();
                final KCIssue issue = realm.where(KCIssue.class).equalTo("objectId", issueId).findFirst();

                // If either id matches nothing, the task fails before any request is built, so the
                // server is called only with two known mids.
                if (consumable == null || issue == null) {
                    fail("Cannot send consumable use request because at least one of the parameters is undefined");
                } else {
                    final ApiRequest request = new ApiRequest(app, "consumable", "use");
                    request.addParam("consumable", consumable.getMid());
                    request.addParam("issue", issue.getMid());

                    request.setCallback(new Callback<ApiRequest, ApiRequest.Result>() {
                        @Override
                        public void onSuccess(ApiRequest request, ApiRequest.Result result) {
                            processResult(request, result);
                        }

                        @Override
                        public void onFailure(ApiRequest request, TaskError error) {
                            processFailure(request, error);
                        }

                        protected void processResult(ApiRequest request, ApiRequest.Result result) {
                            // The response must hold a map under "value". Beyond that, only its
                            // "right" string is checked.
                            final Map<String, Object> data = JsonPaths.getMap(result.value, "value");
                            if (data == null) {
                                fail("Expecting a map");
                            } else {
                                // The model update runs on the background handler and reuses the
                                // realm, consumable and issue captured from the earlier background
                                // step.
                                app.getBackgroundHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        final String right = JsonPaths.getString(data, "right");

                                        // Any non-null right counts as granted; its content is not
                                        // otherwise used.
                                        if(right != null) {
                                            // Consumable, issue and every add-in change in one
                                            // transaction. Each add-in gets hasRight before its
                                            // status is computed, and the issue's own status is
                                            // computed last.
                                            realm.beginTransaction();
                                            consumable.setUsed(true);
                                            issue.setHasRight(true);
                                            for (final KCIssue addIn : KCIssue.getAddIns(issue)) {
                                                addIn.setHasRight(true);
                                                KCIssue.computeStatus(addIn);
                                            }
                                            KCIssue.computeStatus(issue);

                                            realm.commitTransaction();
                                            AppLog.info(TAG, "Finished updating model from consumable and issue.");
                                            deliverResult(new ConsumeConsumableResult());
                                        } else {
                                            // A null Locale formats without localization. The
                                            // message names both object ids; for example, ids a1
                                            // and b2 give "...consumable: a1 and issue: b2".
                                            fail(String.format((Locale) null, "Consumption response is empty for consumable: %s and issue: %s", consumableId, issueId));
                                        }
                                    }
                                });
                            }
                        }

                        protected void processFailure(ApiRequest r, TaskError error) {
                            fail(error);
                        }
                    });

                    // The request is posted to the main thread, and its callback returns to the
                    // background handler for the write.
                    app.postToMain(request);
                }                
            }
        });
    }

    @Override
    protected void onFinished() {
        if(getError() != null) {
            final List<KioskListener> listeners = app.getListeners();
            if(!listeners.isEmpty())
                app.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // The objects are re-queried by id on the main handler instead of reusing
                        // the background step's instances.
                        final Realm realm = RealmManager.getRealm();
                        final KCConsumable consumable = realm.where(KCConsumable.class).equalTo("objectId", consumableId).findFirst();
                        final KCIssue issue = realm.where(KCIssue.class).equalTo("objectId", issueId).findFirst();

                        for(final KioskListener listener : listeners)
                            if(listener instanceof ConsumeConsumableListener)
                                ((ConsumeConsumableListener) listener).onConsumeSuccess(ConsumeConsumable.this, consumable, issue);
                    }
                });
        } else {
            final List<KioskListener> listeners = app.getListeners();
            if(!listeners.isEmpty())
                app.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        final Realm realm = RealmManager.getRealm();
                        final KCConsumable consumable = realm.where(KCConsumable.class).equalTo("objectId", consumableId).findFirst();
                        final KCIssue issue = realm.where(KCIssue.class).equalTo("objectId", issueId).findFirst();

                        for(final KioskListener listener : listeners)
                            if(listener instanceof ConsumeConsumableListener)
                                ((ConsumeConsumableListener) listener).onConsumeFailure(ConsumeConsumable.this, consumable, issue);
                    }
                });
        }
    }

    public static interface ConsumeConsumableListener extends KioskListener {
        void onConsumeStart(ConsumeConsumable operation, KCConsumable consumable, KCIssue issue);
        void onConsumeSuccess(ConsumeConsumable operation, KCConsumable consumable, KCIssue issue);
        void onConsumeFailure(ConsumeConsumable operation, KCConsumable consumable, KCIssue issue);
    }

    public static final class ConsumeConsumableResult {

    }
}
