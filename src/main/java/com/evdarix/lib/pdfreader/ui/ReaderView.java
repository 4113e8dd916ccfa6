/*
 * Hosts the whole reader screen: a spinner until the shared reader is ready, then a page pager
 * inside a zoom container, a pull-down page preview panel with a fading shade, optional article
 * views that slide in beside a shrunken page frame, and overlay players opened from tapped page
 * boxes. Measuring drives setup: the first real size calls initViews, and every size change
 * rebuilds the pager in layoutViews. Touches flow through dispatchTouchEvent into one gesture
 * detector, then down through PdfFrame and ZoomContainer, whose flags gate the pager. The current
 * page index is saved to and restored from shared preferences per document.
 */
package com.evdarix.lib.pdfreader.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.evdarix.foundation.Md5Util;
import com.evdarix.foundation.log.AppLog;
import com.evdarix.lib.pdfreader.PdfReader;
import com.evdarix.lib.pdfreader.box.PageBox;
import com.evdarix.lib.pdfreader.player.dailymotion.DailymotionView;
import com.evdarix.lib.pdfreader.util.TabletUtils;
import com.evdarix.lib.pdfreader.material.Material;
import com.evdarix.lib.pdfreader.material.Page;
import com.evdarix.lib.pdfreader.model.article.Article;
import com.evdarix.lib.pdfreader.stats.StatsListener;
import com.evdarix.lib.pdfreader.ui.articles.ArticleListView;
import com.evdarix.lib.pdfreader.ui.articles.ArticlePager;
import com.evdarix.lib.pdfreader.ui.articles.ArticleToolbar;
import com.evdarix.lib.pdfreader.ui.articles.ArticleWebView;
import com.evdarix.lib.pdfreader.ui.articles.ripple.TouchRipple;
import com.evdarix.lib.pdfreader.ui.arrow.RotatingArrowView;
import com.evdarix.lib.pdfreader.ui.audio.AudioController;
import com.evdarix.lib.pdfreader.ui.brightcove.BrightCoveActivity;
import com.evdarix.lib.pdfreader.ui.slideshow.DocumentPager;
import com.evdarix.lib.pdfreader.ui.zoom.ZoomableView;
import com.evdarix.lib.pdfreader.ui.header.PdfHeaderView;
import com.evdarix.lib.pdfreader.ui.header.SectionsBar;
import com.evdarix.lib.pdfreader.ui.overlay.HighlightOverlay;
import com.evdarix.lib.pdfreader.ui.pager.PdfPagerView;
import com.evdarix.lib.pdfreader.ui.pdf.PdfPageView;
import com.evdarix.lib.pdfreader.ui.video.VideoLayout;
import com.evdarix.lib.pdfreader.util.display.DisplayUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The view responsible for showing a PDF reader, interactive articles page, video player etc.
 */
public class ReaderView extends FrameLayout {

    /**
     * Height of the article title bar, 54 dp converted to pixels; layoutViews places the article
     * pager directly below it and shortens the pager by the same amount.
     */
    public static final int TOOLBAR_HEIGHT = Math.round(54 * DisplayUtils.getDisplayMetrics().density);

    /**
     * On tablets the sections list is 210 dp wide; elsewhere -1 stands for the full view width, so
     * every place that reads this field maps -1 to viewWidth before using it.
     */
    private final int articlesWidth = Math.round(TabletUtils.isTablet(getContext()) ? (210 * DisplayUtils.getDisplayMetrics().density) : -1f);
    private static final String TAG = ReaderView.class.getSimpleName();
    /**
     * Inset, 20 dp in pixels, of the page indicator from the left edge and below the fitted page's
     * top margin.
     */
    private static final int PAGE_MARGIN = Math.round(20 * DisplayUtils.getDisplayMetrics().density);

    /**
     * Box types outlined while a finger is down in onDown; link and html5 are left out, so those
     * boxes get no press outline.
     */
    private static final List<String> MEDIA_TYPES_NO_LINK = new ArrayList<String>() {
        {
            add("audio");
            add("video");
            add("video-youtube");
            add("slideshow");
            add("video-dailymotion");
            add("video-brightcove");
        }
    };

    /**
     * Box types a single tap can open; each has a matching case in onSingleTapUp, and a box whose
     * type is not listed here is never returned by the tap lookup.
     */
    private static final List<String> MEDIA_TYPES_ALL = new ArrayList<String>() {
        {
            add("audio");
            add("video");
            add("video-youtube");
            add("slideshow");
            add("video-dailymotion");
            add("link");
            add("html5");
            add("video-brightcove");
        }
    };

    /**
     * Box types flashed by startHighlightAnimation; it holds the same eight types as
     * MEDIA_TYPES_ALL, in a different order.
     */
    private static final List<String> LINK_TYPES = new ArrayList<String>() {
        {
            add("link");
            add("video");
            add("video-youtube");
            add("video-dailymotion");
            add("slideshow");
            add("audio");
            add("html5");
            add("video-brightcove");
        }
    };

    /**
     * Being a PublishSubject, it delivers only to observers already subscribed when initViews
     * emits, so a subscriber added afterwards never sees the ready signal.
     */
    private final io.reactivex.subjects.PublishSubject<Integer> lifecycleSubject = io.reactivex.subjects.PublishSubject.create();
    private PdfReader pdfReader;
    /**
     * Last measured size; -1 until the first measure, which is how onMeasure tells the initial
     * layout apart from later size changes.
     */
    private int viewWidth = -1;
    private int viewHeight = -1;
    /**
     * Read by ZoomContainer: while false the pager gets no touches except the UP or CANCEL that
     * ends a drag already in progress.
     */
    private boolean pagerTouchEnabled = true;
    /**
     * Read by PdfFrame and dispatchTouchEvent; false while articles are shown, so the page frame
     * and the gesture detector see no touches then.
     */
    private boolean pdfBrowsingEnabled = true;
    private int currentPageIndex = 0;
    /**
     * Mirrors the page pager's scroll state through pageChangeListener; taps on boxes, long
     * presses and press outlines only act while it is idle.
     */
    private int pagerScrollState = ViewPager.SCROLL_STATE_IDLE;
    /**
     * Set when the current gesture was judged not to be a panel drag, or when a drag became a
     * fling; it stops onScroll from starting a drag until UP or CANCEL clears it.
     */
    private boolean flingingPanel = false;
    private boolean draggingPanel = false;
    /**
     * Set when a scroll closed the open panel, so the fling ending the same gesture does not
     * reopen it; cleared on the next ACTION_DOWN.
     */
    private boolean panelDragStarted = false;
    /**
     * Container y captured when a panel drag starts; dragPanel adds the finger's travel to it.
     */
    private float savedTranslationY;
    /**
     * Float.MAX_VALUE means nothing pending; any other value is the container y to apply when the
     * preview next lays out, so the page moves in step with the preview's new height.
     */
    private float pendingPreviewY = Float.MAX_VALUE;
    /**
     * Full preview height in pixels, fixed in the constructor; the open container position is this
     * minus the page's top margin.
     */
    private int panelHeight;
    private ValueAnimator panelAnimator;
    /**
     * Pending shade alpha, using the same Float.MAX_VALUE sentinel and the same layout-time
     * hand-off as pendingPreviewY.
     */
    private float pendingPreviewAlpha = Float.MAX_VALUE;
    private ValueAnimator articleAnimator = null;
    /**
     * Becomes true only when the opening animation ends, and false as soon as closeArticles
     * starts.
     */
    private boolean articlesVisible = false;
    /**
     * In this mode the sections list slides off to the left and the article pager and toolbar span
     * the full width from x 0.
     */
    private boolean articlesOnLeft = false;
    private GestureDetector gestureDetector;
    private TouchRipple touchRipple = null;
    /**
     * True after onDown outlined a media box; the detector's onTouchEvent override clears the
     * outlines on the following ACTION_UP.
     */
    private boolean longPressActive = false;
    private PdfFrame pdfFrame;
    private ZoomContainer zoomContainer;
    private PdfPagerView zoomPagerView;
    private ProgressBar progressBar;
    private ViewPager.OnPageChangeListener pageChangeListener;
    private PdfHeaderView pagePreviewView;
    private View previewShade;
    private RotatingArrowView pageIndicatorView;
    /**
     * Redraws the current page view; handed to the touch ripple so each ripple frame gets
     * repainted.
     */
    private Runnable invalidateRunnable;
    /**
     * False while a slideshow, video, video-dailymotion or web overlay sits in pdfFrame; the
     * gesture callbacks then fall back to default handling until handleBackPress removes the
     * overlay.
     */
    private boolean regularTouchEnabled = true;

    private DocumentPager slideshowView;
    private VideoLayout videoView;

    private AudioController audioPlayerView;

    private ArticlePager articlesViewPager;
    private ArticleToolbar articleTitlesView;
    private ArticleListView articleSectionsView;

    private DailymotionView dailymotionView;
    private WebView webView;

    /**
     * Instantiates a new Reader view.
     *
     * @param context the context
     */
    public ReaderView(Context context) {
        this(context, null, 0);
    }

    /**
     * Instantiates a new Reader view.
     *
     * @param context  the context
     * @param attrs    the attributes
     * @param defStyle the default style
     */
    public ReaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Preview panel is 220 dp on phones and 300 dp on tablets, in pixels; for example 220 dp
        // at density 3 gives 660 px.
        panelHeight = Math.round((TabletUtils.isTablet(getContext()) ? 300 : 220) * DisplayUtils.getDisplayMetrics().density);
        setBackgroundColor(Color.BLACK);

        // The reader is read once, from PdfReader's current instance at construction, and this
        // field is not reassigned anywhere else in the class.
        pdfReader = PdfReader.getCurrentReader();
        if (pdfReader != null && !pdfReader.isClosed()) {
            if (pdfReader.getConfiguration().areSectionsEnabled()) {
                // The preview grows by one sections row only when sections are enabled and the
                // summary lists at least one section.
                if (pdfReader.getSummary() != null && pdfReader.getSummary().getSections().size() > 0) {
                    panelHeight += SectionsBar.computeRowHeight();
                }
            }
        }

        // Centered spinner shown until initViews removes it.
        progressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyle);
        progressBar.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        addView(progressBar);
    }

    @SuppressLint("DrawAllocation")
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Any failure during setup is logged and the view still reports the spec sizes, so no
        // exception escapes the measure pass.
        try {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);

            // While the reader is closed the children are not measured at all; the view just takes
            // the spec size.
            if (pdfReader == null || !pdfReader.isClosed()) {
                // Setup runs only when the size really changes, so repeated measure passes at the
                // same size do no work.
                if (width != viewWidth || height != viewHeight) {

                    // Computed before viewWidth is overwritten; the ready runnable captures it so
                    // a deferred first layout still builds the views.
                    boolean initialLayout = viewWidth == -1;

                    viewWidth = width;
                    viewHeight = height;
                    // If the reader is not ready yet, setup is queued, and the requestLayout
                    // inside the runnable triggers a fresh measure with the views present.
                    if (pdfReader == null || !pdfReader.isReady()) {
                        pdfReader.addOnReadyRunnable(new Runnable() {
                            @Override
                            public void run() {
                                if (pdfReader != null && !pdfReader.isClosed()) {
                                    try {
                                        if (initialLayout) {
                                            initViews();
                                        }

                                        layoutViews();
                                        requestLayout();

                                    } catch (Throwable error) {
                                        AppLog.error(TAG, "Error when initializing reader view", error);
                                    }
                                }
                            }
                        });

                    } else {
                        if (initialLayout) {
                            initViews();
                        }

                        layoutViews();
                    }
                }
                // Children are measured after setup so views created just above take part in this
                // pass.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            } else {
                setMeasuredDimension(width, height);
            }

        } catch (Throwable error) {
            AppLog.error(TAG, "Error when measuring reader view", error);
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        }
    }

    /**
     * Gets the view lifecycle subject. It emits 0 once the reader views are initialized.
     *
     * @return the lifecycle subject
     */
    public io.reactivex.subjects.PublishSubject<Integer> getLifecycle() {
        return lifecycleSubject;
    }

    /**
     * Builds the view tree once: pdfFrame holds zoomContainer, the preview and the shade in that z
     * order, while the article views are added straight to this view above pdfFrame. It also
     * creates the page listener and the gesture detector, so layoutViews, touch handling and the
     * panel methods all expect this to have run first.
     */
    private void initViews() {
        if (pdfReader != null && !pdfReader.isClosed()) {

            removeView(progressBar);

            // Restore the last opened page.
            restoreCurrentPage();

            setBackgroundColor(Color.BLACK);

            invalidateRunnable = new Runnable() {
                @Override
                public void run() {
                    if (zoomPagerView != null && zoomPagerView.getCurrentZoomView() != null) {
                        zoomPagerView.getCurrentZoomView().invalidate();
                    }
                }
            };

            touchRipple = new TouchRipple();

            // Init PDF frame and items.
            pdfFrame = new PdfFrame(getContext());
            pdfFrame.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            addView(pdfFrame);

            zoomContainer = new ZoomContainer(getContext());
            zoomContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            pdfFrame.addView(zoomContainer);

            // Inits the panel preview.
            pagePreviewView = new PdfHeaderView(getContext(), pdfReader, panelHeight);
            pagePreviewView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
            // Applies pending container y and shade alpha only after the preview has laid out at
            // its new height, resetting each to the sentinel so a value is used once.
            pagePreviewView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

                @Override
                public void onLayoutChange(View view, int i, int i2, int i3, int i4, int i5, int i6, int i7, int i8) {
                    // The panel animators only write the pending fields; this listener is where
                    // those values take effect.
                    if (pendingPreviewY != Float.MAX_VALUE) {
                        float y = pendingPreviewY;
                        pendingPreviewY = Float.MAX_VALUE;
                        zoomContainer.setY(y);
                    }
                    if (pendingPreviewAlpha != Float.MAX_VALUE) {
                        float alpha = pendingPreviewAlpha;
                        pendingPreviewAlpha = Float.MAX_VALUE;
                        previewShade.setAlpha(alpha);
                    }
                }
            });
            pdfFrame.addView(pagePreviewView);

            // Black cover over the preview; its alpha runs from 1 at rest to 0 when the panel is
            // fully open, fading the preview in.
            previewShade = new View(getContext());
            previewShade.setBackgroundColor(Color.BLACK);
            previewShade.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
            pdfFrame.addView(previewShade);

            // Attached to each pager that layoutViews creates and detached from the one it
            // discards.
            pageChangeListener = new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float v, int pixelOffset) {
                }

                @Override
                public void onPageSelected(int position) {
                    // toPosition turns the pager position into a page index; setCurrentPageIndex
                    // then updates the preview and saves the index, and the link highlight flash
                    // runs for the new page.
                    if (zoomPagerView != null) {
                        setCurrentPageIndex(zoomPagerView.toPosition(position));
                    }

                    startHighlightAnimation();
                }

                @Override
                public void onPageScrollStateChanged(int pagerScrollState) {
                    ReaderView.this.pagerScrollState = pagerScrollState;
                    if (zoomPagerView != null) {
                        // Zoom on pages that are no longer on screen is reset only after scrolling
                        // settles.
                        if (pagerScrollState == ViewPager.SCROLL_STATE_IDLE) {
                            zoomPagerView.resetOffscreenZooms();
                        }
                    }
                }
            };

            initGestureDetector();

            // Article views exist only when hasArticles holds; later code checks articlesViewPager
            // for null or calls hasArticles before touching them.
            if (hasArticles()) {
                // Inits the articles views: pager, toolbar and sections list.
                articlesViewPager = new ArticlePager(getContext(), pdfReader);
                articlesViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int i, float v, int i1) {

                    }

                    @Override
                    public void onPageSelected(int position) {
                        // Only article pages carry an index into the summary's article array;
                        // other pager positions are ignored.
                        if (articlesViewPager.isArticlePage(position)) {

                            if (pdfReader.getSummary() != null) {
                                int index = articlesViewPager.getArticleIndex(position);
                                Article[] articles = pdfReader.getSummary().getArticles();
                                // Guards against a pager index beyond the end of the article
                                // array.
                                if (index < articles.length) {
                                    Article article = articles[index];
                                    articlesViewPager.onArticleChanged(article);
                                    articleSectionsView.scrollToArticle(article);
                                    Material material = pdfReader.getMaterial();
                                    // In article mode the PDF follows along: the article's 1-based
                                    // first page becomes a 0-based index, so first page 3 goes to
                                    // index 2; negatives clamp to 0 and an index past the last
                                    // page is skipped.
                                    if (isArticleModeActive() && material != null) {
                                        int pageIndex = article.getFirstPage() - 1;
                                        if (pageIndex < material.getPages().length) {
                                            scrollToPage(material.getPages()[pageIndex < 0 ? 0 : pageIndex], false);
                                        }
                                    }
                                }
                            }

                            // Resumes the newly shown article's web content only while articles
                            // are on screen.
                            if (isArticleModeActive()) {
                                ArticleWebView webView = articlesViewPager.getCurrentArticleWebView();
                                if (webView != null) {
                                    webView.onResume();
                                }
                            }
                        }
                    }

                    @Override
                    public void onPageScrollStateChanged(int i) {

                    }
                });
                addView(articlesViewPager);

                articleTitlesView = new ArticleToolbar(getContext(), pdfReader);
                addView(articleTitlesView);

                articleSectionsView = new ArticleListView(getContext(), pdfReader, pdfReader.getConfiguration().usePageNumbersAsArticleSections());
                addView(articleSectionsView);
            }

            // Emitted last, once every view exists.
            lifecycleSubject.onNext(0);
        }
    }

    /**
     * Rebuilds the size-dependent views: the page pager is recreated for the new size at the
     * current page, the page indicator is recreated, the panel is reset to closed, and the article
     * views are sized and placed for the current mode. Called after every size change, and after
     * initViews on the first one.
     */
    private void layoutViews() {

        int currentPageIndex = getCurrentPageIndex();

        // The old pager is detached and its listener removed, so the discarded pager no longer
        // drives page changes.
        if (zoomPagerView != null) {
            zoomContainer.removeView(zoomPagerView);
            zoomPagerView.removeOnPageChangeListener(pageChangeListener);
            zoomPagerView.clearViews();
            zoomPagerView = null;
        }

        // True when the view is wider than tall; passed to the pager as its layout flag.
        boolean isTablet = viewWidth > viewHeight;
        if (pdfReader != null) {
            zoomPagerView = new PdfPagerView(getContext(), pdfReader, isTablet, currentPageIndex);
            zoomPagerView.setLayoutParams(new ViewGroup.LayoutParams(viewWidth, viewHeight));
            zoomPagerView.addOnPageChangeListener(pageChangeListener);
            zoomContainer.addView(zoomPagerView);
        }

        if (pageIndicatorView != null) {
            zoomContainer.removeView(pageIndicatorView);
        }
        pageIndicatorView = new RotatingArrowView(getContext(), pdfReader);
        zoomContainer.addView(pageIndicatorView);

        // Raised above the new pager and indicator, which were just added to the containers.
        pagePreviewView.bringToFront();
        previewShade.bringToFront();

        // Reset the panel state
        cancelPanelAnimation();
        // Pending values are dropped so a later layout change cannot move the freshly placed
        // container.
        pendingPreviewY = Float.MAX_VALUE;
        pendingPreviewAlpha = Float.MAX_VALUE;

        zoomContainer.setY(0);
        pagePreviewView.setVisibility(View.GONE);
        pagePreviewView.getLayoutParams().height = 0;
        previewShade.setVisibility(View.GONE);
        previewShade.getLayoutParams().height = 0;
        // With the panel closed, the pager receives touches again.
        setTouchEnabledOnPager(true);

        pageIndicatorView.setX(PAGE_MARGIN);
        // Vertical position adds the fitted top margin of page index 1 to the inset.
        pageIndicatorView.setY(PAGE_MARGIN + computeTopMargin(1));

        if (hasArticles()) {
            int toolbarHeight = TOOLBAR_HEIGHT;
            int listWidth = articlesWidth == -1 ? viewWidth : articlesWidth;
            // Phones and left mode put the pager at x 0 across the full width; otherwise it starts
            // after the sections list. Example: tablet width 2048 with a 630 px list gives a pager
            // 1418 px wide at x 630.
            int offset = DisplayUtils.isPhone(getContext()) || articlesOnLeft ? 0 : listWidth;

            if (articlesViewPager != null) {
                articlesViewPager.getLayoutParams().width = viewWidth - offset;
                articlesViewPager.getLayoutParams().height = viewHeight - toolbarHeight;

                if (articlesVisible) {
                    articlesViewPager.setX(offset);

                } else {
                    // Hidden article views wait just past the right edge, ready to slide in.
                    articlesViewPager.setX(viewWidth);
                }

                articlesViewPager.setY(toolbarHeight);
                articlesViewPager.requestLayout();
            }

            articleTitlesView.getLayoutParams().width = viewWidth - offset;
            articleTitlesView.getLayoutParams().height = toolbarHeight;
            if (articlesVisible) {
                articleTitlesView.setX(offset);

            } else {
                articleTitlesView.setX(viewWidth);
            }
            articleTitlesView.setY(0);

            articleSectionsView.getLayoutParams().width = listWidth;
            articleSectionsView.getLayoutParams().height = viewHeight;
            // The list is shown only in the visible right mode; otherwise it is parked one list
            // width left of the screen.
            if (articlesVisible && !articlesOnLeft) {
                articleSectionsView.setX(0);
            } else {
                articleSectionsView.setX(-listWidth);
            }
            articleSectionsView.setY(0);
        }
    }

    /**
     * Reads the saved page for this document under the key setCurrentPageIndex writes: the prefix
     * plus the MD5 hex of the material's URI path. Defaults to 0 when nothing is stored; if the
     * material is not loaded the index stays as it was.
     */
    private void restoreCurrentPage() {
        SharedPreferences prefs = getContext().getSharedPreferences("prefs_pdf_reader", Context.MODE_PRIVATE);
        if (pdfReader != null && pdfReader.getMaterial() != null) {
            currentPageIndex = prefs.getInt("startPage_" + Md5Util.md5Hex(pdfReader.getMaterial().getFoundation().getUri().getPath()), 0);
        }
    }

    /**
     * Gets page index of current page.
     *
     * @return the current page index
     */
    public int getCurrentPageIndex() {
        return currentPageIndex;
    }

    /**
     * Sets the page index of current page.
     *
     * @param currentPageIndex the current page index
     */
    public void setCurrentPageIndex(int currentPageIndex) {

        // Ignores a missing reader or material, an unchanged index, and any index at or past the
        // page count, so the preview and preferences change only for a real page change.
        if (pdfReader == null || this.currentPageIndex == currentPageIndex ||
                pdfReader.getMaterial() == null || currentPageIndex >= pdfReader.getMaterial().getPages().length) {
            return;
        }

        this.currentPageIndex = currentPageIndex;

        Page page = pdfReader.getMaterial().getPages()[currentPageIndex];

        // Transfer the information to the panel.
        pagePreviewView.showPage(page);

        if (zoomPagerView != null) {
            zoomPagerView.notifyPage(page);
        }

        // Stores the page index in the preferences, keyed by the hash of the material path.
        SharedPreferences.Editor editor = getContext().getSharedPreferences("prefs_pdf_reader", Context.MODE_PRIVATE).edit();
        // apply writes asynchronously; the key must stay identical to the one in
        // restoreCurrentPage or the saved page will not be found on reopening.
        editor.putInt("startPage_" + Md5Util.md5Hex(pdfReader.getMaterial().getFoundation().getUri().getPath()), currentPageIndex);
        editor.apply();
    }

    /**
     * Static, so it holds no reference to ReaderView; it runs the page redraw on the thread whose
     * looper it was created on, while the Timer fires on its own background thread.
     */
    private static final class InvalidateHandler extends Handler {
        private final PdfPageView pageView;

        InvalidateHandler(PdfPageView pageView) {
            this.pageView = pageView;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only messages tagged by the highlight timer cause a redraw.
            if (msg.arg1 == 42) pageView.invalidate();
        }
    }

    /**
     * Flashes every link-type box on the current page view, plus its second page in double-page
     * mode: boxes are identified by hash code, and each HighlightOverlay gets a timer that steps
     * their alpha down. Returns whether any overlay animation started.
     */
    private boolean startHighlightAnimation() {
        boolean foundHighlights = false;

        if (zoomPagerView != null) {

            PdfPageView pdfPageView = zoomPagerView.getCurrentZoomView();

            if (pdfPageView != null) {
                List<PageBox> boxes = pdfPageView.getFirstPage().getBoxes().findBoxesByTypes(LINK_TYPES);
                if (pdfPageView.isDoublePage() && pdfPageView.getSecondPage() != null) {
                    boxes.addAll(pdfPageView.getSecondPage().getBoxes().findBoxesByTypes(LINK_TYPES));
                }

                // Hash codes are how the overlay is told which boxes to paint, here and in
                // setOutlinedById.
                final int[] hashes = new int[boxes.size()];
                for (int i = 0; i < boxes.size(); i++) {
                    hashes[i] = boxes.get(i).hashCode();
                }

                if (boxes.size() > 0) {
                    final Handler handler = new InvalidateHandler(pdfPageView);
                    for (final ZoomableView.OverlayDrawer renderer : pdfPageView.getRenderers()) {
                        if (renderer instanceof HighlightOverlay) {
                            // Every 83 ms the alpha drops by 5: 60, 55, down to 0, which is
                            // thirteen runs or about one second, and the run that sets 0 cancels
                            // further runs. Each run posts a message so the redraw happens on the
                            // handler's thread.
                            new Timer().schedule(new TimerTask() {
                                private int alpha = 60;

                                @Override
                                public void run() {
                                    if (alpha == 0) {
                                        cancel();
                                    }
                                    ((HighlightOverlay) renderer).setColorAndAlphaForIds(hashes, Color.BLACK, alpha);
                                    alpha -= 5;
                                    Message message = handler.obtainMessage();
                                    message.arg1 = 42;
                                    handler.sendMessage(message);
                                }
                            }, 0, 83);
                            foundHighlights = true;
                        }
                    }

                }

            }
        }

        return foundHighlights;
    }

    /**
     * Get the zoom level of the current (center) view.
     *
     * @return the scale of the current view, or 1 if there is none
     */
    public float getCurrentZoomViewScale() {
        PdfPageView pdfPageView = zoomPagerView != null ? zoomPagerView.getCurrentZoomView() : null;
        return pdfPageView != null ? pdfPageView.getScale() : 1f;
    }

    /**
     * Outer frame holding the page, preview and overlay players; while PDF browsing is off it
     * swallows every touch so nothing beneath the article views reacts. An
     * IllegalArgumentException during dispatch is swallowed and the event reported as unhandled.
     */
    private class PdfFrame extends FrameLayout {
        public PdfFrame(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            if (pdfBrowsingEnabled) {
                try {
                    return super.dispatchTouchEvent(ev);
                } catch (IllegalArgumentException e) {
                }
                return false;
            }

            return true;
        }
    }

    /**
     * Gate in front of the pager: touches pass only while the reader is open and pager touch is
     * enabled, or when a pager drag is under way and the event is UP or CANCEL, so a drag cut off
     * by the panel can still end. Blocked events are consumed.
     */
    private class ZoomContainer extends FrameLayout {
        public ZoomContainer(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            if ((pdfReader == null || !pdfReader.isClosed()) && (pagerTouchEnabled || (pagerScrollState == ViewPager.SCROLL_STATE_DRAGGING && (ev.getAction() == MotionEvent.ACTION_CANCEL || ev.getAction() == MotionEvent.ACTION_UP)))) {
                try {
                    return super.dispatchTouchEvent(ev);
                } catch (IllegalArgumentException e) {
                }
                return false;
            }

            return true;
        }
    }

    /**
     * Builds the single detector that dispatchTouchEvent feeds.
     */
    private void initGestureDetector() {
// Gestures are:
// * On tap up, close the panel if tapped outside of it, hide or show the audio controller, or open the tapped box.
// * On scroll up/down, drag the panel.
// * On fling up/down, snap the panel.
// * On down, outline the touched media box when articles are available.
// * On long press, open the touched article.
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                boolean shouldDoSuperClick = false;
                float touchX = e.getX();
                float touchY = e.getY();

                // With an overlay open, taps are left to the default handling.
                if (!regularTouchEnabled) {
                    shouldDoSuperClick = super.onSingleTapUp(e);
                } else if (isPanelVisible() && !draggingPanel && !isPanelAnimating() && touchY > pagePreviewView.getLayoutParams().height) {
                    // A tap below the open preview closes it; taps inside the preview fall through
                    // to the later checks.
                    closePanel(false);
                } else if (audioPlayerView != null && audioPlayerView.isShowing()) {
                    audioPlayerView.hide();
                } else {

                    // Boxes are opened only while the pager is idle and the panel is closed.
                    if (pagerScrollState == ViewPager.SCROLL_STATE_IDLE && !isPanelVisible()) {

                        PdfPageView pageView = zoomPagerView != null && zoomPagerView.getCurrentZoomView() != null ? zoomPagerView.getCurrentZoomView() : null;
                        // hitTest maps the view point to a page and to page coordinates; a null
                        // result means no page lies under the finger.
                        PdfPageView.HitResult result = pageView != null ? pageView.hitTest(touchX, touchY) : null;
                        if (result != null) {
                            List<PageBox> linkBoxes = result.page != null
                                    ? result.page.getBoxes().findBoxesAt(result.point.x, result.point.y, MEDIA_TYPES_ALL)
                                    : Collections.<PageBox>emptyList();

                            StatsListener statsListener = pdfReader != null ? pdfReader.getStatsListener() : null;

                            // The first box with a handled type is opened and the tap ends there;
                            // boxes of any other type are passed over.
                            for (PageBox box : linkBoxes) {
                                if (box != null && box.getType() != null) {
                                    switch (box.getType()) {
                                        case "link":
                                            // An internal link names a 1-based page after the
                                            // prefix, so a suffix of 12 goes to page index 11;
                                            // other URLs open through an ACTION_VIEW intent from
                                            // the reader's activity.
                                            if (box.getContentUrl() != null && box.getContentUrl().startsWith("evdarix://reader/leafmode/")) {
                                                int targetPageIndex = Integer.valueOf(box.getContentUrl().substring("evdarix://reader/leafmode/".length()));
                                                zoomPagerView.goToPage(targetPageIndex - 1, true);
                                            } else {
                                                if (pdfReader.getActivity() != null && box.getContentUrl() != null) {
                                                    Intent i = new Intent(Intent.ACTION_VIEW);
                                                    i.setData(Uri.parse(box.getContentUrl()));
                                                    pdfReader.getActivity().startActivity(i);
                                                }
                                            }

                                            if (statsListener != null) {
                                                statsListener.onOpenLinkBoxWithContentUrl(pdfReader, box.getContentUrl());
                                            }

                                            return shouldDoSuperClick;
                                        case "slideshow":
                                            // The ../../ prefix is stripped from the content URL
                                            // and the remainder is opened relative to the
                                            // material's URI path.
                                            if (box.getContentUrl() != null && pdfReader.getMaterial() != null) {
                                                if (slideshowView == null) {
                                                    slideshowView = new DocumentPager(getContext());
                                                }
                                                slideshowView.openDocument(pdfReader.getMaterial().getFoundation().getUri().getPath(), box.getContentUrl().substring("../../".length()));
                                                // Overlay players are added to pdfFrame and switch
                                                // regular touch handling off until handleBackPress
                                                // removes them.
                                                pdfFrame.addView(slideshowView);
                                                regularTouchEnabled = false;

                                                if (statsListener != null) {
                                                    statsListener.onOpenSlideshowBoxWithResourceName(pdfReader, box.getContentUrl());
                                                }
                                            }
                                            return shouldDoSuperClick;
                                        case "video":
                                            if (box.getContentUrl() != null) {
                                                if (videoView == null) {
                                                    videoView = new VideoLayout(getContext());
                                                }

                                                if (pdfReader.getMaterial() != null) {
                                                    // Example: path /docs/m with content
                                                    // ../../media/v.mp4 gives /docs/m/media/v.mp4; the
                                                    // null locale means no localization is applied to
                                                    // the format.
                                                    videoView.setVideoURI(Uri.parse(String.format((Locale) null, "%s/%s", pdfReader.getMaterial().getFoundation().getUri().getPath(), box.getContentUrl().substring("../../".length()))));
                                                }
                                                videoView.play();
                                                pdfFrame.addView(videoView);
                                                regularTouchEnabled = false;

                                                if (statsListener != null) {
                                                    statsListener.onOpenVideoBoxWithContentUrl(pdfReader, box.getContentUrl());
                                                }
                                            }
                                            return shouldDoSuperClick;
                                        case "video-youtube":
                                            if (pdfReader.getActivity() != null) {
                                                // This video type leaves the reader through an
                                                // ACTION_VIEW intent instead of an overlay.
                                                pdfReader.getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(box.getContentUrl())));
                                            }

                                            if (statsListener != null) {
                                                statsListener.onOpenVideoBoxWithContentUrl(pdfReader, box.getContentUrl());
                                            }

                                            return shouldDoSuperClick;
                                        case "video-dailymotion":
                                            // The player view is created once and reused for later
                                            // taps.
                                            if (dailymotionView == null) {
                                                dailymotionView = new DailymotionView(getContext());
                                            }
                                            dailymotionView.loadUrl(box.getContentUrl());
                                            pdfFrame.addView(dailymotionView);
                                            regularTouchEnabled = false;

                                            if (statsListener != null) {
                                                statsListener.onOpenVideoBoxWithContentUrl(pdfReader, box.getContentUrl());
                                            }
                                            return shouldDoSuperClick;
                                        case "audio":
                                            // The audio controller is not added to the frame and
                                            // does not switch touch handling off; it anchors to
                                            // the root view instead.
                                            if (box.getContentUrl() != null) {
                                                if (audioPlayerView == null) {
                                                    audioPlayerView = new AudioController(getContext());
                                                }

                                                audioPlayerView.setAnchorView(getRootView());
                                                if (pdfReader.getMaterial() != null) {
                                                    audioPlayerView.setAudioPath(String.format((Locale) null, "%s/%s", pdfReader.getMaterial().getFoundation().getUri().getPath(), box.getContentUrl().substring("../../".length())));
                                                }
                                            }
                                            return shouldDoSuperClick;
                                        case "html5": {
                                            // The box's content is unpacked into the cache and
                                            // loaded from disk at its declared root file;
                                            // JavaScript is enabled when the web view is first
                                            // created.
                                            File localPath = box.extractToCache(getContext());
                                            if (localPath != null) {
                                                if (webView == null) {
                                                    webView = new WebView(getContext());
                                                    webView.getSettings().setJavaScriptEnabled(true);
                                                }
                                                webView.loadUrl("file://" + localPath.getAbsolutePath() + "/" + box.getHtml5Root());
                                                pdfFrame.addView(webView);
                                                regularTouchEnabled = false;

                                                if (statsListener != null && box.getHtml5ZipPath() != null) {
                                                    statsListener.onOpenHtml5BoxWithResourceName(pdfReader, new File(box.getHtml5ZipPath()).getName());
                                                }
                                            }
                                            return shouldDoSuperClick;
                                        }
                                        case "video-brightcove":
                                            // Opens a separate player activity with the box's API
                                            // key and with the content URL passed as the video id.
                                            if (pdfReader.getActivity() != null) {
                                                Intent i = new Intent(getContext(), BrightCoveActivity.class);
                                                i.putExtra("EXTRA_API_KEY", box.getApiKey());
                                                i.putExtra("EXTRA_VIDEO_ID", box.getContentUrl());
                                                pdfReader.getActivity().startActivity(i);
                                            }
                                            if (statsListener != null) {
                                                statsListener.onOpenVideoBoxWithContentUrl(pdfReader, box.getContentUrl());
                                            }
                                            return shouldDoSuperClick;
                                    }
                                }
                            }
                        }
                    }

                    // With no box opened, a tap brings back the hidden controller of playing
                    // audio, or otherwise flashes the link highlights.
                    if (audioPlayerView != null && audioPlayerView.isPlaying() && !audioPlayerView.isShowing()) {
                        audioPlayerView.show();
                    } else {
                        startHighlightAnimation();
                    }
                }
                return shouldDoSuperClick;
            }

            @Override
            public boolean onDown(MotionEvent e) {
                // Outlines a pressed media box before a tap or long press, only without overlays,
                // with articles available, the pager idle and the panel closed.
                if (!regularTouchEnabled) {
                    return super.onDown(e);
                }

                if (zoomPagerView != null && pagerScrollState == ViewPager.SCROLL_STATE_IDLE && hasArticles() && !isPanelVisible()) {
                    PdfPageView pdfPageView = zoomPagerView.getCurrentZoomView();
                    if (pdfPageView != null) {
                        PdfPageView.HitResult hitResult = pdfPageView.hitTest(e.getX(), e.getY());
                        if (hitResult != null) {
                            PageBox pageBox = hitResult.page != null ? hitResult.page.getBoxes().findBoxAt(hitResult.point.x, hitResult.point.y, MEDIA_TYPES_NO_LINK) : null;
                            if (pageBox != null) {
                                for (ZoomableView.OverlayDrawer renderer : pdfPageView.getRenderers()) {
                                    if (renderer instanceof HighlightOverlay) {
                                        // Only the first HighlightOverlay gets the outline;
                                        // longPressActive tells onTouchEvent to clear it on
                                        // release.
                                        longPressActive = true;
                                        ((HighlightOverlay) renderer).setOutlinedById(pageBox.hashCode(), true);
                                        pdfPageView.invalidate();
                                        return super.onDown(e);
                                    }
                                }
                            }
                        }
                    }
                }

                return super.onDown(e);
            }

            @Override
            public void onLongPress(MotionEvent e) {
                super.onLongPress(e);
                // A pressed article box that links to an article opens it directly; otherwise a
                // page that has articles yields the first article starting on or after the pressed
                // page.
                if (regularTouchEnabled && pagerScrollState == ViewPager.SCROLL_STATE_IDLE && hasArticles() && !isPanelVisible()) {
                    PdfPageView pageView = zoomPagerView != null && zoomPagerView.getCurrentZoomView() != null ? zoomPagerView.getCurrentZoomView() : null;
                    PdfPageView.HitResult result = pageView != null ? pageView.hitTest(e.getX(), e.getY()) : null;

                    if (result != null) {
                        PageBox box = result.page != null ? result.page.getBoxes().findBoxOfTypeAt(result.point.x, result.point.y, "article") : null;
                        Article article = null;
                        boolean immediateOpen = false;

                        if (box != null && pdfReader != null && pdfReader.getSummary() != null) {
                            article = pdfReader.getSummary().findArticleByLink(box);
                            if (article != null) {
                                immediateOpen = true;
                            }
                        }

                        if (article == null && pdfReader != null && pdfReader.getSummary() != null && pdfReader.getSummary().getArticlesForPage(result.page).length > 0) {
                            article = getArticleForPage(result.page);
                        }

                        if (article != null) {
                            final Article target = article;
                            // On phones a directly linked article opens in left mode, as it also
                            // does whenever articles are already in left mode.
                            final boolean showInPanel = immediateOpen && DisplayUtils.isPhone(getContext());

                            // The ripple plays first; the article is shown from the callback
                            // handed to startWithPowerCheck.
                            touchRipple.startWithPowerCheck(getContext(), invalidateRunnable, new Runnable() {
                                @Override
                                public void run() {
                                    showArticle(isArticlesOnLeft() || showInPanel, target);
                                }
                            });
                        } else {
                            // No article found: only a short ripple as feedback.
                            touchRipple.startQuick(getContext(), invalidateRunnable);
                        }

                        // Passes the touch location to the ripple.
                        touchRipple.onTouch(e);
                    }
                }
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (!regularTouchEnabled) {
                    return super.onFling(e1, e2, velocityX, velocityY);
                }

                // Any fling stops a running ripple, just as any scroll does.
                if (touchRipple.isRunning()) {
                    touchRipple.stop();
                }

                // Only a mostly vertical, single-finger fling on an unzoomed page moves the panel;
                // positive (downward) velocity opens it and upward closes it.
                if (Math.abs(velocityY) > Math.abs(velocityX) && e2.getPointerCount() == 1 && getCurrentZoomViewScale() == 1f) {
                    float touchY = e1.getY();
                    // The fling must start below the preview and is skipped when a scroll in this
                    // gesture already closed the panel.
                    if (touchY > pagePreviewView.getLayoutParams().height && !panelDragStarted) {
                        if (draggingPanel) {
                            flingingPanel = true;
                            draggingPanel = false;
                        }
                        cancelPanelAnimation();
                        flingPanel(velocityY);
                    }
                }
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (!regularTouchEnabled) {
                    return super.onScroll(e1, e2, distanceX, distanceY);
                }

                if (touchRipple.isRunning()) {
                    touchRipple.stop();
                }

                // Tells dragPanel to record the starting container y on the first drag step.
                boolean first = false;
                // The first scroll of a gesture decides its role; later scrolls keep it until UP
                // or CANCEL resets both flags.
                if (!draggingPanel && !flingingPanel) {
                    // A vertical single-finger scroll on an unzoomed page, starting below the
                    // preview, becomes a panel drag and takes touches away from the pager.
                    if (Math.abs(distanceX) < Math.abs(distanceY) && e2.getPointerCount() == 1 && getCurrentZoomViewScale() == 1f
                            && e1.getY() > pagePreviewView.getLayoutParams().height) {
                        draggingPanel = true;
                        first = true;
                        setTouchEnabledOnPager(false);
                    } else {
                        // Anything else is marked so no drag starts later in this gesture; a
                        // scroll below an open, settled panel closes it.
                        flingingPanel = true;
                        if (isPanelVisible() && !isPanelAnimating()) {
                            float touchY = e1.getY();
                            if (touchY > pagePreviewView.getLayoutParams().height) {
                                panelDragStarted = true;
                                first = false;
                                closePanel(false);
                            }
                        }
                    }
                }

                if (draggingPanel) {
                    dragPanel(first, e1.getY(), e2.getY());
                }

                return false;
            }
        }) {
            // Detector subclass: clears press outlines on ACTION_UP before normal detection runs.
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                if (!regularTouchEnabled) {
                    return super.onTouchEvent(event);
                }

                int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_UP) {
                    if (longPressActive && zoomPagerView != null && zoomPagerView.getCurrentZoomView() != null) {
                        longPressActive = false;
                        PdfPageView pageView = zoomPagerView.getCurrentZoomView();
                        for (ZoomableView.OverlayDrawer renderer : pageView.getRenderers()) {
                            if (renderer instanceof HighlightOverlay) {
                                ((HighlightOverlay) renderer).clearOutlines();

                                zoomPagerView.getCurrentZoomView().invalidate();
                            }
                        }
                    }
                }

                return super.onTouchEvent(event);
            }
        };
    }

    private void flingPanel(float velocityY) {
        if (velocityY > 0) {
            openPanel(true);
        } else {
            closePanel(true);
        }
    }

    /**
     * Moves the page container with the finger and grows the preview behind it. Example: panel 660
     * px and top margin 240 px clamp the translation to 0..420; dragging 300 px from rest gives
     * translation 300, preview height 540, shade alpha 1 minus 300/420, about 0.29, and the
     * indicator switches to open since 300 is at least 210.
     */
    private void dragPanel(boolean first, float firstTouchY, float touchY) {
        // A drag starting while the panel animates is marked as a fling and ignored, leaving the
        // animation to finish.
        if (first) {
            if (isPanelAnimating()) {
                flingingPanel = true;
                draggingPanel = false;
                return;
            }

            savedTranslationY = zoomContainer.getY();
        }

        // The top margin is the blank band above the fitted page, so the preview already shows
        // through it before the container moves.
        int topMargin = getTopMargin();
        float newTranslation = Math.min(panelHeight - topMargin, Math.max(0, savedTranslationY + (touchY - firstTouchY)));
        zoomContainer.setY(newTranslation);

        if (newTranslation > 0) {
            pagePreviewView.setVisibility(View.VISIBLE);
            pagePreviewView.getLayoutParams().height = Math.round(Math.max(0, Math.min(panelHeight, topMargin + Math.max(0, savedTranslationY + (touchY - firstTouchY)))));
            pagePreviewView.requestLayout();

            previewShade.setVisibility(View.VISIBLE);
            previewShade.getLayoutParams().height = pagePreviewView.getLayoutParams().height;
            previewShade.setAlpha(1f - Math.max(0, Math.min(1f, (pagePreviewView.getLayoutParams().height - topMargin) * 1f / (panelHeight - topMargin))));
            previewShade.requestLayout();

        } else {
            pagePreviewView.setVisibility(View.GONE);
            pagePreviewView.getLayoutParams().height = topMargin;

            previewShade.setVisibility(View.GONE);
            previewShade.getLayoutParams().height = topMargin;
        }

        // Halfway between closed and fully open decides the indicator state, the same threshold
        // snapPanel uses.
        if (newTranslation >= ((float) (panelHeight - topMargin)) / 2) {
            pageIndicatorView.onPanelOpened();
        } else {
            pageIndicatorView.onPanelClosed();
        }
    }

    /**
     * Called on release after a drag: opens when the container is at least halfway to its open
     * position, else closes.
     */
    private void snapPanel() {
        int topMargin = getTopMargin();
        if (zoomContainer.getY() >= ((float) (panelHeight - topMargin)) / 2) {
            openPanel(false);

        } else {
            closePanel(false);
        }
    }

    /**
     * The preview's visibility is the only record of whether the panel is open.
     */
    private boolean isPanelVisible() {
        return pagePreviewView.getVisibility() == View.VISIBLE;
    }

    private boolean isPanelAnimating() {
        return panelAnimator != null && panelAnimator.isRunning();
    }

    /**
     * Listeners are removed before cancel so the cancelled animator runs none of its end cleanup.
     */
    private void cancelPanelAnimation() {
        if (panelAnimator != null) {
            panelAnimator.removeAllListeners();
            panelAnimator.removeAllUpdateListeners();
            panelAnimator.cancel();
            panelAnimator = null;
        }
    }

    /**
     * Toggles the panel between opening and closing animations.
     */
    public void togglePanel() {
        if (isPanelVisible()) {
            closePanel(false);
        } else {
            openPanel(false);
        }
    }

    /**
     * Opens the panel with an animation.
     *
     * @param faster set to <code>true</code> to open the panel with a faster animation
     */
    protected void openPanel(boolean faster) {
        // Animates from the current state, so an open started mid-drag continues from where the
        // finger left the container.
        if (isPanelAnimating()) {
            cancelPanelAnimation();
        }
        // Pager touch stays off while the panel is open; closePanel turns it back on.
        setTouchEnabledOnPager(false);
        pagePreviewView.setVisibility(View.VISIBLE);
        previewShade.setVisibility(View.VISIBLE);

        int topMargin = getTopMargin();
        final float startY = zoomContainer.getY();
        final float startHeight = pagePreviewView.getLayoutParams().height;
        final float startAlpha = previewShade.getAlpha();
        panelAnimator = ValueAnimator.ofFloat(0, 1).clone();
        panelAnimator.setDuration(faster ? 140 : 200);
        panelAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float factor = (Float) animation.getAnimatedValue();

                // Container y moves from its start to panelHeight minus topMargin and the shade
                // alpha to 0, both applied in the preview's layout listener, while both heights go
                // to panelHeight.
                pendingPreviewY = startY + (panelHeight - topMargin - startY) * factor;
                pendingPreviewAlpha = startAlpha - startAlpha * factor;

                pagePreviewView.getLayoutParams().height = Math.round(startHeight + (panelHeight - startHeight) * factor);
                previewShade.getLayoutParams().height = Math.round(startHeight + (panelHeight - startHeight) * factor);

                pagePreviewView.requestLayout();
                previewShade.requestLayout();
            }
        });
        panelAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Only the animator still stored in the field clears it, so an older animator
                // cannot drop a newer one.
                if (animator == panelAnimator) {
                    cancelPanelAnimation();
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        panelAnimator.start();

        pageIndicatorView.onPanelOpened();
    }

    /**
     * Closes the panel with an animation.
     *
     * @param faster set to <code>true</code> to close the panel with a faster animation
     */
    protected void closePanel(boolean faster) {
        // Closing a panel that is not shown only re-enables pager touch.
        if (pagePreviewView.getVisibility() != View.VISIBLE) {
            setTouchEnabledOnPager(true);
            return;
        }

        if (isPanelAnimating()) {
            cancelPanelAnimation();
        }

        setTouchEnabledOnPager(false);
        int topMargin = getTopMargin();
        final float startY = zoomContainer.getY();
        final float startHeight = pagePreviewView.getLayoutParams().height;
        final float startAlpha = previewShade.getAlpha();
        panelAnimator = ValueAnimator.ofFloat(0, 1);
        panelAnimator.setDuration(faster ? 140 : 200);
        panelAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float factor = (Float) animation.getAnimatedValue();
                // The final frame is skipped; the end listener sets the closed heights and hides
                // the views instead.
                if (factor < 1) {
                    pendingPreviewY = startY - startY * factor;
                    pendingPreviewAlpha = startAlpha + (1 - startAlpha) * factor;
                    pagePreviewView.getLayoutParams().height = Math.round(startHeight + (topMargin - startHeight) * factor);
                    previewShade.getLayoutParams().height = Math.round(startHeight + (topMargin - startHeight) * factor);
                    pagePreviewView.requestLayout();
                    previewShade.requestLayout();
                }
            }
        });
        panelAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if (animator == panelAnimator) {
                    cancelPanelAnimation();
                }
                // On end, pending values are dropped, heights return to the top margin, both views
                // are hidden and pager touch comes back.
                setTouchEnabledOnPager(true);
                pendingPreviewY = Float.MAX_VALUE;
                pendingPreviewAlpha = Float.MAX_VALUE;
                pagePreviewView.getLayoutParams().height = topMargin;
                previewShade.getLayoutParams().height = topMargin;
                pagePreviewView.setVisibility(View.GONE);
                previewShade.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        panelAnimator.start();

        // On API 21 and later, in power-save mode, the container is put back at y 0 at once
        // instead of following the animation.
        if (Build.VERSION.SDK_INT > 20) {
            PowerManager manager = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
            if (manager != null && manager.isPowerSaveMode()) {
                zoomContainer.setY(0);
            }
        }

        pageIndicatorView.onPanelClosed();
    }

    private int getTopMargin() {
        return computeTopMargin(getCurrentPageIndex());
    }

    /**
     * Half of the vertical space left over when the page is fitted to the view. Example: view
     * 1080x1920 and page 600x800 give scale min(1.8, 2.4) = 1.8, page height 1440, so margin
     * ceil(240) = 240. A missing reader, material or page gives 0.
     */
    private int computeTopMargin(int pageIndex) {
        int topMargin = 0;

        if (pdfReader != null && pdfReader.getMaterial() != null) {
            Page page = pdfReader.getMaterial().getPage(pageIndex);
            if (page != null) {
                float factor = Math.min(viewWidth * 1f / page.getWidth(), viewHeight * 1f / page.getHeight());
                float yDelta = factor * page.getHeight();
                topMargin = (int) Math.ceil(0.5f * (viewHeight - yDelta));
            }
        }

        return topMargin;
    }

    /**
     * Gets articles view pager.
     *
     * @return the articles view pager
     */
    public ArticlePager getArticlesViewPager() {
        return articlesViewPager;
    }

    /**
     * Back closes one thing per press, in order: slideshow, video-dailymotion player, video, web
     * view; the two web-based views first step back through their own history. True means the
     * press was consumed; releasing the audio controller still returns false so the caller handles
     * the press too.
     */
    public boolean handleBackPress() {

        if (slideshowView != null && slideshowView.getParent() != null) {
            pdfFrame.removeView(slideshowView);
            regularTouchEnabled = true;
            return true;
        } else if (dailymotionView != null && dailymotionView.getParent() != null) {
            if (dailymotionView.canHandleBack()) {
                dailymotionView.handleBack();
            } else {
                dailymotionView.loadUrl("");
                pdfFrame.removeView(dailymotionView);
                regularTouchEnabled = true;
            }
            return true;
        } else if (videoView != null && videoView.getParent() != null) {
            pdfFrame.removeView(videoView);
            regularTouchEnabled = true;
            return true;
        } else if (webView != null && webView.getParent() != null) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                pdfFrame.removeView(webView);
                regularTouchEnabled = true;
            }
            return true;
        } else if (audioPlayerView != null) {
            audioPlayerView.release();
            audioPlayerView = null;
        }

        return false;
    }

    // Articles Viewer Mode

    protected boolean isArticleModeActive() {
        return articlesVisible;
    }

    protected boolean isArticlesOnLeft() {
        return articlesOnLeft;
    }

    /**
     * Every article feature depends on this: article mode enabled in the configuration and a
     * summary that reports articles.
     */
    public boolean hasArticles() {
        return pdfReader != null
                && pdfReader.getConfiguration().isArticlesModeEnabled()
                && pdfReader.getSummary() != null
                && pdfReader.getSummary().hasArticles();
    }

    private boolean isArticleAnimating() {
        return articleAnimator != null && articleAnimator.isRunning();
    }

    /**
     * The field is cleared first and listeners detached before cancel, so a cancelled open or
     * close applies none of its end-state changes.
     */
    private void cancelArticleAnimation() {
        if (articleAnimator != null) {
            ValueAnimator oldArticleAnimator = articleAnimator;
            articleAnimator = null;
            oldArticleAnimator.removeAllListeners();
            oldArticleAnimator.removeAllUpdateListeners();
            oldArticleAnimator.cancel();
        }
    }

    /**
     * Shows the given article by opening the articles views.
     *
     * @param onLeft     the articles side mode to use
     * @param articleObj the article to show
     */
    protected void showArticle(boolean onLeft, Article articleObj) {
        setArticleMode(onLeft, articleObj, true);
    }

    /**
     * Sets / toggles the articles mode to the given side.
     *
     * @param onLeft    the articles side mode to use
     * @param articleOb the article to show
     * @param animate   perform animation
     */
    protected void setArticleMode(boolean onLeft, Article articleOb, boolean animate) {
        // Does nothing until initViews has created the article views.
        if (!hasArticles() || articlesViewPager == null) {
            return;
        }

        // Skip if already on the same
        if (articlesVisible && articlesOnLeft == onLeft) {
            if (articleOb != null) {
                // Already showing on this side: just scroll, animated, to the article if the pager
                // holds it.
                final int pagerPosition = articlesViewPager.findPagerPosition(articleOb);
                if (pagerPosition > -1) {
                    articlesViewPager.setCurrentItem(pagerPosition, true);
                }
            }

            return;
        }

        // Stores the current state.
        boolean wasVisible = articlesVisible;

        // When opening without a target, picks the first article from the current page on and
        // syncs the sections list to it.
        if (!wasVisible && articleOb == null) {
            // Find the best sync article for the current page
            articleOb = getBestArticleForCurrentFirstPage();

            // Set current section on left panel
            articleSectionsView.scrollToArticle(articleOb, false);
        }

        // Store the side mode
        articlesOnLeft = onLeft;

        if (isArticleAnimating()) {
            cancelArticleAnimation();
        }

        if (articleOb != null) {
            final int pagerPosition = articlesViewPager.findPagerPosition(articleOb);
            if (pagerPosition > -1) {
                // Jumps without animation so the pager already shows the article when it slides
                // in.
                articlesViewPager.setCurrentItem(pagerPosition, false);
            }
        }

        // From here PDF touches are blocked by PdfFrame and the gesture detector until
        // closeArticles finishes.
        setPdfBrowsingEnabled(false);

        final int listWidth = articlesWidth == -1 ? viewWidth : articlesWidth;
        // Start animations:

        if (!wasVisible || articlesOnLeft) {
            // Widths are set before sliding when opening or switching to left mode, so the pager
            // slides in at its final size.
            int offset = DisplayUtils.isPhone(getContext()) || articlesOnLeft ? 0 : listWidth;
            if (articlesViewPager != null) {
                articlesViewPager.getLayoutParams().width = viewWidth - offset;
            }
            if (articleTitlesView != null) {
                articleTitlesView.getLayoutParams().width = viewWidth - offset;
            }
            requestLayout();
        }

        // Start positions are read here so the animation begins from wherever the views currently
        // sit.
        final float listStartX = articleSectionsView.getX();
        final float pagerStartX = articlesViewPager.getX();
        final float toolbarStartX = articleTitlesView.getX();
        final float startScale = pdfFrame.getScaleX();
        articleAnimator = ValueAnimator.ofFloat(0f, 1f).clone();
        // A zero duration still passes through the update and end listeners, so the end state is
        // applied the same way.
        articleAnimator.setDuration(animate ? 400 : 0);
        articleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float value = (float) valueAnimator.getAnimatedValue();

                // Sections list
                if (articlesOnLeft) {
                    // Left mode slides the list from its start to -listWidth, off screen; right
                    // mode brings it to x 0.
                    articleSectionsView.setX(listStartX - (listWidth + listStartX) * value);
                } else {
                    articleSectionsView.setX(listStartX - listStartX * value);
                }

                // articles pager
                if (DisplayUtils.isPhone(getContext()) && !articlesOnLeft) {
                    // On phones in right mode the pager and toolbar stay put until the last frame,
                    // then jump to x 0.
                    if (value >= 1) {
                        articlesViewPager.setX(pagerStartX - pagerStartX * value);
                        articleTitlesView.setX(toolbarStartX - pagerStartX * value);
                    }
                } else {
                    if (articlesOnLeft) {
                        articlesViewPager.setX(pagerStartX - pagerStartX * value);
                        articleTitlesView.setX(toolbarStartX - pagerStartX * value);
                    } else {
                        // Right mode on a tablet ends with the pager at listWidth, beside the
                        // list; for a start of 2048 and a list of 630, halfway gives 1339.
                        articlesViewPager.setX(pagerStartX + (listWidth - pagerStartX) * value);
                        articleTitlesView.setX(toolbarStartX + (listWidth - pagerStartX) * value);
                    }
                }

                // The page frame shrinks to 95% behind the article views.
                pdfFrame.setScaleX(startScale + (0.95f - startScale) * value);
                pdfFrame.setScaleY(pdfFrame.getScaleX());
            }
        });
        articleAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Update constrains to final state again...
                int offset = DisplayUtils.isPhone(getContext()) || articlesOnLeft ? 0 : listWidth;
                articlesViewPager.getLayoutParams().width = viewWidth - offset;
                articleTitlesView.getLayoutParams().width = viewWidth - offset;
                requestLayout();

                if (animator == articleAnimator) {
                    cancelArticleAnimation();
                }

                ArticleWebView webView = articlesViewPager.getCurrentArticleWebView();
                if (webView != null) {
                    webView.onResume();
                }

                // The visible flag is set only here, so during the opening slide
                // isArticleModeActive still returns false.
                articlesVisible = true;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        articleAnimator.start();

        // The stats map stays empty when no article was found.
        StatsListener statsListener = pdfReader != null ? pdfReader.getStatsListener() : null;
        if (statsListener != null) {
            final HashMap<String, Object> map = new HashMap<>();

            if (articleOb != null) {
                map.put("mid", articleOb.getName());
                map.put("title", articleOb.getTitle());
                map.put("rubric", articleOb.getRubric());
                map.put("pageNumbers", articleOb.getPages());
            }

            statsListener.onOpenArticle(pdfReader, map);
        }
    }

    /**
     * Slides the article views out, the list to -listWidth and the pager and toolbar to viewWidth,
     * and scales the page frame back to 1; PDF touches come back only when the animation ends.
     */
    protected void closeArticles() {
        if (!hasArticles() || !articlesVisible) {
            // Already in the right state
            return;
        }

        // Stores the information about the new state.
        articlesVisible = false;

        if (isArticleAnimating()) {
            cancelArticleAnimation();
        }

        int listWidth = articlesWidth == -1 ? viewWidth : articlesWidth;

        if (articleSectionsView == null || articlesViewPager == null || articleTitlesView == null) {
            return;
        }

        // Construct animator.
        final float listStartX = articleSectionsView.getX();
        final float pagerStartX = articlesViewPager.getX();
        final float toolbarStartX = articleTitlesView.getX();
        final float startScale = pdfFrame.getScaleX();
        articleAnimator = ValueAnimator.ofFloat(0f, 1f).clone();
        articleAnimator.setDuration(400);
        articleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float value = (float) valueAnimator.getAnimatedValue();
                articleSectionsView.setX(listStartX - (listWidth + listStartX) * value);
                // On phones in right mode the pager and toolbar leave at once, on the first frame.
                if (DisplayUtils.isPhone(getContext()) && !articlesOnLeft) {
                    articlesViewPager.setX(viewWidth);
                    articleTitlesView.setX(viewWidth);
                } else {
                    articlesViewPager.setX(pagerStartX + (viewWidth - pagerStartX) * value);
                    articleTitlesView.setX(toolbarStartX + (viewWidth - pagerStartX) * value);
                }

                pdfFrame.setScaleX(startScale + (1 - startScale) * value);
                pdfFrame.setScaleY(pdfFrame.getScaleX());
            }
        });
        articleAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                setPdfBrowsingEnabled(true);
                if (animator == articleAnimator) {
                    cancelArticleAnimation();
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        articleAnimator.start();

        // Article web content is paused as the slide begins.
        ArticleWebView webView = articlesViewPager.getCurrentArticleWebView();
        if (webView != null) {
            webView.onPause();
        }
    }

    /**
     * Gets current article for target page.
     *
     * @return the current article object.
     */
    public Article getBestArticleForCurrentFirstPage() {
        // Returns the first article that starts on or after the current page.
        Page currentPageObj = getCurrentPage();
        return getArticleForPage(currentPageObj);
    }

    /**
     * Returns the first summary article whose 1-based first page is at least the target number, or
     * the last article when none is. The target is the current index plus 1 when pageObj is the
     * current page, plus 2 otherwise; current index 4 with the same page gives 5, so the first
     * article starting on page 5 or later wins.
     */
    private Article getArticleForPage(Page pageObj) {
        if (pdfReader != null && pdfReader.getSummary() != null) {
            int currentPageId = getCurrentPageIndex() + 1 + (getCurrentPage().equals(pageObj) ? 0 : 1);
            for (Article article : pdfReader.getSummary().getArticles()) {
                if (article.getFirstPage() >= currentPageId) {
                    return article;
                }
            }

            return pdfReader.getSummary().getArticles()[pdfReader.getSummary().getArticles().length - 1];
        }

        return null;
    }

    /**
     * Draw highlights.
     *
     * @param canvas the canvas
     */
    public void drawHighlights(Canvas canvas) {
        // Before initViews there is no ripple, so nothing is drawn.
        if (touchRipple != null) {
            touchRipple.draw(canvas);
        }
    }

    private void setPdfBrowsingEnabled(boolean enabled) {
        pdfBrowsingEnabled = enabled;
    }

    private void setTouchEnabledOnPager(boolean enabled) {
        pagerTouchEnabled = enabled;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Once the reader is closed every touch is consumed here and nothing below sees it.
        if (pdfReader != null && pdfReader.isClosed()) {
            return true;
        }

        // While PDF browsing is on the detector sees each event first; children still get the
        // event afterwards.
        if (pdfBrowsingEnabled && gestureDetector != null) {
            int action = MotionEventCompat.getActionMasked(ev);
            // A new gesture clears the mark left by a panel close in the previous one.
            if (action == MotionEvent.ACTION_DOWN) {
                panelDragStarted = false;
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                if (touchRipple.isRunning()) {
                    touchRipple.stop();
                }

                // A drag that ended without a fling snaps open or closed by position.
                if (draggingPanel) {
                    snapPanel();
                }

                flingingPanel = false;
                draggingPanel = false;
            }

            gestureDetector.onTouchEvent(ev);
        }

        // An IllegalArgumentException from child dispatch is swallowed and the event reported as
        // unhandled.
        try {
            return super.dispatchTouchEvent(ev);
        } catch (IllegalArgumentException ignore) {
        }
        return false;
    }

    /**
     * Any failure while indexing the summary's articles is printed and yields null, as does a
     * non-article pager position.
     */
    protected Article getCurrentArticle() {
        Article article = null;
        if (hasArticles() && articlesViewPager != null) {
            try {
                if (pdfReader != null && pdfReader.getSummary() != null && articlesViewPager.isArticlePage(articlesViewPager.getCurrentItem())) {
                    article = pdfReader.getSummary().getArticles()[articlesViewPager.getArticleIndex(articlesViewPager.getCurrentItem())];
                }
            } catch (Throwable error) {
                error.printStackTrace();
            }
        }
        return article;
    }

    /**
     * An index outside the page array is caught and printed, giving null.
     */
    protected Page getCurrentPage() {
        Page currentPage = null;
        try {
            if (pdfReader != null && pdfReader.getMaterial() != null) {
                currentPage = pdfReader.getMaterial().getPages()[getCurrentPageIndex()];
            }
        } catch (Throwable error) {
            error.printStackTrace();
        }
        return currentPage;
    }

    /**
     * Uses the page's own index, not its printed number.
     */
    protected void scrollToPage(Page page, boolean smoothly) {
        if (zoomPagerView != null) {
            zoomPagerView.goToPage(page.getIndex(), smoothly);
        }
    }

    /**
     * Jumps only when the pager holds the article and it is not already shown, then resumes its
     * web content.
     */
    protected void scrollToArticle(Article article, boolean smoothly) {
        if (articlesViewPager != null) {
            final int pagerPosition = articlesViewPager.findPagerPosition(article);
            if (pagerPosition != articlesViewPager.getCurrentItem() && pagerPosition > -1) {
                articlesViewPager.setCurrentItem(pagerPosition, false);
                ArticleWebView webView = articlesViewPager.getCurrentArticleWebView();
                if (webView != null) {
                    webView.onResume();
                }
            }
        }
    }
}
