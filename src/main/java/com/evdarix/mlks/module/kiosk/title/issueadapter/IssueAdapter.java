/*
 * Binds a Realm-backed list of KCIssue rows: date text, cover image, click forwarding, and a live
 * status stream that drives the dot colour and download button. Each holder keeps at most one
 * status subscription. Binding disposes the old one before subscribing, and recycling disposes it
 * and cancels image requests tagged with the cover view's hash. After release() clears the
 * listener and activity, later binds skip image loading and status observation.
 */
package com.evdarix.mlks.module.kiosk.title.issueadapter;

import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.mlks.R;
import com.evdarix.mlks.actions.ImageLoader;
import com.evdarix.mlks.actions.ViewUtils;
import com.evdarix.mlks.core.BaseKioskActivity;
import com.evdarix.mlks.core.ui.issue.KSDotView;
import com.evdarix.mlks.core.util.DateFormats;
import com.evdarix.mlks.module.kiosk.title.TitleContract;
import com.evdarix.mlks.module.kiosk.title.status.IssueStateObservable;
import com.evdarix.mlks.module.kiosk.title.views.DownloadButtonView;

import io.reactivex.functions.Consumer;
import io.realm.RealmRecyclerViewAdapter;

public class IssueAdapter extends RealmRecyclerViewAdapter<KCIssue, IssueAdapter.IssueViewHolder> {

    private Typeface typeface;
    private BaseKioskActivity activity;
    private IssueClickListener clickListener;

    public IssueAdapter(BaseKioskActivity activity, Typeface typeface) {
        // Starts with no data; the true flag lets the Realm adapter refresh when the results later
        // set on it change.
        super(null, true);
        this.activity = activity;
        this.typeface = typeface;
    }

    @Override
    public IssueViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_issue, parent, false);
        return new IssueViewHolder(convertView);
    }

    @Override
    public void onBindViewHolder(final IssueViewHolder holder, int position) {

        // A null item leaves the holder untouched for this position.
        final KCIssue issue = getItem(position);

        if (issue != null) {

            // Cover image
            final String url = KCIssue.coverThumbnail(issue);

            // Title text
            if (issue.getDate() != null) {
                holder.titleText.setText(DateFormats.getInstance().formatDefault(issue.getDate()));
            }

            // Image
            if (activity != null) {
                // The tag is the cover view's hashCode as a string, the same tag onViewRecycled
                // cancels, so pending loads follow the view instance rather than the issue.
                ImageLoader.loadImage(activity, url, holder.coverImage, String.valueOf(holder.coverImage.hashCode()));
            }

            // Cover image
            holder.coverImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // clickListener is read at click time, so setting or clearing it after binding
                    // still takes effect.
                    if (clickListener != null) {
                        clickListener.onIssueClick(issue, holder);
                    }
                }
            });

            // Cancel existing binding
            cancelBinding(holder);

            // Observe download status
            if (clickListener != null) {
                holder.statusSubscription = IssueStateObservable.observeState(activity, activity.getKioskConfig(), issue.getObjectId()).subscribe(new Consumer<TitleContract.IssueStatus>() {
                    @Override
                    public void accept(TitleContract.IssueStatus status) throws Exception {
                        // The dot returns to gray on every emission, so only the latest status
                        // decides whether it is green.
                        holder.dotView.setColor(Color.GRAY);
                        switch (status.getStatus()) {
                            case 2:
                                holder.downloadButton.setProgress(status.getProgress());
                                break;
                            case 3:
                                holder.downloadButton.showDownloadIcon();
                                break;
                            case 4:
                                holder.downloadButton.showProcessing();
                                break;
                            // There is no break here, so status 5 turns the dot green and then
                            // falls into default, which resets the button like any other status
                            // not listed.
                            case 5:
                                holder.dotView.setColor(Color.GREEN);
                            default:
                                holder.downloadButton.reset();
                                break;
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Ignore
                    }
                });
            }
        }
    }

    private void cancelBinding(IssueViewHolder holder) {
        if (holder.statusSubscription != null) {
            holder.statusSubscription.dispose();
            holder.statusSubscription = null;
        }
    }

    @Override
    public void onViewRecycled(IssueViewHolder holder) {

        ViewUtils.setViewVisibility(holder.downloadButton, View.GONE);

        // Cancels by the same hash tag that onBindViewHolder used for this view.
        ImageLoader.cancelRequestsByTag(String.valueOf(holder.coverImage.hashCode()));

        // Clearing through the application context's request manager avoids depending on the
        // activity's lifecycle.
        Glide.with(holder.coverImage.getContext().getApplicationContext())
                .clear(holder.coverImage);

        holder.coverImage.setOnClickListener(null);

        // Stops status updates for a row that may next show a different issue.
        cancelBinding(holder);

        super.onViewRecycled(holder);
    }

    /**
     * Drops references only; the adapter's data is untouched.
     */
    public void release() {
        clickListener = null;
        activity = null;
    }

    public void setOnIssueClickListener(IssueClickListener listener) {
        clickListener = listener;
    }

    public interface IssueClickListener {
        void onIssueClick(KCIssue issue, IssueViewHolder viewHolder);
    }

    public static class IssueViewHolder extends RecyclerView.ViewHolder {

        public ImageView coverImage;
        public TextView titleText;
        public KSDotView dotView;
        public DownloadButtonView downloadButton;
        /**
         * Handle to this row's current status stream, or null when none is active.
         */
        public io.reactivex.disposables.Disposable statusSubscription;

        public IssueViewHolder(View view) {
            super(view);
            dotView = (KSDotView) view.findViewById(R.id.item_issue_dot);
            coverImage = (ImageView) view.findViewById(R.id.image);
            titleText = (TextView) view.findViewById(R.id.textTitle);
            downloadButton = (DownloadButtonView) view.findViewById(R.id.buttonDownload);
        }
    }
}
