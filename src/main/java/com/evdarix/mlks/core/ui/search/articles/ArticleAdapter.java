/*
 * Shows article search results in a RecyclerView, with one footer row after the last result that
 * drives paging. Binding the footer means the list reached its end, so it asks the load-more
 * listener for the next page; the owner later shows or hides its spinner through setFooterVisible.
 * Each result row loads its cover, page number and first highlight, opens its issue on click, and
 * follows the issue's download status through a subscription that lives until the row is recycled.
 * The results list is owned here; setResults and appendResults replace or extend it and redraw.
 */
package com.evdarix.mlks.core.ui.search.articles;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.api.search.response.SearchResult;
import com.evdarix.lib.mlkc.utilities.RealmManager;
import com.evdarix.mlks.R;
import com.evdarix.mlks.actions.ViewUtils;
import com.evdarix.mlks.core.BaseKioskActivity;
import com.evdarix.mlks.core.ui.search.manager.SearchManager;
import com.evdarix.mlks.core.util.DateFormats;
import com.evdarix.mlks.module.kiosk.title.TitleContract;
import com.evdarix.mlks.module.kiosk.title.status.IssueStateObservable;
import com.evdarix.mlks.module.kiosk.title.views.DownloadButtonView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

public class ArticleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArticleListener listener;
    private SearchManager searchManager;

    public interface ArticleListener {
        void onOutsideTouch();

        void onNewSearch2();

        void onSuggestionSelected(String searchText);
    }

    public interface LoadMoreListener {
        void loadMore();
    }

    private BaseKioskActivity hostActivity;
    private List<SearchResult> results = new ArrayList<>();
    /**
     * Parses publication dates in year-month-day form; the fixed US locale keeps parsing
     * independent of the device language.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    private LoadMoreListener loadMoreListener;
    /**
     * Progress bar of the footer row last bound, or null once that row has been recycled.
     */
    private View footerView;

    public ArticleAdapter(BaseKioskActivity hostActivity, ArticleListener listener, LoadMoreListener loadmoreListener) {
        this.listener = listener;
        this.hostActivity = hostActivity;
        this.loadMoreListener = loadmoreListener;
        this.searchManager = SearchManager.getInstance();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        // View type 0 is a result row and 1 the footer, as assigned in getItemViewType.
        if (viewType == 0) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.search_article_item, parent, false);
            vh = new ArticleViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.search_article_item_footer, parent, false);
            vh = new FooterViewHolder(v);
        }
        return vh;
    }

    /**
     * Re-formats a year-month-day date in the medium style of DateFormats; any failure, including
     * a null date or another format, returns the input unchanged.
     */
    private String formatDate(String date) {
        try {
            Date d = dateFormat.parse(date);
            String formattedDate = DateFormats.getInstance().formatMedium(d);
            date = formattedDate;
        } catch (Exception e) {
            // an unparsable date is shown as received
        }
        return date;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ArticleViewHolder) {
            final SearchResult result = results.get(position);
            final ArticleViewHolder vh = (ArticleViewHolder) holder;

            vh.titleView.setText(result.getMainTitle());
            vh.dateView.setText(formatDate(result.getPublicationDate()));

            // Without a cover path no image is requested; onViewRecycled has already cleared any
            // earlier image from the view.
            if (result.getCoverPath() != null) {
                RequestOptions o = new RequestOptions().autoClone().diskCacheStrategy(DiskCacheStrategy.ALL);
                Glide
                        .with(hostActivity)
                        .asBitmap()
                        .load(result.getCoverPath())
                        .apply(o)
                        .into(vh.coverView);
            }

            vh.articleTitleView.setText(result.getTitle());
            // A start page of 0 means there is no page to show; INVISIBLE keeps the label's space,
            // so rows stay aligned.
            if (result.getStartPage() != 0) {
                vh.pageView.setText(hostActivity.getString(R.string.search_article_page, Integer.toString(result.getStartPage())));
                ViewUtils.setViewVisibility(vh.pageView, View.VISIBLE);
            } else {
                ViewUtils.setViewVisibility(vh.pageView, View.INVISIBLE);
            }

            List<String> highlights = result.getHighlights();
            // Only the first highlight is shown, in a TextView created on each bind and removed
            // again in onViewRecycled.
            if (highlights != null && !highlights.isEmpty()) {
                TextView tv = new TextView(hostActivity);
                String text = highlights.get(0).trim();
                // Marks a cut snippet with ellipses: " the quick fox" trims to "the quick fox",
                // which starts in lower case and lacks a final period, so it becomes "...the quick
                // fox...". "Summary ended." stays as it is, and a one-character snippet gets no
                // leading ellipsis.
                if ((text.length() > 1 && !Character.isUpperCase(text.charAt(0))))
                    text = "..." + text;
                if (!text.endsWith("."))
                    text += "...";

                // The em tags from the search response become colored font tags before
                // Html.fromHtml renders them.
                tv.setText(Html.fromHtml(highlightHtml(text)));
                tv.setPadding(0,20,0,20);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, hostActivity.getResources().getDimension(R.dimen.search_text_size_default));
                vh.highlightsLayout.addView(tv);
            }

            // Reset first, so a recycled button shows none of the previous row's state until the
            // status stream reports.
            vh.downloadButton.reset();
            vh.downloadButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    // The button opens the issue alone, while a tap elsewhere on the row also
                    // passes the article mid.
                    searchManager.openIssue(hostActivity, result.getIssueMid());
                }
            });
            vh.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    searchManager.openIssue(hostActivity, result.getIssueMid(), result.getMid());
                }
            });

            // The issue is looked up in the local Realm by mid; when it is not stored there, no
            // status is followed and the button stays reset.
            KCIssue issue = RealmManager.getRealm().where(KCIssue.class)
                    .equalTo("mid", result.getIssueMid())
                    .findFirst();
            if (issue == null) {
                return;
            }
            String objectId = issue.getObjectId();
            // Kept on the holder so onViewRecycled can dispose it before the row shows another
            // result.
            vh.loadSubscription = IssueStateObservable.observeState(hostActivity, hostActivity.getKioskConfig(),
                    objectId).subscribe(new Consumer<TitleContract.IssueStatus>() {
                @Override
                public void accept(TitleContract.IssueStatus issueStatus) throws Exception {
                    // The download label is hidden on every update and shown again only for status
                    // 2, together with the progress value.
                    vh.downloadText.setVisibility(View.INVISIBLE);

                    switch (issueStatus.getStatus()) {
                        case 0:
                            vh.downloadButton.reset();
                            break;
                        case 1:
                            vh.downloadButton.reset();
                            break;
                        case 2:
                            vh.downloadText.setVisibility(View.VISIBLE);
                            vh.downloadButton.setProgress(issueStatus.getProgress());
                            break;
                        case 3:
                            vh.downloadButton.showDownloadIcon();
                            break;
                        case 4:
                            vh.downloadButton.showProcessing();
                            break;
                        case 5:
                        default:
                            vh.downloadButton.reset();
                            break;
                    }
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Exception {

                }
            });
        } else {
            final FooterViewHolder vh = (FooterViewHolder) holder;
            footerView = vh.progressBar;
            // Every footer bind requests a page, including the bind at position 0 when the list is
            // empty; ArticleSearchView ignores the request when there is no current query or no
            // further page.
            loadMoreListener.loadMore();
        }
    }

    /**
     * Turns search highlight tags into font tags in the theme's primary color. A color resource
     * read as a string has the form #AARRGGBB, so substring(3) drops "#" and the alpha pair, e.g.
     * "#ff1e88e5" gives "1e88e5". On any failure the text is returned with its original tags.
     */
    private String highlightHtml(String highlightedText) {
        String replacedText = highlightedText;
        try {
            String colorResHex = hostActivity.getString(R.color.theme_primary).substring(3);
            String COLOR = "#" + colorResHex;
            replacedText = highlightedText.replace("<em class=\"highlight\">", "<font color=\"" + COLOR + "\">");
            replacedText = replacedText.replace("</em>", "</font>");
        } catch (Exception e) {
            // the text is kept without highlighting
        }
        return replacedText;
    }

    /**
     * Called by the owner after each response; does nothing while no footer row is bound.
     */
    public void setFooterVisible(boolean visible) {
        if (footerView != null) {
            footerView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Only the position just after the last result is the footer.
        return isFooter(position) ? 1 : 0;
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Undoes what onBindViewHolder added: the image request, the highlight views, the click
        // listeners and the status subscription.
        if (holder instanceof ArticleViewHolder) {
            ArticleViewHolder vh = (ArticleViewHolder) holder;

            Glide.with(hostActivity).clear(vh.coverView);
            vh.highlightsLayout.removeAllViews();
            vh.downloadButton.setOnClickListener(null);
            vh.itemView.setOnClickListener(null);
            if (vh.loadSubscription != null) {
                vh.loadSubscription.dispose();
                vh.loadSubscription = null;
            }
        } else {
            // The footer row is leaving, so its progress bar is no longer toggled.
            footerView = null;
        }
    }

    @Override
    public int getItemCount() {
        // Always one more than the results for the footer, so an empty list still has the footer
        // row.
        return results.size() + 1;
    }

    public boolean isFooter(int position) {
        return position == results.size();
    }

    public void appendResults(List<SearchResult> newResults) {
        this.results.addAll(newResults);
        notifyDataSetChanged();
    }

    /**
     * Returns the live list, not a copy; later calls to setResults and appendResults change what
     * its holders see.
     */
    public List<SearchResult> getResults() {
        return results;
    }

    /**
     * Copies into the owned list, so the caller keeps its own list; notifyDataSetChanged rebinds
     * every row.
     */
    public void setResults(List<SearchResult> results) {
        this.results.clear();
        this.results.addAll(results);
        notifyDataSetChanged();
    }


    public static class ArticleViewHolder extends RecyclerView.ViewHolder {
        public final TextView titleView;
        public final TextView dateView;
        public final TextView articleTitleView;
        public final TextView pageView;
        public final ImageView coverView;
        public final LinearLayout highlightsLayout;
        public final DownloadButtonView downloadButton;
        public final TextView downloadText;

        /**
         * Status subscription for the bound issue, or null when the issue was not found locally or
         * the row was recycled.
         */
        public Disposable loadSubscription;

        public ArticleViewHolder(View view) {
            super(view);

            titleView = view.findViewById(R.id.textTitle);
            dateView = view.findViewById(R.id.textDate);
            downloadText = view.findViewById(R.id.textDownload);
            articleTitleView = view.findViewById(R.id.textArticleTitle);
            pageView = view.findViewById(R.id.textArticlePage);
            coverView = view.findViewById(R.id.imageCover);
            highlightsLayout = view.findViewById(R.id.linearHighlights);
            downloadButton = view.findViewById(R.id.buttonDownload);
            downloadButton.setProgress(50);
        }
    }

    public static class FooterViewHolder extends RecyclerView.ViewHolder {
        public final ProgressBar progressBar;

        public FooterViewHolder(View view) {
            super(view);
            progressBar = view.findViewById(R.id.progressBar);
            ViewUtils.tintIndeterminateDrawable(progressBar, Color.BLACK);
        }
    }

    /**
     * Drops the activity, listener and manager references when the owning page is released.
     */
    public void release() {
        listener = null;
        hostActivity = null;
        loadMoreListener = null;
        searchManager = null;
    }
}
