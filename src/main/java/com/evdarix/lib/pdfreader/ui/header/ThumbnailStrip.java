/*
 * Shows a horizontal strip of page thumbnails: page 0 as a fixed item at the left, and the
 * remaining pages in a horizontally scrolling RecyclerView placed just right of it. When the size
 * changes, onMeasure builds the views once, then lays out the strip, reflows every known item and
 * scrolls to the current page. Each item sizes itself from the strip's measured height and its
 * page's aspect ratio. Odd-indexed pages are paired with the following even page into spreads.
 * Each item draws a border that marks the spread holding the reader's current page, and tapping an
 * item makes its page current.
 */
package com.evdarix.lib.pdfreader.ui.header;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.evdarix.lib.pdfreader.PdfReader;
import com.evdarix.lib.pdfreader.material.Material;
import com.evdarix.lib.pdfreader.material.Page;
import com.evdarix.lib.pdfreader.util.display.DisplayUtils;
import com.evdarix.lib.pdfreader.util.display.WeakSet;
import com.evdarix.lib.pdfreader.util.drawable.SizedColorDrawable;

public class ThumbnailStrip extends FrameLayout {

    private static final String tag = ThumbnailStrip.class.getSimpleName();

    private final PdfReader reader;
    /**
     * Spacing of 2 dp in pixels, used as thumbnail padding, as the thickness of the selected frame
     * and in the strip's offset from the first page.
     */
    private final int gap = Math.round(2 * DisplayUtils.getDisplayMetrics().density);
    /**
     * Last size seen by onMeasure; layout work is redone only when it changes, and
     * ThumbnailItem.layoutContents derives every thumbnail height from measuredHeight.
     */
    private int measuredWidth;
    private int measuredHeight;
    /**
     * Item for page index 0, kept outside the RecyclerView so it stays fixed while the strip
     * scrolls.
     */
    private ThumbnailItem firstPage;
    private RecyclerView strip;
    /**
     * Each holder the adapter creates is recorded here, so layoutStrip and scrollToPage can reflow
     * and restyle items without going through the adapter.
     */
    private final WeakSet<ThumbnailHolder> holders = new WeakSet<>();

    public ThumbnailStrip(Context context, PdfReader reader) {
        super(context);
        this.reader = reader;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Once the reader is closed, the adapter is dropped so the strip binds no more pages, and
        // only the default measuring runs.
        if (strip != null && (reader == null || reader.isClosed())) {
            strip.setAdapter(null);

            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        } else {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);

            // A pass with the same size as before skips all layout work, which keeps repeated
            // measure passes cheap.
            if (width != measuredWidth || height != measuredHeight) {
                measuredWidth = width;
                measuredHeight = height;

                // buildViews runs after measuredHeight is set, because assigning the first page
                // lays it out from that height. It also runs before layoutStrip, which reads the
                // layout params the strip gets when it is added.
                if (strip == null) {
                    buildViews();
                }

                layoutStrip(widthMeasureSpec, heightMeasureSpec);
            }

            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    private void buildViews() {
        firstPage = new ThumbnailItem(getContext());

        if (reader != null) {
            Material material = reader.getMaterial();

            if (material != null) {
                firstPage.setPage(material.getPage(0));
            }
        }

        strip = new RecyclerView(getContext());
        strip.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        strip.setAdapter(new RecyclerView.Adapter<ThumbnailHolder>() {

            @Override

            public ThumbnailHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                ThumbnailHolder thumbnailHolder = new ThumbnailHolder(new ThumbnailItem(getContext()));

                // Holders are recorded only on creation; a recycled holder is rebound but not
                // added again.
                holders.add(thumbnailHolder);

                return thumbnailHolder;
            }

            // The first page is shown separately, so the list starts at the second page
            @Override

            public void onBindViewHolder(ThumbnailHolder holder, int position) {
                if (reader != null && reader.getMaterial() != null) {
                    holder.getItem().setPage(reader.getMaterial().getPage(position + 1));
                }
            }

            @Override
            public int getItemCount() {
                // One position fewer than the pages because page 0 is the fixed item; with 5 pages
                // the list has positions 0 to 3, showing pages 1 to 4.
                return reader != null && reader.getMaterial() != null ? reader.getMaterial().getPages().length - 1 : 0;
            }

        });

        addView(strip);
        // The first page is added after the strip, so FrameLayout draws it on top where the two
        // overlap.
        addView(firstPage);
    }

    private void layoutStrip(int widthMeasureSpec, int heightMeasureSpec) {
        // Measuring the first page first lets its layoutContents set its width before the strip is
        // offset by it.
        measureChild(firstPage, widthMeasureSpec, heightMeasureSpec);

        if (strip != null) {
            if (firstPage != null) {
                // The strip starts gap - 1 pixels inside the first page's right edge; with a 116
                // px first page and a gap of 4 px it starts at x 113.
                strip.setX(firstPage.getLayoutParams().width - gap + 1);
            }

            // The strip takes the rest of the width, for example 1080 - 113 = 967 px, and the full
            // height.
            strip.getLayoutParams().width = measuredWidth - Math.round(strip.getX());
            strip.getLayoutParams().height = LayoutParams.MATCH_PARENT;
        }

        for (ThumbnailHolder holder : holders) {
            holder.getItem().layoutContents();
        }

        // After a resize, the strip scrolls back to the current page so the highlighted spread
        // stays in view.
        if (reader != null && reader.getActivity() != null) {
            Page page = reader.getActivity().getCurrentPage();

            if (page != null) {
                scrollToPage(page);
            }
        }
    }

    public void scrollToPage(Page page) {
        // Does nothing until buildViews has run and the reader has material.
        if (strip != null && strip.getAdapter() != null && firstPage != null && reader != null && reader.getMaterial() != null) {
            int index = page.getIndex();

            // Borders are refreshed first, so the highlight moves to the new spread even when no
            // scroll is needed.
            firstPage.updateBorder();
            firstPage.requestLayout();

            for (ThumbnailHolder holder : holders) {
                holder.getItem().updateBorder();
                holder.getItem().requestLayout();
            }

            // Map the page index to the list position of the left page of its spread
            int itemIndex;

            // With 10 pages, index 0 or 1 gives 0, index 9 (last) gives 8, and indexes 5 and 6
            // both give 4; list position 4 shows page 5, the left page of the spread 5 and 6.
            if (index <= 1) {
                itemIndex = 0;

            } else if (index == reader.getMaterial().getPages().length - 1) {
                itemIndex = index - 1;

            } else if (index % 2 == 1) {
                itemIndex = index - 1;

            } else {
                itemIndex = index - 2;
            }

            // When the spread lies past the last visible position, the scroll targets one position
            // further so its right page also comes into view, capped at pages.length - 1.
            if (((LinearLayoutManager) strip.getLayoutManager()).findLastVisibleItemPosition() < itemIndex) {
                strip.smoothScrollToPosition(Math.min(reader.getMaterial().getPages().length - 1, itemIndex + 1));

            } else {
                strip.smoothScrollToPosition(itemIndex);
            }
        }
    }

    /**
     * Wraps a ThumbnailItem so it can be reached again through the recorded holders.
     */
    private static class ThumbnailHolder extends RecyclerView.ViewHolder {

        private final ThumbnailItem item;

        ThumbnailHolder(ThumbnailItem item) {
            super(item);

            this.item = item;
        }

        ThumbnailItem getItem() {
            return item;
        }

    }

    /**
     * One thumbnail: a border view behind an ImageView holding the page bitmap, with the page
     * label below. It is an inner class because its layout reads the strip's measuredHeight, gap
     * and reader.
     */
    private class ThumbnailItem extends FrameLayout implements View.OnClickListener {

        private final int pad = Math.round(8 * DisplayUtils.getDisplayMetrics().density);
        private final int labelHeight = Math.round(24 * DisplayUtils.getDisplayMetrics().density);
        private final View border;
        private final ImageView image;
        private final TextView label;
        /**
         * Size from the last measure pass, -1 before the first one, so the first pass always lays
         * out.
         */
        private int cachedWidth = -1;
        private int cachedHeight = -1;
        private Page page;
        private SimpleTarget<Bitmap> imageTarget;
        /**
         * Reload attempts left for the current page, reset to 3 whenever a different page is set.
         */
        private int retries = 3;

        public ThumbnailItem(Context context) {
            super(context);

            setBackgroundColor(Color.TRANSPARENT);
            // The item gets params up front because layoutContents writes its width into them,
            // which can happen before it is attached.
            setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            border = new View(getContext());

            border.setBackgroundColor(0xffdddddd);
            border.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            addView(border);

            image = new ImageView(getContext());

            // FIT_XY stretches the bitmap over the content area inside the padding, so it takes
            // exactly the computed thumbnail size.
            image.setScaleType(ImageView.ScaleType.FIT_XY);
            image.setBackgroundColor(Color.TRANSPARENT);

            addView(image);

            label = new TextView(getContext());

            label.setTextColor(Color.BLACK);
            label.setTypeface(Typeface.SANS_SERIF);
            label.setTextSize(10);
            label.setTextAlignment(TEXT_ALIGNMENT_CENTER);

            addView(label);

            setOnClickListener(this);
        }

        public void setPage(Page page) {
            // Setting the same page again does nothing, so a rebind with an unchanged page neither
            // reloads nor relays out.
            if (page != this.page) {
                retries = 3;

                this.page = page;

                if (this.page != null) {
                    // A new target per page. Both callbacks compare the item's current page with
                    // the page captured here, and ignore results for a page a recycled item no
                    // longer shows.
                    imageTarget = new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            if (ThumbnailItem.this.page == page) {
                                ThumbnailItem.this.image.setImageDrawable(new BitmapDrawable(getResources(), resource));
                            }
                        }

                        // On failure, free memory and retry the load after a delay, a limited number of times
                        @Override
                        public void onLoadFailed(Drawable errorDrawable) {
                            super.onLoadFailed(errorDrawable);

                            if (ThumbnailItem.this.page == page) {
                                // The post-decrement allows three retries after the first failure,
                                // so at most four loads per page.
                                if (retries-- > 0) {
                                    if (reader != null) {
                                        reader.freeMemoryIfPossible();
                                    }
                                    // The retry runs on the main thread after 1000 ms and reuses
                                    // the same target. It is skipped if the item has moved to
                                    // another page, or the reader's activity is missing or
                                    // destroyed.
                                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (ThumbnailItem.this.page == page) {
                                                if (imageTarget != null) {
                                                    if (reader != null && reader.getActivity() != null && !reader.getActivity().isDestroyed()) {
                                                        Glide.with(getContext()).asBitmap().load(ThumbnailItem.this.page.getThumbnailUri()).into(imageTarget);
                                                    }
                                                }
                                            }
                                        }
                                    }, 1000);
                                }
                            }
                        }
                    };

                    // Until the bitmap arrives, a white placeholder sized to the page's dimensions
                    // fills the image.
                    image.setImageDrawable(new SizedColorDrawable(Color.WHITE, Math.round(this.page.getWidth()), Math.round(this.page.getHeight())));

                    Glide.with(getContext()).asBitmap().load(this.page.getThumbnailUri()).into(imageTarget);

                    layoutContents();
                }
            }
        }

        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // While the reader is closed, the contents keep their last layout and only the default
            // measuring runs.
            if (reader != null && !reader.isClosed()) {
                int width = MeasureSpec.getSize(widthMeasureSpec);
                int height = MeasureSpec.getSize(heightMeasureSpec);

                if (width != cachedWidth || height != cachedHeight) {
                    cachedWidth = width;
                    cachedHeight = height;

                    layoutContents();
                }

                super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }

        protected void layoutContents() {
            if (page != null) {
                int leftMargin = Math.round(6 * DisplayUtils.getDisplayMetrics().density);
                // The thumbnail height is what the strip height leaves after the top pad, the
                // label and a gap on each side, and the width keeps the page's aspect ratio. With
                // gap 4, pad 16, labelHeight 48 and a 200 px strip, a 600 x 800 page gets 128 px
                // height and round(128 * 600 / 800) = 96 px width.
                int heightWithoutPadding = measuredHeight - gap * 2 - labelHeight - pad;
                int width = Math.round(heightWithoutPadding * page.getWidth() * 1.0f / page.getHeight());

                image.setY(pad);
                image.getLayoutParams().height = heightWithoutPadding + gap * 2;

                // Page 0 stands alone, so it is padded by the gap on all four sides; with
                // leftMargin 12 the item is 12 + 96 + 8 = 116 px wide.
                if (page.getIndex() == 0) {
                    getLayoutParams().width = leftMargin + width + gap * 2;

                    image.getLayoutParams().width = width + gap * 2;

                    image.setX(leftMargin);
                    image.setPadding(gap, gap, gap, gap);

                } else {
                    // Extra space before the second and the last page, which start a new spread
                    int pgGap;

                    if (page.getIndex() != 1 && (reader == null || reader.getMaterial() == null || page.getIndex() != reader.getMaterial().getPages().length - 1)) {
                        pgGap = 0;

                    } else if (page.getIndex() == 1) {
                        // For page 1, with gap 4 and leftMargin 12, pgGap is 15, so the item is 15
                        // + 12 + 96 + 4 = 127 px wide with its image at x 27.
                        pgGap = gap - 1 + leftMargin;

                    } else {
                        pgGap = leftMargin;
                    }

                    // The last page closes the strip, so like page 0 it is padded on all sides and
                    // its image sits at leftMargin, which leaves pgGap as trailing space.
                    if (reader != null && reader.getMaterial() != null && page.getIndex() == reader.getMaterial().getPages().length - 1) {
                        getLayoutParams().width = pgGap + leftMargin + width + gap * 2;

                        image.getLayoutParams().width = width + gap * 2;

                        image.setX(leftMargin);
                        image.setPadding(gap, gap, gap, gap);

                    } else {
                        getLayoutParams().width = pgGap + leftMargin + width + gap;

                        image.getLayoutParams().width = width + gap;

                        // Odd pages are the left half of a spread: they are padded on the left and
                        // placed after the margin. Even pages are the right half: they are padded
                        // on the right and placed at x 0, flush against their left neighbour, with
                        // the margin trailing after them.
                        if (page.getIndex() % 2 == 1) {
                            image.setX(pgGap + leftMargin);
                            image.setPadding(gap, gap, 0, gap);

                        } else {
                            image.setX(0);
                            image.setPadding(0, gap, gap, gap);
                        }
                    }
                }

                if (reader != null) {
                    // The label comes from the configuration, given the page's own label and its
                    // one-based number.
                    label.setText(reader.getConfiguration().getRailwayPageLabelForOriginalLabel(page.getLabel(), page.getIndex() + 1));
                }

                label.setX(image.getX());
                // The label sits 8 dp below the thumbnail and copies the image's x and width, so
                // its centred text lines up under it.
                label.setY(pad + heightWithoutPadding + Math.round(8 * DisplayUtils.getDisplayMetrics().density));

                label.getLayoutParams().width = image.getLayoutParams().width;
                label.getLayoutParams().height = labelHeight - pad;

                // The border is derived from the image bounds and padding set just above, so it is
                // refreshed last.
                updateBorder();
            }
        }

        public void updateBorder() {
            if (reader != null && page != null) {
                if (reader.getActivity() != null && reader.getActivity().getCurrentPage() != null) {
                    int pageIndex = reader.getActivity().getCurrentPage().getIndex();

                    // Highlight the page if it belongs to the spread of the current page
                    if (pageIndex == page.getIndex() || (page.getIndex() % 2 == 1 && pageIndex == page.getIndex() + 1) || (page.getIndex() % 2 == 0 && pageIndex == page.getIndex() - 1)) {
                        // Page 5 lights up when the current page is 5 or 6, page 6 when it is 6 or
                        // 5, and page 0 only when it is current. The selected border covers the
                        // whole image including its padding, so the gap shows as a coloured frame.
                        border.setBackgroundColor(reader.getConfiguration().getSelectedPageBorderColor(getContext()));
                        border.setX(image.getX());
                        border.setY(image.getY());
                        border.getLayoutParams().width = image.getLayoutParams().width;
                        border.getLayoutParams().height = image.getLayoutParams().height;

                    } else {
                        // When not selected, the border is inset to one pixel outside the bitmap
                        // on each padded side, which leaves a one-pixel grey outline. On a side
                        // without padding, where the two pages of a spread touch, it stays flush
                        // with the image edge.
                        border.setBackgroundColor(0xffcccccc);
                        border.setX(image.getX() + (image.getPaddingLeft() != 0 ? image.getPaddingLeft() - 1 : 0));
                        border.setY(image.getY() + image.getPaddingTop() - 1);
                        border.getLayoutParams().width = image.getLayoutParams().width
                                - (image.getPaddingLeft() != 0 ? image.getPaddingLeft() - 1 : 0)
                                - (image.getPaddingRight() != 0 ? image.getPaddingRight() - 1 : 0);
                        border.getLayoutParams().height = image.getLayoutParams().height
                                - image.getPaddingTop()
                                - image.getPaddingBottom() + 2;
                    }
                }
            }
        }

        @Override
        public void onClick(View v) {
            if (reader != null && reader.getActivity() != null) {
                reader.getActivity().setCurrentPage(page, true);
            }
        }

    }

}
