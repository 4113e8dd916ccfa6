/*
 * Shows the reader's article summary as a vertical list in which article rows sit under section
 * headers. The headers mark a change of first page or a change of rubric, depending on a
 * constructor flag. buildItems flattens the summary into ListItem entries once, at construction.
 * The adapter picks the row view from each entry's kind. Bound views look at neighbouring entries
 * by index to find the next article and to style their dividers and gradient. Article rows refresh
 * their highlight of the activity's current article on each measure pass and on scrollToArticle.
 * Tapping a row or a header opens an article through the activity.
 */
package com.evdarix.lib.pdfreader.ui.articles;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evdarix.lib.pdfreader.PdfReader;
import com.evdarix.lib.pdfreader.R;
import com.evdarix.lib.pdfreader.model.article.Article;
import com.evdarix.lib.pdfreader.material.Page;
import com.evdarix.lib.pdfreader.ui.PdfReaderActivity;
import com.evdarix.lib.pdfreader.ui.ReaderView;
import com.evdarix.lib.pdfreader.util.display.DisplayUtils;
import com.evdarix.lib.pdfreader.util.display.WeakSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ArticleListView extends RecyclerView {

    private static final String TAG = ArticleListView.class.getSimpleName();

    private final PdfReader reader;
    /**
     * Flat list of headers and articles in display order. Each entry's position is set to
     * items.size() just before it is added, so position always equals its index here, and the bind
     * code relies on that to reach neighbours.
     */
    private final List<ListItem> items = new ArrayList<>();
    /**
     * Only article holders are added, so selection can be refreshed on every row the adapter
     * created without rebinding them.
     */
    private final WeakSet<ArticleViewHolder> holders = new WeakSet<>();
    /**
     * True groups articles under page headers; false groups them under rubric headers.
     */
    private boolean groupByPage = true;

    public ArticleListView(Context context, PdfReader reader, boolean shouldGroupByPage) {
        super(context);
        this.reader = reader;
        this.groupByPage = shouldGroupByPage;

        setBackgroundColor(Color.WHITE);

        // Build items
        buildItems();

        // Set the layout manager
        setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));

        // Set the adapter
        setAdapter(new Adapter() {
            @Override
            public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                ViewHolder viewHolder;
                // Kind 0 (header) gets a section view; any other kind, in practice 1, gets an
                // article row.
                if (viewType == 0)
                {
                    viewHolder = new SectionViewHolder(new SectionHeaderView(getContext()));
                }
                else
                {
                    viewHolder = new ArticleViewHolder(new ArticleItemView(getContext()));
                    holders.add((ArticleViewHolder) viewHolder);
                }
                return viewHolder;
            }

            @Override
            public void onBindViewHolder(ViewHolder holder, int position) {
                if (holder instanceof SectionViewHolder)
                {
                    ((SectionViewHolder) holder).headerView.bind(items.get(position));
                }
                else
                {
                    ((ArticleViewHolder) holder).itemView.bind(items.get(position));
                }
            }

            @Override
            public int getItemCount() {
                return items.size();
            }

            @Override
            public int getItemViewType(int position) {
                // The entry's kind is used directly as the view type, which is what
                // onCreateViewHolder switches on.
                return items.get(position).kind;
            }
        });
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // Once the reader is closed the adapter is dropped, so no further binding runs against it;
        // scrollToArticle then does nothing.
        if (reader.isClosed())
        {
            setAdapter(null);
            super.onMeasure(widthSpec, heightSpec);
        }
        else
        {
            // Update the selection
            for (ArticleViewHolder holder : holders)
            {
                holder.itemView.updateSelection();
            }

            // Measure the view
            super.onMeasure(widthSpec, heightSpec);
        }
    }

    public void scrollToArticle(Article article)
    {
        scrollToArticle(article, true);
    }

    public void scrollToArticle(Article article, boolean shouldAnimate)
    {
        if (getAdapter() != null)
        {
            // Update the selection
            for (ArticleViewHolder holder : holders)
            {
                holder.itemView.updateSelection();
            }

            // Get index of this article
            int position = indexOfArticle(article);
            if (position != -1)
            {
                // True when the target is at or above the last visible row. Example: last visible
                // 7, target 10 gives false, and the list scrolls to 10. With target 5 it gives
                // true, and the list scrolls to 4 so the row above, often its header, is brought
                // along. Position 0 takes the first branch so the index never becomes -1.
                boolean alreadyVisible = position <= ((LinearLayoutManager) getLayoutManager()).findLastVisibleItemPosition();
                if (!alreadyVisible || position <= 0)
                {
                    if (shouldAnimate)
                    {
                        smoothScrollToPosition(position);
                    }
                    else
                    {
                        scrollToPosition(position);
                    }
                }
                else
                {
                    if (shouldAnimate)
                    {
                        smoothScrollToPosition(position - 1);
                    }
                    else
                    {
                        scrollToPosition(position - 1);
                    }
                }
            }
        }
    }

    /**
     * Matches by article name, not by identity, and returns the first match or -1. The argument
     * must be non-null, and each article entry's name must be non-null.
     */
    private int indexOfArticle(Article article)
    {
        for (ListItem item : items)
        {
            if (item.payload != null && item.kind == 1 && ((Article) item.payload).getName().equals(article.getName()))
            {
                return item.position;
            }
        }
        return -1;
    }

    /**
     * Walks the summary in order and inserts a header only when the grouping key differs from the
     * previous article's. Non-adjacent articles on the same page therefore get repeated headers:
     * first pages 1, 1, 3, 1 give header 1, two articles, header 3, one article, header 1, one
     * article. If the summary or its article array is null, the list stays empty.
     */
    private void buildItems()
    {
        // Load articles/headers
        int currentPage = -1;
        String currentRubric = "";
        Article[] articlesList = null;
        if (reader.getSummary() != null)
        {
            articlesList = reader.getSummary().getArticles();
        }
        if (articlesList != null)
        {
            for (Article article : articlesList)
            {
                try
                {
                    // Articles with an empty rubric get no header and stay under the previous
                    // rubric. Rubric comparison ignores case.
                    if (groupByPage)
                    {
                        // Test page changes
                        int articlePage = article.getFirstPage();
                        if (articlePage != currentPage)
                        {
                            currentPage = articlePage;

                            // Create the page header
                            Page page = getMaterialPage(articlePage);
                            // The page may be null when no material is loaded. The header entry is
                            // still added, but its bind step is skipped.
                            items.add(new ListItem(items.size(), 0, page));
                        }
                    }
                    else
                    {
                        // Test rubric changes
                        if (!TextUtils.isEmpty(article.getRubric()) && !currentRubric.equalsIgnoreCase(article.getRubric()))
                        {
                            currentRubric = article.getRubric();

                            // Create the rubric header
                            items.add(new ListItem(items.size(), 0, currentRubric));
                        }
                    }

                    // Create the article item
                    items.add(new ListItem(items.size(), 1, article));
                }
                catch (Throwable t)
                {
                    // An exception skips only this article. A header already added for it stays in
                    // the list.
                    t.printStackTrace();
                }
            }
        }
    }

    /**
     * Converts the 1-based page number to the material's 0-based index, for example page 1 to
     * index 0. Returns null when no material is loaded.
     */
    private Page getMaterialPage(int pageNumber)
    {
        Page result = null;
        if (reader.getMaterial() != null)
        {
            result = reader.getMaterial().getPage(pageNumber - 1);
        }
        return result;
    }

    /**
     * Header row of fixed toolbar height. Tapping it opens the first article that follows it.
     */
    private class SectionHeaderView extends FrameLayout implements View.OnClickListener {

        private final TextView titleView;
        private final View divider;
        /**
         * 18dp in pixels, for example 36 at density 2.
         */
        private final int horizontalPadding = Math.round(18f * DisplayUtils.getDisplayMetrics().density);
        /**
         * Set to -1 whenever the text changes and set to the spec width in onMeasure.
         */
        private int measuredWidth = -1;
        private int measuredHeight = -1;
        /**
         * First article entry after this header, found during bind, or null if none follows.
         */
        private Article nextArticle;

        public SectionHeaderView(Context context) {
            super(context);
            setBackgroundColor(Color.WHITE);

            // Create the title view
            titleView = new TextView(getContext());
            titleView.setTextSize(15f);
            titleView.setTextColor(Color.BLACK);
            titleView.setBackgroundColor(Color.TRANSPARENT);
            titleView.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
            titleView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            addView(titleView);

            // Create the divider
            divider = new View(getContext());
            divider.setBackgroundColor(0xffdddddd);
            divider.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
            addView(divider);

            // Set a click listener
            setOnClickListener(this);
        }

        protected void bind(ListItem item)
        {
            if (!reader.isClosed() && item.payload != null)
            {
                // Page-grouped headers carry a Page and rubric headers carry the rubric String, as
                // built in buildItems.
                if (item.payload instanceof Page)
                {
                    setPage((Page) item.payload);
                }
                else
                {
                    setTitle((String) item.payload);
                }

                // Look for next article
                nextArticle = null;
                // Scans forward from this header's index; the first kind-1 entry found is taken.
                for (int i = item.position + 1; i < items.size(); i++)
                {
                    ListItem sibling = items.get(i);
                    if (sibling.kind == 1)
                    {
                        nextArticle = (Article) sibling.payload;
                        break;
                    }
                }
            }
        }

        protected void setTitle(String text)
        {
            titleView.setText(text);
            measuredWidth = -1;
        }

        protected void setPage(Page page)
        {
            // A null Locale makes String.format apply no localisation. The text is the page string
            // resource followed by the page label.
            titleView.setText(String.format((Locale) null, "%s %s", getContext().getString(R.string.reader_legacy_page), page.getLabel()));
            measuredWidth = -1;
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            if (reader.isClosed())
            {
                super.onMeasure(widthSpec, heightSpec);
            }
            else
            {
                // Layout
                measuredWidth = MeasureSpec.getSize(widthSpec);
                // Leaves the padding on both sides; for example, a width of 720 with padding 36
                // gives a title width of 648.
                titleView.getLayoutParams().width = measuredWidth - horizontalPadding * 2;
                // The height is the fixed toolbar height whatever the text length.
                measuredHeight = ReaderView.TOOLBAR_HEIGHT;

                titleView.setX(horizontalPadding);
                // Top offset is 0.84 of the padding; for example, 36 gives 30.
                titleView.setY(Math.round(horizontalPadding * 0.84f));
                divider.setY(measuredHeight - 1);

                // Measure the view
                super.onMeasure(widthSpec, heightSpec);
                // Replaces whatever super measured with the fixed size computed above.
                setMeasuredDimension(measuredWidth, measuredHeight);
            }
        }

        @Override
        public void onClick(View view) {
            PdfReaderActivity activity = reader.getActivity();
            if (nextArticle != null && activity != null)
            {
                // On phones the article is opened with false and then showSummary is called; on
                // other devices it is opened with true only.
                if (DisplayUtils.isPhone(activity))
                {
                    activity.showArticle(nextArticle, false);
                    activity.showSummary();
                }
                else
                {
                    activity.showArticle(nextArticle, true);
                }
            }
        }
    }

    /**
     * Article row whose height follows its title. A top gradient appears when the row sits
     * directly under a header. The bottom divider is inset between consecutive articles and full
     * width otherwise, and a 1px edge divider runs along the right side.
     */
    private class ArticleItemView extends FrameLayout implements OnClickListener {

        private final TextView titleView;
        private final View bottomDivider;
        private final View edgeDivider;
        private final View gradientView;
        private final int horizontalPadding = Math.round(15f * DisplayUtils.getDisplayMetrics().density);
        private final int gradientHeight = Math.round(5f * DisplayUtils.getDisplayMetrics().density);
        private int measuredWidth = -1;
        private int measuredHeight = -1;
        private Article article;
        /**
         * Set during bind; true when the next entry is an article, which selects the inset divider
         * in onMeasure.
         */
        private boolean nextIsArticle;

        public ArticleItemView(Context context) {
            super(context);

            // Create the gradient view
            gradientView = new View(getContext());
            gradientView.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{ 0xffececec, 0xfffafafa }));
            gradientView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, gradientHeight));
            addView(gradientView);

            // Create the title view
            titleView = new TextView(getContext());
            titleView.setTextSize(13f);
            titleView.setBackgroundColor(0x00);
            titleView.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
            titleView.setLineSpacing(0f, 1.1f);
            titleView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            addView(titleView);

            // Create the divider
            bottomDivider = new View(getContext());
            bottomDivider.setBackgroundColor(0xffdddddd);
            bottomDivider.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
            addView(bottomDivider);

            // Create the edge divider
            edgeDivider = new View(getContext());
            edgeDivider.setBackgroundColor(0xffececec);
            edgeDivider.setLayoutParams(new ViewGroup.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT));
            addView(edgeDivider);

            // Set a click listener
            setOnClickListener(this);
        }

        protected void bind(ListItem item)
        {
            if (!reader.isClosed() && item.payload != null)
            {
                setArticle((Article) item.payload);

                // Only the first article under a header shows the gradient.
                if (item.position > 0 && items.get(item.position - 1).kind == 0)
                {
                    gradientView.setVisibility(View.VISIBLE);
                }
                else
                {
                    gradientView.setVisibility(View.INVISIBLE);
                }

                // The last entry in the list has its bottom divider hidden.
                if (item.position < items.size() - 1)
                {
                    bottomDivider.setVisibility(View.VISIBLE);
                    nextIsArticle = items.get(item.position + 1).kind != 0;
                }
                else
                {
                    bottomDivider.setVisibility(View.INVISIBLE);
                    nextIsArticle = false;
                }

                // Update the selection
                updateSelection();
            }
        }

        /**
         * Compares the activity's current article with this row's by name. Each gradient's bottom
         * colour equals its row background, so the shading fades into the row in both states.
         */
        protected void updateSelection()
        {
            if (!reader.isClosed() && reader.getActivity() != null)
            {
                Article current = reader.getActivity().getCurrentArticle();
                if (this.article != null && current != null && current.getName().equals(this.article.getName()))
                {
                    setBackgroundColor(0xffdfdfdf);
                    titleView.setTextColor(0xff666666);

                    ((GradientDrawable) gradientView.getBackground()).setColors(new int[]{ 0xffcccccc, 0xffdfdfdf });
                }
                else
                {
                    setBackgroundColor(0xfffafafa);
                    titleView.setTextColor(Color.GRAY);

                    ((GradientDrawable) gradientView.getBackground()).setColors(new int[]{ 0xffececec, 0xfffafafa });
                }
            }
        }

        protected void setArticle(Article article)
        {
            // Kept for the selection check and for the click handler.
            this.article = article;
            titleView.setText(article.getTitle());
            measuredWidth = -1;
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            if (reader.isClosed())
            {
                super.onMeasure(widthSpec, heightSpec);
            }
            else
            {
                // Layout
                measuredWidth = MeasureSpec.getSize(widthSpec);
                titleView.getLayoutParams().width = measuredWidth - horizontalPadding * 2;
                measureChild(titleView, widthSpec, heightSpec);
                // Row height is the title height plus padding above and below. For example,
                // padding 30 at density 2 and a title of 80 give 140.
                measuredHeight = horizontalPadding * 2 + titleView.getMeasuredHeight();

                titleView.setX(horizontalPadding);
                titleView.setY(horizontalPadding);

                if (nextIsArticle)
                {
                    // Inset on both sides when another article follows; full width before a header
                    // or at the end.
                    bottomDivider.getLayoutParams().width = measuredWidth - horizontalPadding * 2;
                    bottomDivider.setX(horizontalPadding);
                }
                else
                {
                    bottomDivider.getLayoutParams().width = measuredWidth;
                    bottomDivider.setX(0);
                }
                bottomDivider.setY(measuredHeight - 1);
                // Placed in the rightmost pixel column and stretched to the row height.
                edgeDivider.setX(measuredWidth - 1);

                edgeDivider.getLayoutParams().height = measuredHeight;
                // Runs after the layout params are updated so the children are measured with them;
                // the row size is then overridden.
                super.onMeasure(widthSpec, heightSpec);
                setMeasuredDimension(measuredWidth, measuredHeight);
            }
        }

        @Override
        public void onClick(View view)
        {
            PdfReaderActivity activity = reader.getActivity();
            if (activity != null)
            {
                if (DisplayUtils.isPhone(activity))
                {
                    // Same phone and tablet split as the header's click.
                    activity.showArticle(article, false);
                    activity.showSummary();
                }
                else
                {
                    activity.showArticle(article, true);
                }
            }
        }
    }

    private static class SectionViewHolder extends ViewHolder
    {
        private final SectionHeaderView headerView;

        public SectionViewHolder(SectionHeaderView headerView)
        {
            super(headerView);
            this.headerView = headerView;
        }
    }

    private static class ArticleViewHolder extends ViewHolder
    {
        private ArticleItemView itemView;

        public ArticleViewHolder(ArticleItemView itemView)
        {
            super(itemView);
            this.itemView = itemView;
        }
    }

    /**
     * List entry: kind 0 is a header whose payload is a Page or a String; kind 1 is an article
     * whose payload is an Article. Position is its index in items.
     */
    private static class ListItem
    {
        public Object payload;
        public int kind;
        public int position;

        public ListItem(int position, int kind, Object payload)
        {
            this.kind = kind;
            this.payload = payload;
            this.position = position;
        }
    }
}
