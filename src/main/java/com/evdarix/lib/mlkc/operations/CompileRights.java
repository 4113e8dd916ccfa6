package com.evdarix.lib.mlkc.operations;

import com.evdarix.foundation.log.AppLog;
import com.evdarix.lib.mlkc.core.KioskCore;
import com.evdarix.lib.mlkc.core.KioskListener;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCRight;
import com.evdarix.lib.mlkc.task.Task;
import com.evdarix.lib.mlkc.utilities.RealmManager;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.Date;
import java.util.Iterator;

/**
 * Recomputes hasRight on issues from the stored KCRight records. Scope is the parent version if
 * set, else the issue mid, else every issue.
 */
public class CompileRights extends Task<CompileRights, CompileRights.CompileRightsResult> {
    private static final String TAG = CompileRights.class.getSimpleName();

    private String parentVersionId;
    private String issueMid;

    public CompileRights(final KioskCore app) {
        super(app, ExecutionThread.BACKGROUND);
    }

    @Override
    protected void execute() {
        // IMPORTANT: a null parentVersionId means we must compile rights for ALL parent versions
        io.reactivex.Single.just(new Object()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new io.reactivex.functions.BiConsumer<Object, Throwable>() {
            @Override
            public void accept(Object o, Throwable throwable) throws Exception {
                if(throwable == null) {
                    for(final KioskListener listener : app.getListeners())
                        if(listener instanceof CompileRightsListener)
                            ((CompileRightsListener)listener).onCompileStart(CompileRights.this);
                }
            }
        });

        // Captured before the work is posted, so the logged duration includes time waiting in the
        // background queue.
        final long start = new Date().getTime();
        app.getBackgroundHandler().post(new Runnable() {
            @Override
            public void run() {
                final Realm realm = RealmManager.getRealm();
                realm.beginTransaction();

                //remove all rights on issues
                RealmQuery<KCIssue> issueRemover;
                // When both ids are set, clearing is scoped by parent version only. The matching
                // query below is scoped the same way.
                if(parentVersionId != null) {
                    //remove all rights on all issues of this version but rights from product
                    issueRemover = realm.where(KCIssue.class).equalTo("parentVersion.objectId", parentVersionId).equalTo("hasRight", true).equalTo("hasRightFromCatalog", false);
                } else if(issueMid != null) {
                    issueRemover = realm.where(KCIssue.class).equalTo("mid", issueMid).equalTo("hasRight", true).equalTo("hasRightFromCatalog", false);
                } else {
                    issueRemover = realm.where(KCIssue.class).equalTo("hasRight", true).equalTo("hasRightFromCatalog", false);
                }

                // Statuses are recomputed right away, so issues that lose their right are updated
                // even when no rights are stored below.
                for(final KCIssue issue : issueRemover.findAll()) {
                    // remove rights on all issue without rights only from member.
                    issue.setHasRight(false);
                    KCIssue.computeStatus(issue);
                }

                //save memory ref to all rights
                final RealmResults<KCRight> rights = realm.where(KCRight.class).findAll();

                // With no stored rights, every issue cleared above stays without a member right.
                if (rights.size() > 0) {
                    // queries issues owning this right and update has_right field based on query success
                    RealmQuery<KCIssue> q = realm.where(KCIssue.class).equalTo("inCatalog", true);

                    if (parentVersionId != null) {
                        //compile rights only for issues of this parent version
                        q = q.equalTo("parentVersion.objectId", parentVersionId);
                    } else if(issueMid != null) {
                        //compile rights only for the issue with this mid
                        q = q.equalTo("mid", issueMid);
                    }

                    q.beginGroup();

                    // on joint les groupes avec AND, on joint les rights enfants avec OR
                    final Iterator<KCRight> rightIterator = rights.iterator();
                    while (rightIterator.hasNext()) {
                        // open sub query
                        q.beginGroup();

                        final KCRight rightToApply = rightIterator.next();
                        // Each stored right contributes its own filters through KCRight, one right
                        // per group.
                        q = KCRight.applyFiltersOnIssueQuery(rightToApply, q);

                        // concatenate with or if not last element
                        q.endGroup();
                        if (rightIterator.hasNext())
                            q.or();
                    }

                    q.endGroup();

                    // get all matching issues and set update has_right
                    final RealmResults<KCIssue> issues = q.findAll();
                    // Add-ins only have their status recomputed here. Their own hasRight is not
                    // set, unlike in ConsumeConsumable.
                    for (final KCIssue issue : issues) {
                        // update status
                        issue.setHasRight(true);
                        KCIssue.computeStatus(issue);

                        // Update addins accordingly.
                        for (final KCIssue addIn : KCIssue.getAddIns(issue))
                            KCIssue.computeStatus(addIn);

                    }
                    final long end = new Date().getTime();
                    // The elapsed milliseconds are scaled to seconds. For example, 1500 ms logs as
                    // 1.5s.
                    AppLog.debug(TAG, "Finish compiling rights. Set has_right on " + issues.size() + " issues in " + (end - start) * 0.001 + "s");
                } else {
                    AppLog.debug(TAG, "No right to compile.");
                }

                deliverResult(new CompileRightsResult());
                realm.commitTransaction();
            }
        });
    }

    @Override
    protected void onFinished() {
        // Finish listeners are delivered on the Android main thread, like the start notification.
        io.reactivex.Single.just(new Object()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new io.reactivex.functions.BiConsumer<Object, Throwable>() {
            @Override
            public void accept(Object o, Throwable throwable) throws Exception {
                if(throwable == null) {
                    if(getError() != null) {
                        for(final KioskListener listener : app.getListeners())
                            if(listener instanceof CompileRightsListener)
                                ((CompileRightsListener)listener).onCompileSuccess(CompileRights.this);
                    } else {
                        for(final KioskListener listener : app.getListeners())
                            if(listener instanceof CompileRightsListener)
                                ((CompileRightsListener)listener).onCompileFailure(CompileRights.this);
                    }
                }
            }
        });
    }

    public void setParentVersionId(String parentVersionId)
    {
        this.parentVersionId = parentVersionId;
    }

    public void setIssueMid(String mid) {
        this.issueMid = mid;
    }

    public static class CompileRightsResult {

    }

    public static interface CompileRightsListener extends KioskListener {
        void onCompileStart(CompileRights operation);
        void onCompileSuccess(CompileRights operation);
        void onCompileFailure(CompileRights operation);
    }
}
