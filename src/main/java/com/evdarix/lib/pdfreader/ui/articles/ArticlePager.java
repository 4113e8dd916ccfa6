/*
 * Shows an issue's articles as swipeable pages and mixes in ad pages when swipe ads are enabled in
 * the reader configuration. The constructor copies the summary's articles and works out which
 * pager positions are reserved for ads. The adapter then builds each page on demand, either an ad
 * view or a frame holding an article web view, and tags it with "item:" plus its position.
 * getArticleIndex and getPagerPosition convert between pager positions, which count ad pages, and
 * article indexes, which do not. findPagerPosition and getCurrentArticleWebView build on these
 * conversions and on the tags.
 */
package com.evdarix.lib.pdfreader.ui.articles;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.evdarix.lib.pdfreader.PdfReader;
import com.evdarix.lib.pdfreader.model.article.Article;
import com.evdarix.lib.pdfreader.ui.pdf.PdfAdView;
import com.evdarix.lib.pdfreader.util.display.DisplayUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The Article Pager.<br>
 * Lets the reader navigate in an issue through articles.
 */
public class ArticlePager extends ViewPager {

    private final PdfReader reader;

    /**
     * Articles in summary order; this stays empty when the reader has no summary, so the pager
     * then has no article pages.
     */
    private List<Article> articles = new ArrayList<>();

    /**
     * Pager positions, not article indexes, that hold ads, in ascending order.
     */
    private List<Integer> adPositions = new ArrayList<>();

    public ArticlePager(Context context, PdfReader reader) {
        super(context);

        this.reader = reader;

        if (reader.getSummary() != null) {
            articles.addAll(Arrays.asList(reader.getSummary().getArticles()));
        }

        if (reader.getConfiguration().isSwipeAdsPdfEnabled()) {
            int count = 0;
            // Places one ad after every interval+1 slots and stops before the last two positions.
            // Example: with interval 3 and 10 articles the loop scans i = 0..7; count passes 3 at
            // i = 3 and again at i = 7, so ads sit at positions 3 and 7.
            for (int i = 0; i < (articles.size() - 2); i++) {
                count++;
                if (count > reader.getConfiguration().isSwipeAdsPdfInterval()) {
                    adPositions.add(i);
                    count = 0;
                }
            }
        }

        setBackgroundColor(0xfffafafa);
        DisplayMetrics metrics = DisplayUtils.getDisplayMetrics();
        setPageMargin(Math.round(5f * metrics.density));

        setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                // The page count includes the ad pages, so positions run from 0 to the number of
                // articles plus ads, minus one.
                return articles.size() + adPositions.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(final ViewGroup container, final int position) {
                Object localViewGroup = null;
                PdfAdView adView = null;
                if (adPositions.contains(position)) {
                    adView = reader.getConfiguration().createSwipeArticleAdView(getContext());
                    localViewGroup = adView;
                }

                // If the configuration returns no ad view, the position falls through to the
                // article branch and shows the article mapped to it.
                if (localViewGroup != null) {
                    if (reader.getMaterial() != null)
                        adView.load("titre=" + reader.getMaterial().getTitle());
                    // The tag lets getCurrentArticleWebView find the current item's page with
                    // findViewWithTag.
                    adView.getView().setTag("item:" + position);
                    container.addView(adView.getView());
                } else {
                    // getArticleIndex turns the pager position, which counts ad pages, into an
                    // index in the article list.
                    final String url = articles.get(getArticleIndex(position)).getUri().toString();
                    FrameLayout layout = new FrameLayout(getContext());
                    localViewGroup = layout;
                    String contentPath = reader.getContentPath();
                    // Without a content path the frame is returned empty and is not attached to
                    // the container.
                    if (contentPath != null) {
                        final ArticleWebView webView = reader.getConfiguration().createArticleWebView(context, contentPath);

                        layout.addView(webView);
                        webView.setTag("item:" + position);
                        container.addView(layout);
                        webView.loadUrl(url);
                    }

                }

                return localViewGroup;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // The object is whatever instantiateItem returned, so its type tells ad pages
                // apart from article frames.
                if (object instanceof PdfAdView) {
                    PdfAdView ad = (PdfAdView) object;
                    container.removeView(ad.getView());
                    ad.destroy();
                } else {
                    FrameLayout layout = (FrameLayout) object;
                    // Each article web view is detached and destroyed before the frame itself is
                    // removed.
                    for (int k = 0; k < layout.getChildCount(); k++) {
                        if (layout.getChildAt(k) instanceof ArticleWebView) {
                            ArticleWebView webView = (ArticleWebView) layout.getChildAt(k);
                            layout.removeView(webView);
                            webView.destroy();
                        }
                    }
                    container.removeView(layout);
                }
            }
        });
    }

    /**
     * Counts the article pages up to the given pager position and returns that count minus one.
     * With ads at 3 and 7, position 4 gives 3, and ad position 3 gives 2, the article before it.
     * Positions beyond the page count return 0.
     */
    public int getArticleIndex(int gotoPosition) {
        int articlePage = -1;
        for (int i=0;i<articles.size()+adPositions.size(); i++) {
            if (isArticlePage(i))
                articlePage++;
            if (i==gotoPosition)
                return articlePage;
        }
        return 0;
    }

    @Override
    public void setCurrentItem(int item) {
        super.setCurrentItem(item);
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        super.setCurrentItem(item,smoothScroll);
    }

    /**
     * Inverse of getArticleIndex: returns the first pager position at which the running article
     * count reaches the index. With ads at 3 and 7, index 3 skips the ad and returns 4. An index
     * beyond the last article returns 0.
     */
    public int getPagerPosition(int gotoArticleIndex) {
        int articlePage = -1;
        for (int i=0;i<articles.size()+adPositions.size(); i++) {
            if (isArticlePage(i))
                articlePage++;
            if (articlePage==gotoArticleIndex)
                return i;
        }
        return 0;
    }

    public boolean isArticlePage(int position) {
        return !adPositions.contains(position);
    }

    /**
     * Empty in this class.
     */
    public void onArticleChanged(Article article) {}

    /**
     * Returns the position for an article.
     *
     * @param article The article to find.
     * @return The position or -1 if not found.
     */
    public int findPagerPosition(Article article) {
        // Articles are matched by name, and the match's list index is turned into a pager position
        // so that ad pages are counted. The method returns -1 both when there is no summary and
        // when no name matches.
        if (reader.getSummary() != null) {
            int pos = 0;
            for (Article a: articles) {
                if (a.getName().equals(article.getName()))
                    return getPagerPosition(pos);
                pos++;
            }
        }
        return -1;
    }

    public ArticleWebView getCurrentArticleWebView() {
        View view = this.findViewWithTag("item:"+ this.getCurrentItem());
        // Ad pages carry the same kind of tag but are not web views, so this returns null on them,
        // as it does when the page has not been created.
        if (view instanceof ArticleWebView) {
            return (ArticleWebView) view;
        } else {
            return null;
        }
    }

}
