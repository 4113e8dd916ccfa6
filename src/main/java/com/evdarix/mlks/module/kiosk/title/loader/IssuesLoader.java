/*
 * Loads every issue matching a key and a second query value, newest first by "date". The full
 * result set is delivered as a Result tagged with the key; null params or a null result give
 * onComplete. Subscriptions go into a CompositeDisposable that cancel() clears, so pending
 * deliveries stop while the loader stays reusable.
 */
package com.evdarix.mlks.module.kiosk.title.loader;

import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.mlks.issues.IssueQuery;
import com.evdarix.mlks.issues.IssueRepository;

import io.realm.RealmResults;
import io.realm.Sort;

public final class IssuesLoader extends RepositoryLoader<IssuesLoader.Params, IssuesLoader.Result> {

    private final io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();

    public IssuesLoader(IssueRepository repository) {
        super(repository);
    }

    public void load(final Params params) {
        if (params != null) {
            // Same query as FirstIssueLoader except that params.second() fills the last argument.
            disposables.add(repository.getIssues(new IssueQuery.VersionQuery(params.first(), true, "date", Sort.DESCENDING, params.second()))
                    .subscribe(new io.reactivex.functions.BiConsumer<RealmResults<KCIssue>, Throwable>() {
                        @Override
                        public void accept(RealmResults<KCIssue> issues, Throwable throwable) throws Exception {
                            if (listener != null) {
                                // Unlike FirstIssueLoader, an empty list is still delivered as a
                                // Result; only a null list, which also covers an error, becomes
                                // onComplete.
                                if (issues != null) {
                                    // Echoing params.first() as the key lets a caller match the
                                    // result to its request when several loads overlap.
                                    listener.onResult(new Result(params.first(), issues));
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

    public static final class Params {
        private final String first;
        private final String second;

        public Params(String first, String second) {
            this.first = first;
            this.second = second;
        }

        public String first() {
            return first;
        }

        public String second() {
            return second;
        }
    }

    /**
     * Holds the RealmResults as the repository returned them, paired with the requesting key.
     */
    public static final class Result {
        private final String key;
        private final RealmResults<KCIssue> issues;

        public Result(String key, RealmResults<KCIssue> issues) {
            this.key = key;
            this.issues = issues;
        }

        public String key() {
            return key;
        }

        public RealmResults<KCIssue> issues() {
            return issues;
        }
    }

}
