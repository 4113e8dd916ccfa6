/*
 * Pages through the reader's material in a ViewPager, either one page per position or as two-page
 * spreads. In spread mode position 0 shows the first page alone and later positions pair pages,
 * with the last page alone when the page count is even. The adapter builds a PdfPageView for each
 * position, tags it with its position and keeps it in pageViews until the pager destroys it. That
 * set is then used to broadcast page changes, to reset the zoom of views far off screen and to
 * release every view. toPosition turns a pager position into a page index, and toPageIndex turns a
 * page index back into a pager position.
 */
package com.evdarix.lib.pdfreader.ui.pager;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.evdarix.lib.pdfreader.PdfReader;
import com.evdarix.lib.pdfreader.material.Page;
import com.evdarix.lib.pdfreader.stats.StatsListener;
import com.evdarix.lib.pdfreader.ui.pdf.PdfPageView;
import com.evdarix.lib.pdfreader.util.display.DisplayUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PdfPagerView extends ViewPager {

    @SuppressWarnings("unused")
    private static final String TAG = PdfPagerView.class.getSimpleName();

    /**
     * Page views currently added to the pager; entries are added in instantiateItem and removed in
     * destroyItem.
     */
    private final Set<PdfPageView> pageViews = new HashSet<>();

    private final PdfReader reader;
    private final boolean doublePages;
    
    /**
     * The material's pages, filled once in setup; all counts and clamps below use its size.
     */
    private List<Object> items = new ArrayList<>();

    public PdfPagerView(Context context, PdfReader reader, boolean doublePages, int startPosition) {
        super(context);
        this.doublePages = doublePages;
        this.reader = reader;
        setup(startPosition);
    }

    private void setup(int startPosition) {

        if (reader.getMaterial() != null) {
            items.addAll(Arrays.asList(reader.getMaterial().getPages()));

            setBackgroundColor(Color.BLACK);
            // Keeps two positions on each side of the current one alive, so up to five page views
            // can be tracked at once.
            setOffscreenPageLimit(2);
            // Create a small margin between the pages
            setPageMargin(Math.round(DisplayUtils.getDisplayMetrics().density * 5));

            // Adapter creating one page view per pager position
            setAdapter(new PagerAdapter() {

                @Override
                public int getCount() {
                    // Example: 10 pages give 6 positions (0 alone, 1-2 through 7-8, then 9 alone);
                    // 9 pages give 5 positions, the last being pages 7 and 8.
                    return doublePages ? items.size() / 2 + 1 : items.size();

                }

                @Override
                public boolean isViewFromObject(View view, Object object) {
                    // instantiateItem returns the page view itself, so identity comparison is
                    // enough.
                    return view == object;
                }

                @Override
                public Object instantiateItem(final ViewGroup container, final int position) {

                    Page page = reader.getMaterial().getPage(toPosition(position));
                    PdfPageView pageView = null;

                    // No page at this position

                    if (page == null) {
                        pageView = new PdfPageView(getContext(), reader, Page.empty(reader.getMaterial()));
                    }

                    // Double pages, and the position is neither the first nor the last one
                    else if (doublePages && position != 0 && (position != getCount() - 1 || items.size() % 2 == 1)) {
                        // Get the next page
                        Page nextPage = reader.getMaterial().getPage(toPosition(position) + 1);

                        // If it's null, this is the end of the material so display only one page
                        if (nextPage == null) {
                            pageView = new PdfPageView(getContext(), reader, page, null);
                        }

                        // Otherwise create view
                        else {
                            pageView = new PdfPageView(getContext(), reader, page, nextPage);
                            pageView.setTag("item:" + position);
                            container.addView(pageView);
                            pageViews.add(pageView);
                        }
                    }

                    // Single page
                    else {
                        pageView = new PdfPageView(getContext(), reader, page);
                        pageView.setTag("item:" + position);
                        container.addView(pageView);
                        pageViews.add(pageView);
                    }

                    // Return the created page view
                    return pageView;
                }

                @Override
                public void destroyItem(ViewGroup container, int position, Object object) {
                    PdfPageView pageView = (PdfPageView) object;
                    pageViews.remove(pageView);
                    container.removeView(pageView);
                    // The view is untracked and detached before release, so notifyPage and
                    // resetOffscreenZooms never reach a released view.
                    pageView.release();
                }

            });

            // startPosition is a page index and is converted to the pager position that shows it.
            setCurrentItem(toPageIndex(startPosition));
        }
    }

    public boolean isDoublePages() {
        return doublePages;
    }

    public int toPosition(int index) {
        if (reader.getMaterial() == null) {
            return 0;
        }
        if (doublePages) {
            if (index <= 0) {
                return 0;
            } else if (index > items.size() / 2) {
                // In spread mode an index past the last spread maps to the page count, one past
                // the last page index.
                return items.size();
            } else {
                // Example: position 3 starts at page 5 and shows pages 5 and 6.
                return index * 2 - 1;
            }
        } else {
            if (index <= 0) {
                return 0;
            } else if (index > items.size() - 1) {
                return items.size() - 1;
            } else {
                return index;
            }
        }
    }

    public int toPageIndex(int position) {
        if (doublePages) {
            // Example: pages 1 and 2 both map to position 1, and page 3 maps to position 2.
            return (position + 1) / 2;
        } else {
            return position;
        }
    }

    public PdfPageView getCurrentZoomView() {
        // Finds the current page view through the tag set in instantiateItem.
        return (PdfPageView) findViewWithTag("item:" + getCurrentItem());
    }

    public void goToPage(int pageNumber, boolean smooth) {
        setCurrentItem(toPageIndex(pageNumber), smooth);
    }

    public void notifyPage(Page page) {

        int pageNumber = page.getIndex();

        StatsListener statsListener = reader.getStatsListener();
        if (statsListener != null) {
            // Reports 1-based page numbers; in spread mode the following page is reported as well.
            statsListener.onMoveToPageNumber(reader, page.getIndex() + 1);
            if (isDoublePages()) {
                statsListener.onMoveToPageNumber(reader, page.getIndex() + 2);
            }
        }

        for (PdfPageView pageView : pageViews) {
            pageView.onPageChanged(pageNumber);
        }
    }

    public void resetOffscreenZooms() {
        for (PdfPageView pageView : pageViews) {

            if (pageView.getScale() > 1) {

                float left = pageView.getLeft() - getScrollX();

                // Example: with a width of 1080 and scrollX 1080, a view at left 2400 sits at 1320
                // and is reset, while the adjacent page at 1080 keeps its zoom.
                boolean offscreenOnLeft = left < -getWidth();
                boolean offscreenOnRight = left > getWidth();

                if (offscreenOnLeft || offscreenOnRight) {
                    pageView.zoomTo(1f, false);
                }

            }

        }
    }

    /**
     * Releases every tracked view and empties the set without removing the views from the pager.
     */
    public void clearViews() {
        for (PdfPageView view : pageViews) {
            view.release();
        }
        pageViews.clear();
    }

}
