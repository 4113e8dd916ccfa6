/*
 * Finds the most recent issue for a key. It queries the repository with a VersionQuery sorted by
 * "date" descending and reports only the first element. An empty or null result, or null params,
 * is reported as onComplete instead. Each subscription is added to a CompositeDisposable that
 * cancel() clears, which drops pending deliveries and leaves the loader usable for later loads.
 */
package com.evdarix.mlks.module.kiosk.title.loader;

import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.mlks.issues.IssueQuery;
import com.evdarix.mlks.issues.IssueRepository;

import io.realm.RealmResults;
import io.realm.Sort;

public final class FirstIssueLoader extends RepositoryLoader<FirstIssueLoader.Params, FirstIssueLoader.Result> {

    /**
     * clear() rather than dispose() is used on this, so the container accepts new subscriptions
     * after cancel().
     */
    private final io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();

    public FirstIssueLoader(IssueRepository repository) {
        super(repository);
    }

    public void load(final Params params) {
        if (params != null) {
            disposables.add(repository.getIssues(new IssueQuery.VersionQuery(params.first(), true, "date", Sort.DESCENDING, ""))
                    .subscribe(new io.reactivex.functions.BiConsumer<RealmResults<KCIssue>, Throwable>() {
                        @Override
                        public void accept(RealmResults<KCIssue> issues, Throwable throwable) throws Exception {
                            // Checked at delivery time, so a callback cleared after load() began
                            // receives nothing.
                            if (listener != null) {
                                if (issues != null && !issues.isEmpty()) {
                                    // With descending date order, first() is the newest; of issues
                                    // dated d1 earlier than d2, d2's issue is reported.
                                    KCIssue issue = issues.first();
                                    listener.onResult(new Result(issue));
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
     * Wraps the key used as the query's first argument.
     */
    public static final class Params {
        private final String first;

        public Params(String first) {
            this.first = first;
        }

        public String first() {
            return first;
        }
    }

    public static final class Result {
        private final KCIssue issue;

        public Result(KCIssue issue) {
            this.issue = issue;
        }

        public KCIssue issue() {
            return issue;
        }
    }


}
