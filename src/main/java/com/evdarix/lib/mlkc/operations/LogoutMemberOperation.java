/*
 * Logs out a member by clearing the member's authenticated and main-member flags, deleting that
 * member's rights and all stored sales, flagging issues (and purchases when enabled) as changed,
 * and optionally waiting for a sync before reporting success. execute queues an onLogoutStarted
 * notice on the main handler, fails at once without a member id, and otherwise posts the Realm
 * work to the background handler, where it runs inside a single transaction. With sync enabled and
 * an operation returned by scheduleSync, the result or failure comes from that sync's fallback
 * callback; otherwise the result is delivered directly. onFinished uses getError() to send
 * LogoutListener instances either onLogoutCancelled or onLogoutCompleted on the main handler.
 */
package com.evdarix.lib.mlkc.operations;

import com.evdarix.lib.mlkc.core.KioskCore;
import com.evdarix.lib.mlkc.core.KioskListener;
import com.evdarix.lib.mlkc.model.KCMember;
import com.evdarix.lib.mlkc.model.KCRight;
import com.evdarix.lib.mlkc.model.KCSale;
import com.evdarix.lib.mlkc.task.Task;
import com.evdarix.lib.mlkc.utilities.RealmManager;

import io.realm.Realm;

import java.util.List;

public final class LogoutMemberOperation extends Task<LogoutMemberOperation, LogoutMemberOperation.LogoutResult> {

    private static final String TAG = LogoutMemberOperation.class.getSimpleName();

    /**
     * Must be set through setMemberObjectId before execute; a null id fails the operation.
     */
    private String memberObjectId;

    public LogoutMemberOperation(KioskCore app) {
        super(app, ExecutionThread.BACKGROUND);
    }

    @Override
    protected void execute() {
        // The listener list is captured here, and the main-thread loop walks this same list
        // object.
        final List<KioskListener> listeners = this.app.getListeners();
        if (listeners.size() > 0) {
            this.app.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    for (KioskListener listener : listeners) {
                        if (listener instanceof LogoutMemberOperation.LogoutListener)
                            ((LogoutListener) listener).onLogoutStarted(LogoutMemberOperation.this);
                    }
                }
            });
        }
        if (this.memberObjectId == null) {
            this.fail("KCLogoutMemberOperation: mMemberObjectId is null. Unable to start operation.");
        } else {
            // All Realm reads and writes below happen inside one beginTransaction()/commitTransaction() block on the background
            // handler's thread.
            this.app.getBackgroundHandler().post(new Runnable() {
                @Override
                public void run() {
                    Realm realm = RealmManager.getRealm();
                    // The transaction is opened before the lookup, so the missing-member branch
                    // commits it, leaving it empty, before failing and does not leave the Realm
                    // inside a transaction.
                    realm.beginTransaction();

                    KCMember member = RealmManager.getRealm().where(KCMember.class)
                            .equalTo("objectId", memberObjectId)
                            .findFirst();

                    if(member==null) {
                        realm.commitTransaction();
                        fail("KCLogoutMemberOperation: no member found for mMemberObjectId. Unable to complete operation.");
                        return;
                    }

                    // A member who is not authenticated is left unchanged, and the logout still
                    // succeeds with an empty result.
                    if(member.getIsAuthenticated()) {
                        member.setIsAuthenticated(false);
                        member.setIsMainMember(false);
                        // Only rights whose accountMid equals this member's mid are deleted.
                        RealmManager.getRealm().where(KCRight.class)
                                .equalTo("accountMid", member.getMid())
                                .findAll()
                                .deleteAllFromRealm();
                        app.markIssuesChanged();
                        if (app.getSettings().isPurchasesEnabled()) {
                            app.markPurchasesChanged();
                        }
                        // Every KCSale row is deleted, not only rows tied to this member.
                        RealmManager.getRealm().where(KCSale.class).findAll().deleteAllFromRealm();

                        if (app.getSettings().isSyncEnabled()) {
                            // scheduleSync may return null, in which case the logout completes
                            // without waiting for a sync.
                            RefreshOperation operation = app.scheduleSync(); // Perform synchronization in background.
                            if (operation != null) {
                                // The logout's outcome follows the sync: a successful refresh
                                // delivers LogoutResult, and a failed one ends the logout with
                                // failUnknown, even though the local member changes are still
                                // committed below.
                                operation.setFallbackCallback(new Callback<RefreshOperation, RefreshOperation.RefreshResult>() {
                                    @Override
                                    public void onFailure(RefreshOperation taskType, TaskError error) {
                                        this.handleFailure(taskType, error);
                                    }

                                    @Override
                                    public void onSuccess(RefreshOperation taskType, RefreshOperation.RefreshResult taskResult) {
                                        this.handleSuccess(taskType, taskResult);
                                    }

                                    public void handleSuccess(RefreshOperation operation, RefreshOperation.RefreshResult taskResult) {
                                        deliverResult(new LogoutResult());
                                    }

                                    public void handleFailure(RefreshOperation operation, Task.TaskError error) {
                                        failUnknown();
                                    }
                                });
                            } else {
                                deliverResult(new LogoutResult());
                            }
                        } else {
                            deliverResult(new LogoutResult());
                        }
                        // This second scheduleSync call runs for every authenticated member,
                        // whether or not sync is enabled.
                        app.scheduleSync();
                    } else {
                        deliverResult(new LogoutResult());
                    }
                    // The flag changes and deletions are committed only here, after the result has
                    // been delivered or the sync callback installed.
                    realm.commitTransaction();
                }
            });
        }
    }

    @Override
    protected void onFinished() {
        // Any error, including a missing member id or a failed sync, is reported to listeners as a
        // cancelled logout.
        if (this.getError() != null) {
            final List<KioskListener> listeners = this.app.getListeners();
            if (listeners.size() > 0) {
                this.app.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        for (KioskListener listener : listeners) {
                            if (listener instanceof LogoutMemberOperation.LogoutListener)
                                ((LogoutListener) listener).onLogoutCancelled(LogoutMemberOperation.this);
                        }
                    }
                });
            }
        } else {
            final List<KioskListener> listeners = this.app.getListeners();
            if (listeners.size() > 0) {
                this.app.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        for (KioskListener listener : listeners) {
                            if (listener instanceof LogoutMemberOperation.LogoutListener)
                                ((LogoutListener) listener).onLogoutCompleted(LogoutMemberOperation.this);
                        }
                    }
                });
            }
        }
    }

    public void setMemberObjectId(String memberObjectId) {
        this.memberObjectId = memberObjectId;
    }

    /**
     * Each method is called on the main handler for listeners registered with the app.
     */
    public interface LogoutListener extends KioskListener {
        void onLogoutStarted(LogoutMemberOperation operation);

        void onLogoutCancelled(LogoutMemberOperation operation);

        void onLogoutCompleted(LogoutMemberOperation operation);
    }

    /**
     * Carries no data; its delivery only marks a successful logout.
     */
    public static class LogoutResult {
    }
}
