/*
 * Pulls the consumables for this device, and for the main authenticated member when there is one,
 * from the "consumable"/"retrieve" API and mirrors them into the local Realm store. execute()
 * posts a start notice to the main thread, then builds the request on the background handler and
 * hands it to the main thread with postToMain. On success, the write work is posted back to the
 * background handler. It runs in one transaction that creates or updates each returned consumable
 * by mid, then marks as used any previously unused ones that were not returned. onFinished() uses
 * getError() to choose between the failed and finished notices, which go only to listeners of type
 * ConsumableSyncListener.
 */
package com.evdarix.lib.mlkc.operations;

import com.evdarix.foundation.log.AppLog;
import com.evdarix.lib.mlkc.api.ApiRequest;
import com.evdarix.lib.mlkc.core.KioskCore;
import com.evdarix.lib.mlkc.core.KioskListener;
import com.evdarix.lib.mlkc.model.KCConsumable;
import com.evdarix.lib.mlkc.model.KCMember;
import com.evdarix.lib.mlkc.model.KCSale;
import com.evdarix.lib.mlkc.model.KCTerm;
import com.evdarix.lib.mlkc.task.Task;
import com.evdarix.lib.mlkc.utilities.data.DateUtils;
import com.evdarix.lib.mlkc.utilities.data.JsonPaths;
import com.evdarix.lib.mlkc.utilities.data.RealmHelper;
import com.evdarix.lib.mlkc.utilities.RealmManager;
import com.evdarix.lib.mlkc.utilities.data.SafeValues;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Retrieves the {@link com.evdarix.lib.mlkc.model.KCConsumable} objects for this device and the main authenticated
 * member, and stores them locally.
 */

public final class ConsumableSyncTask extends Task<ConsumableSyncTask, ConsumableSyncTask.SyncResult> {

    /**
     * Tag passed to AppLog.error when a retrieved entry, sale or term has no usable mid.
     */
    private static final String TAG = ConsumableSyncTask.class.getSimpleName();

    /**
     * Result of this task.
     */
    public static class SyncResult {

    }

    /**
     * The task is started on the BACKGROUND execution thread, so execute() itself does not run on
     * the main thread.
     */
    public ConsumableSyncTask(KioskCore app) {
        super(app, ExecutionThread.BACKGROUND);
    }

    @Override
    protected void execute() {
        // let listeners know this job started
        final List<KioskListener> listeners = app.getListeners();
        // The listener list is read here, and its elements are called later on the main handler;
        // with no listeners, nothing is posted.
        if (listeners.size() > 0) {
            app.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    for (KioskListener listener : listeners) {
                        // The app's listener list can hold other KioskListener kinds, which are
                        // skipped here.
                        if (listener instanceof ConsumableSyncListener) {
                            ((ConsumableSyncListener) listener).onSyncStarted(ConsumableSyncTask.this);
                        }
                    }
                }
            });
        }

        // prepare the retrieval request
        app.getBackgroundHandler().post(new Runnable() {
            @Override
            public void run() {
                // The request is assembled on the background handler, and only the final
                // postToMain switches it to the main thread.
                final ApiRequest request = new ApiRequest(app, "consumable", "retrieve");

                request.addParam("device_id", (Object) app.getSettings().getDeviceId(app));

                KCMember mainAuthenticatedMember = KCMember.getMainAuthenticatedMember();
                // The "members" param is a one-element list, sent only when the main member has a
                // non-empty mid; otherwise the request carries device_id alone.
                if (mainAuthenticatedMember != null && SafeValues.isNonEmptyString(mainAuthenticatedMember.getMid())) {
                    request.addParam("members", Collections.singletonList(mainAuthenticatedMember.getMid()));
                }

                // The casts assume the callback only ever receives this ApiRequest and an
                // ApiRequest.Result.
                request.setCallback(new Callback() {
                    @Override
                    public void onFailure(Task task, TaskError error) {
                        handleFailure((ApiRequest) task, error);
                    }

                    @Override
                    public void onSuccess(Task task, Object result) {
                        handleSuccess((ApiRequest) task, (ApiRequest.Result) result);
                    }

                    public void handleSuccess(ApiRequest task, ApiRequest.Result result) {
                        // The response must hold a list of maps under "value". A missing or
                        // non-list value fails the task with the raw value in the message, and
                        // nothing is written.
                        final List<Map> list = JsonPaths.getListOfMaps(result.value, "value");
                        if (list == null) {
                            fail("Expecting an array of consumables, instead of: " + JsonPaths.getValue(result.value, "value"));
                        } else {
                            app.getBackgroundHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    // store every retrieved consumable with its sale and term. Previously unused
                                    // consumables that are not in the retrieved list are marked as "isUsed".
                                    final Realm realm = RealmManager.getRealm();
                                    realm.beginTransaction();
                                    // Selects the records whose isUsed is false before the loop
                                    // starts changing flags. The last loop copies them into an
                                    // ArrayList before setting isUsed to true.
                                    RealmResults<KCConsumable> usedConsumables = realm.where(KCConsumable.class).equalTo("isUsed", false).findAll();
                                    final Set<String> newConsumables = new HashSet<>();
                                    // The position counts only entries that get past the mid
                                    // check. For example, with [A, entry without mid, B], A gets 0
                                    // and B gets 1.
                                    int position = 0;
                                    for (Map map : list) {
                                        // retrieve or create the consumable
                                        String consumableMid = JsonPaths.getNonEmptyString(map, "mid");
                                        // An entry without a non-empty mid is logged and dropped
                                        // before it can take a position or touch any record.
                                        if (consumableMid == null) {
                                            AppLog.error(TAG, JsonPaths.getValue(map, "mid") + " is not a valid mid");
                                            continue;
                                        }

                                        // This is a lookup or create keyed by mid. If the same mid
                                        // appears twice in the list, both entries update one
                                        // record, and the later entry's position and expiry win,
                                        // e.g. mid X at indexes 0 and 2 ends with position 2.
                                        KCConsumable consumable = realm.where(KCConsumable.class).equalTo("mid", consumableMid).findFirst();
                                        if (consumable == null) {
                                            consumable = RealmHelper.createObject(realm, KCConsumable.class);
                                            consumable.setMid(consumableMid);
                                        }
                                        consumable.setUsed(false);
                                        consumable.setPosition(position++);
                                        consumable.setExpiresDate(DateUtils.parse(JsonPaths.getNonEmptyString(map, "expires_at")));
                                        // When an entry has no "sale" map, setSale is not called,
                                        // so any sale already linked to a stored consumable stays
                                        // as it was.
                                        Map consumableSale = JsonPaths.getNonEmptyMap(map, "sale");
                                        if (consumableSale != null) {
                                            // retrieve or create the sale
                                            String saleMid = JsonPaths.getNonEmptyString(consumableSale, "mid");
                                            // The continue moves on to the next entry before this
                                            // consumable's mid reaches newConsumables, although
                                            // its position and isUsed=false have already been set.
                                            if (saleMid == null) {
                                                AppLog.error(TAG, JsonPaths.getValue(consumableSale, "mid") + " is not a valid mid");
                                                continue;
                                            }

                                            // Sales are looked up or created by mid, in the same
                                            // way as consumables, so several consumables can share
                                            // one KCSale record.
                                            KCSale sale = realm.where(KCSale.class).equalTo("mid", saleMid).findFirst();
                                            if (sale == null) {
                                                sale = RealmHelper.createObject(realm, KCSale.class);
                                                sale.setMid(saleMid);
                                            }

                                            consumable.setSale(sale);

                                            Map saleTerm = JsonPaths.getNonEmptyMap(consumableSale, "term");
                                            if (saleTerm != null) {
                                                // only the term's mid is stored
                                                String termMid = JsonPaths.getNonEmptyString(saleTerm, "mid");
                                                // A term without a valid mid ends this entry in the
                                                // same way, so the consumable's mid is not recorded
                                                // in newConsumables.
                                                if (termMid == null) {
                                                    AppLog.error(TAG, JsonPaths.getValue(saleTerm, "mid") + " is not a valid mid");
                                                    continue;
                                                }

                                                KCTerm term = realm.where(KCTerm.class).equalTo("mid", termMid).findFirst();
                                                if (term == null) {
                                                    term = RealmHelper.createObject(realm, KCTerm.class);
                                                    term.setMid(termMid);
                                                }
                                            }
                                        }

                                        // consumable was properly retrieved
                                        newConsumables.add(consumable.getMid());
                                    }

                                    // mark as "used" previously unused consumables that are no longer retrieved
                                    for (KCConsumable usedConsumable : new ArrayList<>(usedConsumables)) {
                                        // Example: A and B were stored unused, and the server
                                        // returns A and C. B is set to used, A stays unused, and C
                                        // is created unused.
                                        if (!newConsumables.contains(usedConsumable.getMid())) {
                                            usedConsumable.setUsed(true);
                                        }
                                    }

                                    // The commit comes before deliverResult, so every change is
                                    // written by the time the result is delivered.
                                    realm.commitTransaction();

                                    // SyncResult carries no data, so only the delivery itself
                                    // marks success.
                                    deliverResult(new SyncResult());
                                }
                            });
                        }
                    }

                    public void handleFailure(ApiRequest task, TaskError error) {
                        // A request failure is passed straight on as this task's error, and the
                        // store is left untouched.
                        fail(error);
                    }
                });

                // Only this call sends the request. Up to here, the callback has only been
                // attached.
                app.postToMain(request);
            }
        });
    }

    @Override
    protected void onFinished() {
        // A non-null error selects onSyncFailed; otherwise onSyncFinished is sent. In both cases
        // the notice is posted to the main handler, as with the start notice.
        if (getError() != null) {
            // let listeners know this job failed
            final List<KioskListener> listeners = app.getListeners();
            if (listeners.size() > 0) {
                app.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        for (KioskListener listener : listeners) {
                            if (listener instanceof ConsumableSyncListener) {
                                ((ConsumableSyncListener) listener).onSyncFailed(ConsumableSyncTask.this);
                            }
                        }
                    }
                });
            }
        } else {
            // let listeners know this job finished successfully
            final List<KioskListener> listeners = app.getListeners();
            if (listeners.size() > 0) {
                app.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        for (KioskListener listener : listeners) {
                            if (listener instanceof ConsumableSyncListener) {
                                ((ConsumableSyncListener) listener).onSyncFinished(ConsumableSyncTask.this);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * A listener for receiving notification of the progress of this Task.
     * All methods are called in the main thread.
     */
    public interface ConsumableSyncListener extends KioskListener {

        /**
         * Called when the task starts.
         * @param task the task.
         */
        void onSyncStarted(ConsumableSyncTask task);

        /**
         * Called after the task has finished with an error.
         * @param task the task.
         */
        void onSyncFailed(ConsumableSyncTask task);

        /**
         * Called after the task has finished successfully.
         * @param task the task.
         */
        void onSyncFinished(ConsumableSyncTask task);

    }

}
