/*
 * Builds the search tabs for the pager: one for titles and one for articles, each only when the
 * kiosk config enables it. Pages are views themselves, created lazily in instantiateItem and kept
 * in a slot array so the fragment can reach the shown page through getPage.
 */
package com.evdarix.mlks.core.ui.search;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.evdarix.mlks.R;
import com.evdarix.mlks.core.BaseKioskActivity;
import com.evdarix.mlks.core.ui.search.articles.ArticleAdapter;
import com.evdarix.mlks.core.ui.search.articles.ArticleSearchView;
import com.evdarix.mlks.core.ui.search.manager.SearchManager;
import com.evdarix.mlks.core.ui.search.titles.SearchTitleView;
import com.evdarix.mlks.core.ui.search.titles.TitleAdapter;

class SearchPagerAdapter extends PagerAdapter {
    private BaseKioskActivity activity;
    private SearchManager searchManager;
    private SearchPage[] pages;
    /**
     * Fixed at construction from the config, 0 to 2; the slot array is sized by it.
     */
    private final int tabCount;
    private TitleAdapter.TitleListener tabListener;
    private ArticleAdapter.ArticleListener articleListener;

    public SearchPagerAdapter(BaseKioskActivity activity, TitleAdapter.TitleListener tabListener,
                              ArticleAdapter.ArticleListener articleListener) {
        this.activity = activity;
        this.tabListener = tabListener;
        this.articleListener = articleListener;
        this.searchManager = SearchManager.getInstance();

        tabCount = countTabs();
        pages = new SearchPage[tabCount];
    }

    /**
     * Example: both types enabled gives 2 tabs, only article search gives 1.
     */
    private int countTabs() {
        int count = 0;
        if (activity.getKioskConfig().isTitleSearchEnabled()) {
            count++;
        }
        if (activity.getKioskConfig().isArticleSearchEnabled()) {
            count++;
        }

        return count;
    }

    @Override
    public int getCount() {
        return tabCount;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return activity.getString(getTitleRes(position));
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page, which is the view it added, so an identity check is
        // enough.
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup view, int position, Object object) {
        view.removeView((View) object);
        // Releasing and clearing the slot makes getPage return null for a tab the pager has
        // dropped.
        pages[position].release();
        pages[position] = null;
    }

    public void release() {
        // Drops the page, activity and title listener references; getPage returns null for every
        // position afterwards.
        for (int i = 0; i < pages.length; i++) {
            pages[i] = null;
        }
        activity = null;
        tabListener = null;
    }

    public SearchPage getPage(int position) {
        return pages[position];
    }

    private SearchPage createPage(int position) {
        // Position 0 is the title tab only when title search is on; otherwise every position,
        // including 0 when articles are the only type, is the article tab. getTitleRes keeps the
        // same mapping, so labels match pages.
        if (position == 0 && activity.getKioskConfig().isTitleSearchEnabled()) {
            return new SearchTitleView(activity, tabListener);
        } else {
            return new ArticleSearchView(activity, articleListener);
        }
    }

    private int getTitleRes(int position) {
        if (position == 0 && activity.getKioskConfig().isTitleSearchEnabled()) {
            return R.string.search_tab_titles;
        } else {
            return R.string.search_tab_articles;
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        SearchPage page = createPage(position);
        container.addView((View) page);
        pages[position] = page;
        // A new page starts with the stored query, so a tab rebuilt after being dropped shows the
        // current search.
        page.search(searchManager.getSearchText());
        return page;
    }
}
