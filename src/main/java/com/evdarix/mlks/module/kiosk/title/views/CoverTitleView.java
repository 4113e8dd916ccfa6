/*
 * Shows an issue's large cover, loaded with Glide, under a DownloadButtonView whose look follows
 * an integer state. A tap on the view calls the zoom listener, while taps on the download button
 * go to the separate play/pause listener. bind loads a cover and resets the state, updateState
 * drives the button, and release clears the image and the listeners.
 */
package com.evdarix.mlks.module.kiosk.title.views;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.mlks.R;
import com.evdarix.mlks.actions.ViewUtils;

public class CoverTitleView extends ConstraintLayout implements View.OnClickListener {

    private String coverUrl;
    private ImageView coverView;
    private DownloadButtonView downloadButton;
    private CoverTitleView.ZoomListener zoomListener;
    /**
     * Last value passed to updateState, or 0 after bind; package-private, so classes in this
     * package can read it directly.
     */
    int state;

    public interface ZoomListener {
        void onZoom();
    }

    public CoverTitleView(Context context) {
        super(context);
        initView(context);
    }

    public CoverTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public CoverTitleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_cover_title, this, true);
        setClickable(true);
        setOnClickListener(this);
        coverView = (ImageView) findViewById(R.id.imageCover);
        downloadButton = (DownloadButtonView) findViewById(R.id.viewButtonDownload);
        // The wedge takes the theme primary color; ContextCompat resolves the color resource on
        // every API level.
        downloadButton.setProgressColor(android.support.v4.content.ContextCompat.getColor(context, R.color.theme_primary));
    }

    public void setPlayPauseListener(View.OnClickListener listener) {
        downloadButton.setOnClickListener(listener);
    }

    public void setZoom(CoverTitleView.ZoomListener listener) {
        zoomListener = listener;
    }

    public void release() {
        downloadButton.setOnClickListener(null);
        // Clearing the cover cancels any pending load and lets Glide release the loaded bitmap.
        Glide.with(getContext().getApplicationContext()).clear(coverView);
        setOnClickListener(null);
        zoomListener = null;
    }

    public void bind(Context context, KCIssue issue) {

        ViewUtils.setViewVisibility(coverView, INVISIBLE);

        coverUrl = KCIssue.coverLarge(issue);
        // Resetting state to 0 leaves the download button untouched; it only changes on the next
        // updateState.
        state = 0;

        // Clearing cancels any load still running for a previous issue, so a late result cannot
        // land in this view.
        Glide.with(context).clear(coverView);

        // DiskCacheStrategy.ALL keeps both the source and the transformed bitmaps on disk, and
        // autoClone makes later changes to these options act on a copy.
        RequestOptions requestOptions = new RequestOptions()
            .autoClone()
            .diskCacheStrategy(DiskCacheStrategy.ALL);

        Glide.with(context)
            .asBitmap()
            .load(coverUrl)
            .apply(requestOptions)
            .into(coverView);

        ViewUtils.setViewVisibilityAnimated(coverView, VISIBLE, true);
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.updateState(state, 0);
    }

    /**
     * updateState(1, 40) shows the button with a 40 percent wedge, while setState(1) passes
     * progress 0 and so gives an empty wedge; an unknown code is stored but leaves the button
     * alone.
     */
    public void updateState(int state, int progress) {

        this.state = state;

        switch (state) {
            // download button hidden
            case 0:
            case 4:
            case 5:
                ViewUtils.setViewVisibility(downloadButton, GONE);
                break;

            // download progress
            case 1:
                ViewUtils.setViewVisibility(downloadButton, VISIBLE);
                downloadButton.setProgress(progress);
                break;

            // download icon
            case 2:
                ViewUtils.setViewVisibility(downloadButton, VISIBLE);
                downloadButton.showDownloadIcon();
                break;

            // processing indicator
            case 3:
                ViewUtils.setViewVisibility(downloadButton, VISIBLE);
                downloadButton.showProcessing();
                break;

            default:
                break;
        }

    }

    @Override
    public void onClick(View v) {
        // Without a zoom listener a tap does nothing.
        if (zoomListener != null) {
            zoomListener.onZoom();
        }
    }
}
