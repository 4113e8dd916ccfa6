/*
 * Rebuilds the article list of one stored issue from the server's summary. setIssueObjectId must
 * be called first. execute notifies SummaryListener instances, then on the background handler
 * looks the issue up in Realm by objectId and sends its mid to issue/get_summary through the main
 * thread. A valid reply is applied in a background Realm transaction that deletes all of the
 * issue's existing articles. It then creates one article per entry across all rubrics, numbered in
 * reply order, and stores the total on the issue. onFinished reports success or failure to the
 * same listeners.
 */
package com.evdarix.lib.mlkc.operations;

import com.evdarix.foundation.log.AppLog;
import com.evdarix.lib.mlkc.api.ApiRequest;
import com.evdarix.lib.mlkc.core.KioskCore;
import com.evdarix.lib.mlkc.core.KioskListener;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCIssueArticle;
import com.evdarix.lib.mlkc.task.Task;
import com.evdarix.lib.mlkc.utilities.RealmManager;
import com.evdarix.lib.mlkc.utilities.data.JsonPaths;
import com.evdarix.lib.mlkc.utilities.data.RealmHelper;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.List;
import java.util.Map;

/**
 * The operation fetching an issue's summary from the server and merge it with already saved data into realm.
 */
public final class FetchSummaryOperation extends Task<FetchSummaryOperation, FetchSummaryOperation.SummaryResult> {
    //region Static Constants

    private static final String TAG = FetchSummaryOperation.class.getSimpleName();

    /**
     * Gives the anonymous callbacks access to the log tag, which is used for the article count
     * message.
     */
    static String getTag() {
        return TAG;
    }

    //endregion Static Constants

    //region Members

    /**
     * The object id of the issue where we get the summary
     */
    private String issueObjectId;

    //endregion Members

    //region Construction

    public FetchSummaryOperation(KioskCore app) {
        // Runs on the background execution thread like the other fetch operations.
        super(app, ExecutionThread.BACKGROUND);
    }

    //endregion Construction

    //region Access

    /**
     * Gives the Issue to construct the summary.
     * @param issueObjectId the object id of the Issue to construct the summary
     */
    public void setIssueObjectId(String issueObjectId)
    {
        // Must be set before the task executes; a null value fails the task before any Realm read.
        this.issueObjectId = issueObjectId;
    }

    //endregion Access

    //region Task

    /**
     * Called on a background thread when this task is executed.
     */
    @Override
    protected void execute() {
        // Notify listeners.
        final List<KioskListener> listeners = app.getListeners();
        // onStarted is posted to the main handler for the listeners captured at this point.
        if (listeners.size() > 0) {
            app.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    for (KioskListener listener : listeners) {
                        if (listener instanceof SummaryListener) {
                            ((SummaryListener) listener).onStarted(FetchSummaryOperation.this);
                        }
                    }
                }
            });
        }

        app.getBackgroundHandler().post(new Runnable() {
            @Override
            public void run() {
                if (issueObjectId == null) {
                    fail("KCFetchRemoteSummaryOperation: failed because issueObjectId is null");
                    return;
                }

                // Fetch the issue from realm.
                Realm realm = RealmManager.getRealm();
                // The issue is resolved from Realm before the request, because the request needs
                // its mid and the later write step attaches the articles to this same object.
                KCIssue issue = realm.where(KCIssue.class).equalTo("objectId", issueObjectId).findFirst();

                if(issue == null)
                {
                    // Unlike the null-id case, this failure carries an explicit code of -1.
                    fail(-1, "Cannot fetch remote summary because issue was not found for object id: " + issueObjectId);
                    return;
                }

                // Fetch summary.
                ApiRequest request = new ApiRequest(app, "issue", "get_summary");
                request.addParam("issue", (Object) issue.getMid());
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
                        // Each element of "value" is one rubric map; a missing or non-list value
                        // fails the task before any deletion.
                        final List<Map<String, Object>> summary = JsonPaths.getListOfMaps(result.value, "value");
                        if (summary == null) {
                            fail("Expecting an array of rubrics, instead of: " + JsonPaths.getValue(result.value, "value"));
                            return;
                        }

                        app.getBackgroundHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                // Opens the transaction on the realm obtained in the enclosing
                                // runnable, and uses that realm for the deletion, inserts and
                                // count update.
                                realm.beginTransaction();

                                // A single counter runs across all rubrics. For example, rubric A
                                // with 2 articles and rubric B with 3 gives positions 0 to 4 and a
                                // stored count of 5.
                                Integer position = 0;
                                // Cleanup previous articles
                                RealmResults<KCIssueArticle> oldArticles = realm.where(KCIssueArticle.class).equalTo("issue.objectId", issue.getObjectId()).findAll();
                                // Old articles are removed in the same transaction, so a failed
                                // parse before commit leaves the previous list in place.
                                oldArticles.deleteAllFromRealm();

                                // Parsing new articles
                                for (Map<String, Object> rubricMap : summary)
                                {
                                    // The rubric name may be null, and it is copied as-is onto
                                    // each of its articles.
                                    String rubricName = JsonPaths.getNonEmptyString(rubricMap, "rubric");

                                    List<Map<String, Object>> articlesForRubric = JsonPaths.getListOfMaps(rubricMap, "article");

                                    // A rubric without an article list contributes nothing and
                                    // does not advance the position counter.
                                    if(articlesForRubric == null) continue;

                                    for (Map<String, Object> articleMap : articlesForRubric)
                                    {
                                        KCIssueArticle article = RealmHelper.createObject(realm, KCIssueArticle.class);

                                        article.setIssue(issue);
                                        article.setPosition(position);
                                        position++;
                                        article.setTitle(JsonPaths.getString(articleMap, "title"));
                                        // The page number is read with getInt, unlike the title
                                        // and summary, which are stored through getString.
                                        article.setStartPage(JsonPaths.getInt(articleMap, "page"));
                                        article.setAbstractText(JsonPaths.getString(articleMap, "summary"));
                                        article.setRubricName(rubricName);
                                    }
                                }

                                // The stored count always equals the number of articles created in
                                // this pass, and is 0 when every rubric is empty.
                                issue.setNumberOfArticles(position);

                                realm.commitTransaction();

                                // Logs the same count that was stored on the issue, after the
                                // commit.
                                AppLog.info(getTag(), "Retrieved " + position +" articles from issue summary");

                                // Operation succeeded.
                                deliverResult(new SummaryResult());
                            }
                        });
                    }

                    // API errors become this task's failure unchanged, and the issue's articles
                    // are not modified.
                    public void handleError(ApiRequest apiRequest, TaskError error) {
                        fail(error);
                    }
                });
                // Schedule the request.
                app.postToMain(request);
            }
        });
    }

    /**
     * Called when this task is finished.
     */
    @Override
    protected void onFinished() {
        // Notify listeners.
        if (getError() != null) {
            // The outcome is reported by posting onFailed or onSucceeded to the main handler for
            // the listeners captured here.
            final List<KioskListener> listeners = app.getListeners();
            if (listeners.size() > 0) {
                app.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        for (KioskListener listener : listeners) {
                            if (listener instanceof SummaryListener) {
                                ((SummaryListener) listener).onFailed(FetchSummaryOperation.this);
                            }
                        }
                    }
                });
            }
        } else {
            final List<KioskListener> listeners = app.getListeners();
            if (listeners.size() > 0) {
                app.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        for (KioskListener listener : listeners) {
                            if (listener instanceof SummaryListener) {
                                ((SummaryListener) listener).onSucceeded(FetchSummaryOperation.this);
                            }
                        }
                    }
                });
            }
        }
    }

    //endregion Task

    //region Interfaces

    public interface SummaryListener extends KioskListener {
        /**
         * Listeners opt in to summary events by implementing this interface and registering with
         * the app.
         */
        void onStarted(FetchSummaryOperation task);
        void onFailed(FetchSummaryOperation task);
        void onSucceeded(FetchSummaryOperation task);
    }

    //endregion Interfaces

    //region Data type

    /**
     * An object encapsulating the result of this operation.
     */
    public static class SummaryResult
    {}

    //endregion Data type
}
