package com.evdarix.mlks.module.review.article;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.evdarix.lib.mlkc.model.pressreview.RealmPressReviewArticle;

import io.realm.RealmChangeListener;
import io.realm.RealmResults;

/**
 * Pager adapter with one page per article in a live result set, so the page count always equals
 * the current size of the results.
 */
public final class ArticlePagerAdapter extends FragmentPagerAdapter {

    private final RealmResults<RealmPressReviewArticle> articles;

    public ArticlePagerAdapter(FragmentManager fragmentManager, RealmResults<RealmPressReviewArticle> articles) {
        super(fragmentManager);
        this.articles = articles;
        // Refresh the pages whenever the results change
        this.articles.addChangeListener(new RealmChangeListener<RealmResults<RealmPressReviewArticle>>() {

            @Override
            public final void onChange(RealmResults<RealmPressReviewArticle> realmPressReviewArticles) {
                ArticlePagerAdapter.this.notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getCount() {
        return articles.size();
    }

    /**
     * Every page is placed again after a change. Pages are named by their article's mid, so a page
     * whose article moved is found again at its new position.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public long getItemId(int position) {
        return articles.get(position).getMid().hashCode();
    }

    @Override
    public Fragment getItem(int position) {
        RealmPressReviewArticle article = articles.get(position);
        ReviewArticleFragment.factory companion = ReviewArticleFragment.factory;
        // A null entry at the requested position throws instead of producing a page.
        if (article == null) {
            throw new NullPointerException();
        }

        return companion.newInstance(article);
    }
}
