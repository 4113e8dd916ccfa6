/*
 * Pulls the category tree, with the mids of each category's titles, from the backend and mirrors
 * it into Realm. execute first tells every CategoryListener that fetching has begun, then builds
 * the "category"/"retrieve" request on the background handler and hands it to the main thread. A
 * successful response is applied on the background handler inside one Realm transaction:
 * updateCategory walks each category and its subcategories recursively, recording every mid it
 * accepts, and categories left unrecorded are deleted. The nextPosition field is shared across
 * that recursion. onFinished then reports failure or completion to the listeners, depending on
 * getError.
 */
package com.evdarix.lib.mlkc.operations;

import com.evdarix.lib.mlkc.model.KCCategory;
import com.evdarix.lib.mlkc.model.KCTitle;

import io.realm.Realm;
import io.realm.RealmList;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.evdarix.foundation.log.AppLog;
import com.evdarix.lib.mlkc.core.KioskCore;
import com.evdarix.lib.mlkc.core.KioskListener;
import com.evdarix.lib.mlkc.api.ApiRequest;
import com.evdarix.lib.mlkc.task.Task;
import com.evdarix.lib.mlkc.utilities.RealmManager;
import com.evdarix.lib.mlkc.utilities.data.JsonPaths;
import com.evdarix.lib.mlkc.utilities.data.RealmHelper;

/**
 * Synchronize Categories (KCCategory) from the KioskCore API
 */
public final class CategorySyncTask extends Task<CategorySyncTask, CategorySyncTask.CompletionEvent> {
    private static final String TAG = CategorySyncTask.class.getSimpleName();

    static String logTag()
    {
        return TAG;
    }

    /**
     * Sort counter, reset to 0 before each sync and taken once per accepted category, parent
     * before children. For the list [A{B, C}, D] the positions come out as A=0, B=1, C=2, D=3.
     */
    private int nextPosition;

    public CategorySyncTask(KioskCore app)
    {
        super(app, ExecutionThread.BACKGROUND);
    }

    /** The task started. We query the remote server. */
    @Override
    protected void execute()
    {
        // notify the listener the update is started
        final List<KioskListener> listeners = this.app.getListeners();
        // The listener list is captured here and iterated later on the main thread. With no
        // listeners nothing is posted.
        if (listeners.size() > 0)
        {
            this.app.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    for (KioskListener kl : listeners)
                    {
                        if (kl instanceof CategoryListener)
                        {
                            ((CategoryListener) kl).onCategoriesFetched(CategorySyncTask.this);
                        }
                    }
                }
            });
        }

        // The request is built on the background handler and then started through postToMain.
        this.app.getBackgroundHandler().post(new Runnable() {
            @Override
            public void run() {
                // prepare the backend request to KioskCore
                ApiRequest request = new ApiRequest(CategorySyncTask.this.app, "category", "retrieve");

                // get categories with their titles inside
                request.addParam("with_titles", Boolean.valueOf(true));
                // Tree depth comes from the app settings, and titles are requested inline as lists
                // of title mids.
                request.addParam("depth", Integer.valueOf(CategorySyncTask.this.app.getSettings().getCategoryDepth()));

                request.setCallback(new Callback() {
                    @Override
                    public void onFailure(Task task, TaskError error) {
                        handleError((ApiRequest) task, error);
                    }

                    @Override
                    public void onSuccess(Task task, Object result) {
                        handleResult((ApiRequest) task, (ApiRequest.Result) result);
                    }

                    public void handleResult(ApiRequest task, ApiRequest.Result result)
                    {
                        // The payload's "value" entry must be a list of maps. Otherwise the task
                        // fails with the raw value in the message, and Realm is left untouched.
                        final List<Map<String,Object>> list = JsonPaths.getListOfMaps(result.value, "value");
                        if (list == null)
                        {
                            fail("Expecting an array of categories, instead of: " + JsonPaths.getValue(result.value, "value"));
                            return;
                        }

                        // at this point we must update the categories in the model
                        CategorySyncTask.this.app.getBackgroundHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                // Every create, update and delete below happens in this single
                                // transaction, so listeners see either the old model or the whole
                                // new one.
                                Realm realm = RealmManager.getRealm();
                                realm.beginTransaction();

                                List<String> categoryMids = new ArrayList<>();

                                // Positions restart at 0 on every sync, so they reflect only the
                                // order of the latest response.
                                nextPosition = 0;

                                for (Map<String,Object> cdata: list)
                                {
                                    // Null entries are skipped without consuming a position.
                                    if (cdata == null)
                                    {
                                        AppLog.error(logTag(), "Error: category data is not a dictionary");
                                        continue;
                                    }
                                    // Top-level categories get a null parent.
                                    updateCategory(realm, cdata, null, categoryMids);
                                }

                                // Remove any other objects not in the categoryMids list
                                for (KCCategory cat : realm.where(KCCategory.class).findAll())
                                {
                                    // The sweep covers nested categories too, since the recursion
                                    // records their mids in the same list. A subtree whose root
                                    // had no valid mid is never visited, so its stored categories
                                    // are deleted here.
                                    if (!categoryMids.contains(cat.getMid()))
                                    {
                                        // Runs inside the open transaction, so the deletions are
                                        // committed together with the updates.
                                        RealmHelper.deleteObject(CategorySyncTask.this.app, realm, cat);
                                    }
                                }

                                // persist
                                realm.commitTransaction();

                                // deliver the result to our listeners
                                deliverResult(new CompletionEvent());

                                AppLog.info(logTag(), "Finished updating model from categories.");
                            }
                        });
                    }

                    public void handleError(ApiRequest task, TaskError error)
                    {
                        // Marks the task failed. onFinished later takes the failure branch because
                        // getError is then non-null.
                        fail(error);
                    }
                });

                CategorySyncTask.this.app.postToMain(request);
            }
        });
    }

    /**
     * Upserts one category by mid and syncs its links to titles and subcategories, recursing into
     * children. It returns null without writing anything, or visiting children, when the mid is
     * missing or empty. The caller uses the return value to know which children are still present.
     */
    private KCCategory updateCategory(Realm realm, Map<String,Object> cdata, KCCategory parent, List<String> categoryMids)
    {
        // The mid is a mandatory property. We do not update objects lacking a mid.
        String mid = JsonPaths.getNonEmptyString(cdata, "mid");
        if (mid == null)
        {
            AppLog.error(TAG, JsonPaths.getValue(cdata, "mid") + " is not a valid mid");
            return null;
        }

        // Find the existing Category, or create a new one
        KCCategory category = realm.where(KCCategory.class).equalTo("mid", mid).findFirst();
        if (category == null)
        {
            category = RealmHelper.createObject(realm, KCCategory.class);
            category.setMid(mid);
        }

        // Assigned before the recursion into children, which gives the depth-first numbering
        // described on nextPosition.
        category.setPosition(nextPosition++);
        // A missing or empty name is stored as null.
        category.setName(JsonPaths.getNonEmptyString(cdata, "name"));
        // The parent is set on every visit, so a category that moved in the tree is re-parented.
        category.setParentCategory(parent);

        // Book the mid of the category so we dont remove it later
        categoryMids.add(category.getMid());

        // update the relationship with titles
        RealmList<KCTitle> titles = new RealmList<>();
        // Titles not yet stored locally are created with only their mid, so the link can exist
        // before the title's own data arrives.
        List<String> tl = JsonPaths.getTypedList(cdata, "titles", String.class);
        if (tl != null)
        {
            // List all titles and add the category to their categories list
            Set<String> titleMids = new HashSet<>();

            for (String tidata : tl)
            {
                // Null or empty mids are skipped.
                if ((tidata == null) || tidata.isEmpty())
                    continue;

                KCTitle title = realm.where(KCTitle.class).equalTo("mid", tidata).findFirst();
                if (title == null)
                {
                    title = RealmHelper.createObject(realm, KCTitle.class);
                    title.setMid(tidata);
                }
                // This keeps each category at most once in a title's reverse list. Titles whose
                // list is null are not linked back.
                if (title.getCategories() != null && !title.getCategories().contains(category))
                    title.getCategories().add(category);

                titles.add(title);
                titleMids.add(title.getMid());
            }

            // Remove the category from all titles that are not on the list
            for (KCTitle oldTitle : category.getTitles())
            {
                // This title is not on the new list.
                if (!titleMids.contains(oldTitle.getMid())
                        && (oldTitle.getCategories() != null))
                {
                    // category.getTitles() still returns the previous list here, because setTitles
                    // runs only afterwards. Titles dropped from the response lose their
                    // back-reference this way.
                    oldTitle.getCategories().remove(category);
                }
            }
        }
        else
        {
            // Remove the category from all old titles
            for (KCTitle oldTitle : category.getTitles())
            {
                // With no "titles" key, every previously linked title loses this category, and the
                // list set below is empty.
                if (oldTitle.getCategories() != null)
                    oldTitle.getCategories().remove(category);
            }
        }

        // This must come after both loops above, which read the old list to find dropped titles.
        category.setTitles(titles);

        // Deal with subcategories by recursion
        List<Map<String,Object>> cl = JsonPaths.getListOfMaps(cdata, "categories");

        if (cl != null)
        {
            Set<String> subs = new HashSet<>();

            for (Map<String,Object> cdata2 : cl)
            {
                // The recursion shares categoryMids and nextPosition and passes this category as
                // parent. A child without a valid mid returns null and is not recorded in subs.
                KCCategory subcat = updateCategory(realm, cdata2, category, categoryMids);
                if (subcat != null)
                {
                    subs.add(subcat.getMid());
                }
            }
            // Remove subcategories that are not in the subcategories list
            if (category.getSubCategories() != null)
            {
                for (KCCategory oldSubCat : category.getSubCategories())
                {
                    // Children missing from the new list are only detached here. Whether they are
                    // deleted is decided by the later sweep over categoryMids.
                    if (!subs.contains(oldSubCat.getMid()))
                    {
                        // Category not in the subcat list
                        oldSubCat.setParentCategory(null);
                    }
                }
            }
        }
        else if (category.getSubCategories() != null)
        {
            // Remove all old subcategories
            for (KCCategory oldSubCat : category.getSubCategories())
            {
                // With no "categories" key, every previous child is detached.
                oldSubCat.setParentCategory(null);
            }
        }

        // The returned object is the managed instance found or created above.
        return category;
    }

    /** The task ends, tell the listeners */
    @Override
    protected void onFinished()
    {
        // An error recorded by fail selects onUpdateFailed, and otherwise onUpdateFinished is
        // sent. Both are posted to the main handler like the start notice.
        if (getError() != null)
        {
            final List<KioskListener> listeners = this.app.getListeners();
            if (listeners.size() > 0)
            {
                this.app.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        for (KioskListener kl : listeners)
                        {
                            if (kl instanceof CategoryListener)
                            {
                                ((CategoryListener) kl).onUpdateFailed(CategorySyncTask.this);
                            }
                        }
                    }
                });
            }
        }
        else
        {
            // This branch is also reached after deliverResult, once the Realm commit has finished.
            final List<KioskListener> listeners = this.app.getListeners();
            if (listeners.size() > 0)
            {
                this.app.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        for (KioskListener kl : listeners)
                        {
                            if (kl instanceof CategoryListener)
                            {
                                ((CategoryListener) kl).onUpdateFinished(CategorySyncTask.this);
                            }
                        }
                    }
                });
            }
        }
    }

    /** The CategoryListener listens to the success or failure of the operation */
    public interface CategoryListener extends KioskListener {
        /**
         * Called before the content is fetched on the remote server.
         */
        void onCategoriesFetched(CategorySyncTask task);

        /**
         * Called after the model is updated.
         */
        void onUpdateFinished(CategorySyncTask task);

        /** Notifies that the update failed */
        void onUpdateFailed(CategorySyncTask task);
    }

    /** The CompletionEvent is delivered to the listeners when the task ends */
    public static class CompletionEvent
    {
    }
}
