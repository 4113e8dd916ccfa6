/*
 * Feeds live RealmPressReviewArticle results into a RecyclerView. Each row is an ArticleViewHolder
 * inflated from review_section_item_article and styled with the root activity's kiosk config.
 * Binding hands the article to the row's ReviewCover, and tapping the cover pushes a
 * ReviewPagerFragment for the article's section mid and article mid through the root activity. The
 * true passed to the Realm adapter base makes it follow changes to the results.
 */
package com.evdarix.mlks.module.review;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evdarix.lib.mlkc.model.pressreview.RealmPressReviewArticle;
import com.evdarix.mlks.R;
import com.evdarix.mlks.drawer.KioskConfig;
import com.evdarix.mlks.core.BaseKioskActivity;
import com.evdarix.mlks.module.review.article.ReviewPagerFragment;

import io.realm.RealmRecyclerViewAdapter;
import io.realm.RealmResults;
import kotlin.jvm.internal.Intrinsics;

public final class PressReviewArticlesAdapter extends RealmRecyclerViewAdapter {

    /**
     * Fragment that each ReviewCover receives when it binds an article.
     */
    private final Fragment host;
    private final BaseKioskActivity rootActivity;

    public PressReviewArticlesAdapter(Fragment host, BaseKioskActivity rootActivity,
                                      RealmResults<RealmPressReviewArticle> articles) {
        super(articles, true);
        this.host = host;
        this.rootActivity = rootActivity;
    }

    public final BaseKioskActivity getRootActivity() {
        return rootActivity;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Bridges the untyped callback to the typed overload; the cast holds because
        // onCreateViewHolder only ever creates ArticleViewHolder instances.
        onBindViewHolder((ArticleViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createArticleViewHolder(parent, viewType);
    }

    public void onBindViewHolder(ArticleViewHolder holder, int position) {
        Intrinsics.checkParameterIsNotNull(holder, "holder");

        // getItem can return null, and such a row is skipped without being rebound.
        final RealmPressReviewArticle article = (RealmPressReviewArticle) getItem(position);
        if (article != null) {
            holder.getCover().bind(host, article);
            // A new listener is set on every bind and replaces the one left from the row's
            // previous article.
            holder.getCover().setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    // An article without a section does nothing on tap, because the pager needs
                    // the section mid.
                    if (article.getSection() != null) {
                        getRootActivity().addFragment(ReviewPagerFragment.companion.newInstance(
                                article.getSection().getMid(), article.getMid()));
                    }
                }
            });
        }
    }

    public ArticleViewHolder createArticleViewHolder(ViewGroup parent, int viewType) {
        Intrinsics.checkParameterIsNotNull(parent, "parent");

        // attachToRoot is false because the RecyclerView attaches the row itself, while passing
        // the parent still applies the row's layout params.
        final View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.review_section_item_article, parent, false);

        final KioskConfig configuration = rootActivity.getKioskConfig();
        Intrinsics.checkExpressionValueIsNotNull(configuration, "rootActivity.appConfiguration");

        Intrinsics.checkExpressionValueIsNotNull(view, "view");
        return new ArticleViewHolder(configuration, view);
    }
}
