/*
 * Loads the issues returned by a ParentQuery built from two ids and an issue, delivering the list
 * as a Result or reporting onComplete. Unlike the other loaders, it starts no query unless a
 * callback is already set, so setCallback must come before load. cancel() clears the
 * CompositeDisposable, which drops pending deliveries and keeps the loader reusable.
 */
package com.evdarix.mlks.module.kiosk.title.loader;

import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.mlks.issues.IssueQuery;
import com.evdarix.mlks.issues.IssueRepository;

import io.realm.RealmResults;

public final class ParentIssueLoader extends RepositoryLoader<ParentIssueLoader.Params, ParentIssueLoader.Result> {

    private final io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();

    public ParentIssueLoader(IssueRepository repository) {
        super(repository);
    }

    public void load(Params params) {
        // Without a callback nothing runs; the else branch then finds listener null as well and
        // reports nothing.
        if (params != null && listener != null) {
            disposables.add(repository.getIssues(new IssueQuery.ParentQuery(params.firstId(), params.secondId(), params.issue()))
                    .subscribe(new io.reactivex.functions.BiConsumer<RealmResults<KCIssue>, Throwable>() {
                        @Override
                        public void accept(RealmResults<KCIssue> versions, Throwable throwable) throws Exception {
                            // Checked again because the callback may be cleared between load() and
                            // delivery.
                            if (listener != null) {
                                // An empty list is still a Result; null, which also covers a
                                // failed query, becomes onComplete.
                                if (versions != null) {
                                    listener.onResult(new Result(versions));
                                } else {
                                    listener.onComplete();
                                }
                            }
                        }
                    }));
        } else {
            if (listener != null) {
                listener.onComplete();
            }
        }
    }

    public void cancel() {
        disposables.clear();
    }

    /**
     * Carries the three ParentQuery arguments in the order they are passed.
     */
    public static final class Params {
        private final String firstId;
        private final String secondId;
        private final KCIssue issue;

        public Params(String firstId, String secondId, KCIssue issue) {
            this.firstId = firstId;
            this.secondId = secondId;
            this.issue = issue;
        }

        public String firstId() {
            return firstId;
        }

        public String secondId() {
            return secondId;
        }

        public KCIssue issue() {
            return issue;
        }
    }

    public static final class Result {

        private final RealmResults<KCIssue> issues;

        public Result(RealmResults<KCIssue> issues) {
            this.issues = issues;
        }

        public RealmResults<KCIssue> issues() {
            return issues;
        }
    }
}
