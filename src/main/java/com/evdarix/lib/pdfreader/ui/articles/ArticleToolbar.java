/*
 * Builds the toolbar shown above an article. It always has close and font-size buttons. A menu
 * button is added on phones, a share button when the configuration enables it, and an expand
 * button on other devices. Buttons that do not apply stay null, and onMeasure sizes every present
 * button as a square of the toolbar's height, placing the font buttons left of whatever share and
 * expand slots exist. Each button darkens while pressed through a touch listener that returns
 * false, so its click listener still fires. Font clicks reach the current article's web view
 * through the reader view and its pager; the other clicks call the activity or the configuration.
 */
package com.evdarix.lib.pdfreader.ui.articles;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.res.ResourcesCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evdarix.lib.pdfreader.PdfReader;
import com.evdarix.lib.pdfreader.R;
import com.evdarix.lib.pdfreader.model.article.Article;
import com.evdarix.lib.pdfreader.ui.PdfReaderActivity;
import com.evdarix.lib.pdfreader.ui.ReaderView;
import com.evdarix.lib.pdfreader.util.display.DisplayUtils;

public class ArticleToolbar extends FrameLayout {

    /**
     * Source of the activity, reader view, configuration and material; isClosed gates layout.
     */
    private final PdfReader reader;
    /**
     * Only created on phones; null otherwise.
     */
    private final View startDivider;
    /**
     * Only created on devices that are not phones; null on phones.
     */
    private final View endDivider;
    private final View bottomDivider;
    private final ImageView closeButton;
    /**
     * Null on devices that are not phones.
     */
    private final ImageView menuButton;
    /**
     * Null on phones.
     */
    private final ImageView expandButton;
    private final ImageView increaseFontButton;
    private final ImageView decreaseFontButton;
    /**
     * Not final, because it is assigned only when sharing is enabled and stays null otherwise.
     */
    private ImageView shareButton;

    public ArticleToolbar(Context context, PdfReader reader) {
        super(context);
        this.reader = reader;

        setBackgroundColor(Color.WHITE);

        // Create the close button
        closeButton = new ImageView(getContext());
        closeButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        closeButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.icon_pdf_reader_close, null));
        closeButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                {
                    // Translucent black overlay while the finger is down, cleared on up or cancel.
                    closeButton.setBackgroundColor(0x19000000);
                }
                else if(motionEvent.getAction() == MotionEvent.ACTION_CANCEL || motionEvent.getAction() == MotionEvent.ACTION_UP)
                {
                    closeButton.setBackgroundColor(Color.TRANSPARENT);
                }
                // Returning false leaves the event unconsumed so the click listener still receives
                // the tap.
                return false;
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PdfReaderActivity activity = reader.getActivity();
                if (activity != null)
                {
                    activity.hideArticle();
                }
            }
        });
        addView(closeButton);

        // Create the menu button (phone only)
        if (DisplayUtils.isPhone(context))
        {
            menuButton = new ImageView(getContext());
            menuButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
            menuButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.icon_pdf_reader_menu, null));
            menuButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                    {
                        menuButton.setBackgroundColor(0x19000000);
                    }
                    else if(motionEvent.getAction() == MotionEvent.ACTION_CANCEL || motionEvent.getAction() == MotionEvent.ACTION_UP)
                    {
                        menuButton.setBackgroundColor(Color.TRANSPARENT);
                    }
                    return false;
                }
            });
            menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PdfReaderActivity activity = reader.getActivity();
                    if (activity != null)
                    {
                        activity.hideSummary();
                    }
                }
            });
            addView(menuButton);
        }
        else
        {
            menuButton = null;
        }

        // Create the decrease font button
        decreaseFontButton = new ImageView(getContext());
        decreaseFontButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Uses the same icon as the increase button; the two differ only in the padding set in
        // onMeasure.
        decreaseFontButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.icon_pdf_reader_capital_a, null));
        decreaseFontButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                {
                    decreaseFontButton.setBackgroundColor(0x19000000);
                }
                else if(motionEvent.getAction() == MotionEvent.ACTION_CANCEL || motionEvent.getAction() == MotionEvent.ACTION_UP)
                {
                    decreaseFontButton.setBackgroundColor(Color.TRANSPARENT);
                }
                return false;
            }
        });
        decreaseFontButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each link in the chain may be absent; if any is null, the click does nothing.
                ReaderView container = reader.getReaderView();
                if (container != null)
                {
                    ArticlePager pager = container.getArticlesViewPager();
                    if (pager != null)
                    {
                        ArticleWebView webView = pager.getCurrentArticleWebView();
                        if (webView != null)
                        {
                            webView.decreaseFontSize();
                        }
                    }
                }
            }
        });
        addView(decreaseFontButton);

        // Create the increase font button
        increaseFontButton = new ImageView(getContext());
        increaseFontButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        increaseFontButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.icon_pdf_reader_capital_a, null));
        increaseFontButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                {
                    increaseFontButton.setBackgroundColor(0x19000000);
                }
                else if(motionEvent.getAction() == MotionEvent.ACTION_CANCEL || motionEvent.getAction() == MotionEvent.ACTION_UP)
                {
                    increaseFontButton.setBackgroundColor(Color.TRANSPARENT);
                }
                return false;
            }
        });
        increaseFontButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ReaderView container = reader.getReaderView();
                if (container != null)
                {
                    ArticlePager pager = container.getArticlesViewPager();
                    if (pager != null)
                    {
                        ArticleWebView webView = pager.getCurrentArticleWebView();
                        if (webView != null)
                        {
                            webView.increaseFontSize();
                        }
                    }
                }
            }
        });
        addView(increaseFontButton);

        // Create the share button
        if (this.reader.getConfiguration().isArticlesSharingEnabled())
        {
            shareButton = new ImageView(getContext());
            shareButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
            shareButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.icon_pdf_reader_share_article, null));
            shareButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                    {
                        shareButton.setBackgroundColor(0x19000000);
                    }
                    else if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL || motionEvent.getAction() == MotionEvent.ACTION_UP)
                    {
                        shareButton.setBackgroundColor(Color.TRANSPARENT);
                    }
                    return false;
                }
            });
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Sharing needs both an activity and a current article.
                    if (reader.getActivity() != null && reader.getActivity().getCurrentArticle() != null)
                    {
                        Article article = reader.getActivity().getCurrentArticle();
                        // Fully qualified because the imported model Article has the same simple
                        // name. The share object is filled from the model article's fields.
                        com.evdarix.lib.pdfreader.PdfReader.Article articleShare = new com.evdarix.lib.pdfreader.PdfReader.Article();
                        articleShare.mid = article.getName();
                        articleShare.uri = article.getUri();
                        articleShare.title = article.getTitle();
                        // Edition title and subtitle are set only when material is loaded.
                        if (reader.getMaterial() != null)
                        {
                            articleShare.editionTitle = reader.getMaterial().getTitle();
                            articleShare.editionSubtitle = reader.getMaterial().getSubtitle();
                        }
                        reader.getConfiguration().shareArticleContent(articleShare, reader.getActivity());
                    }
                }
            });
            addView(shareButton);
        }

        // Create the expand button (tablet only)
        if (!DisplayUtils.isPhone(context))
        {
            expandButton = new ImageView(getContext());
            expandButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The icon shows collapse while the page is visible and expand otherwise. Without an
            // activity at construction, no icon is set until the first click.
            if (reader.getActivity() != null)
            {
                expandButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), reader.getActivity().isPageVisible() ?
                        R.drawable.icon_pdf_reader_collapse : R.drawable.icon_pdf_reader_expand, null));
            }
            expandButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                    {
                        expandButton.setBackgroundColor(0x19000000);
                    }
                    else if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL || motionEvent.getAction() == MotionEvent.ACTION_UP)
                    {
                        expandButton.setBackgroundColor(Color.TRANSPARENT);
                    }
                    return false;
                }
            });

            expandButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Toggles the summary from the page's current visibility, then re-reads that
                    // visibility to pick the matching icon.
                    if (reader.getActivity().isPageVisible())
                    {
                        reader.getActivity().hideSummary();
                    }
                    else
                    {
                        reader.getActivity().showSummary();
                    }
                    expandButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), reader.getActivity().isPageVisible() ?
                            R.drawable.icon_pdf_reader_collapse : R.drawable.icon_pdf_reader_expand, null));
                }
            });
            addView(expandButton);
        }
        else
        {
            expandButton = null;
        }

        // Create the start divider (phone only)
        if (DisplayUtils.isPhone(context))
        {
            endDivider = null;
            startDivider = new View(getContext());
            startDivider.setLayoutParams(new ViewGroup.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT));
            startDivider.setBackgroundColor(0xffdddddd);
            addView(startDivider);
        }

        // Create the end divider (tablet only)
        else
        {
            startDivider = null;
            endDivider = new View(getContext());
            endDivider.setLayoutParams(new ViewGroup.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT));
            endDivider.setBackgroundColor(0xffdddddd);
            addView(endDivider);
        }

        // Create the bottom divider
        bottomDivider = new View(getContext());
        bottomDivider.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        bottomDivider.setBackgroundColor(0xffdddddd);
        addView(bottomDivider);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // When the reader is closed, the children are left where they were.
        if (reader.isClosed())
        {
            super.onMeasure(widthSpec, heightSpec);
        }
        else
        {
            int width = MeasureSpec.getSize(widthSpec);
            int height = MeasureSpec.getSize(heightSpec);
            // Every button gets a quarter of the toolbar height as padding, for example 12 for a
            // height of 48.
            int padding = height / 4;
            closeButton.setPadding(padding, padding, padding, padding);
            closeButton.getLayoutParams().width = height;
            closeButton.getLayoutParams().height = height;
            if (menuButton != null)
            {
                menuButton.setPadding(padding, padding, padding, padding);
                menuButton.getLayoutParams().width = height;
                menuButton.getLayoutParams().height = height;
                // Placed in the second slot, directly right of the close button at x 0.
                menuButton.setX(height);
            }
            // Reserves right-hand slots for the share and expand buttons that exist. Example:
            // width 800, height 48, both present gives offset 96. Increase then sits at 656,
            // decrease at 608, share at 704 and expand at 752. On a phone with sharing, offset 48
            // puts increase at 704, decrease at 656 and share at 752.
            int offset = 0;
            if (expandButton != null)
            {
                offset += height;
            }
            if (shareButton != null)
            {
                offset += height;
            }
            increaseFontButton.setPadding(padding, padding, padding, padding);
            increaseFontButton.getLayoutParams().width = height;
            increaseFontButton.getLayoutParams().height = height;
            increaseFontButton.setX(width - height - offset);
            // Larger top and bottom padding shrink the shared icon. At height 48 the padding is 21
            // above and 14 below, leaving 13px for the image instead of 24.
            decreaseFontButton.setPadding(padding, Math.round(padding * 1.77f), padding, Math.round(padding * 1.13f));
            decreaseFontButton.getLayoutParams().width = height;
            decreaseFontButton.getLayoutParams().height = height;
            decreaseFontButton.setX(width - height * 2 - offset);

            if (shareButton != null)
            {
                shareButton.setPadding(padding, padding, padding, padding);
                shareButton.getLayoutParams().width = height;
                shareButton.getLayoutParams().height = height;
                // Share takes the rightmost slot unless the expand button exists, in which case it
                // sits one slot to its left.
                shareButton.setX(width - height - (expandButton != null ? height : 0));
            }
            if (expandButton != null)
            {
                expandButton.setPadding(padding, padding, padding, padding);
                expandButton.getLayoutParams().width = height;
                expandButton.getLayoutParams().height = height;
                expandButton.setX(width - height);
            }
            if (startDivider != null)
            {
                startDivider.setX(height);
            }
            if (endDivider != null)
            {
                endDivider.setX(width - height);
            }
            // Drawn in the last pixel row of the toolbar.
            bottomDivider.setY(height - 1);
            // Runs after all layout params and padding are updated so the children are measured
            // with the new sizes.
            super.onMeasure(widthSpec, heightSpec);
        }
    }
}
