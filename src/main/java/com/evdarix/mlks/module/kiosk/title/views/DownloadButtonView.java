/*
 * Round download control with four states held in state: 0 hidden, 1 progress wedge with pause
 * icon, 2 download icon, 3 full wedge with a white spinner. Each show method changes child
 * visibility only on entering its state, so callers may repeat them on every update. The wedge is
 * a CircularProgressDrawable set as the background of viewBackground.
 */
package com.evdarix.mlks.module.kiosk.title.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.evdarix.mlks.R;
import com.evdarix.mlks.actions.ViewUtils;

public class DownloadButtonView extends RelativeLayout {

    private View backgroundView;
    private CircularProgressDrawable progressDrawable;
    private ImageView pauseIcon;
    private ImageView downloadIcon;
    private ProgressBar progressBar;

    private int state;
    /**
     * Last percentage applied to the wedge, which setProgress compares against to skip redundant
     * redraws; starts at 30.
     */
    private int progress;

    public DownloadButtonView(Context context) {
        super(context);
        state = 0;
        progress = 30;
        initView(context);
    }

    public DownloadButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        state = 0;
        progress = 30;
        initView(context);
    }

    public DownloadButtonView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        state = 0;
        progress = 30;
        initView(context);
    }

    @TargetApi(21)
    public DownloadButtonView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        state = 0;
        progress = 30;
        initView(context);
    }

    /**
     * Can be called any time after construction, since every constructor creates the drawable in
     * initView.
     */
    public void setProgressColor(int color) {
        progressDrawable.setProgressColor(color);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_download_button, this, true);
        setClickable(true);

        progressDrawable = new CircularProgressDrawable();
        pauseIcon = (ImageView) findViewById(R.id.imagePause);
        downloadIcon = (ImageView) findViewById(R.id.imageDownload);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        backgroundView = findViewById(R.id.viewBackground);
        ViewUtils.tintIndeterminateDrawable(progressBar, Color.WHITE);
        // reset leaves the whole view invisible until one of the show methods runs.
        reset();
    }

    public void setProgress(int progress) {

        // Entering state 1 shows the pause icon and hides the others; staying in that state only
        // updates the wedge.
        if (state != 1) {

            state = 1;

            ViewUtils.setViewVisibility(this, VISIBLE);
            ViewUtils.setViewVisibility(pauseIcon, VISIBLE);
            ViewUtils.setViewVisibility(downloadIcon, GONE);
            ViewUtils.setViewVisibility(progressBar, GONE);
        }

        // Equal progress skips the redraw, so setProgress(40) twice draws once.
        if (this.progress != progress) {
            this.progress = progress;
            applyProgress(progress);
        }

    }

    private void applyProgress(int progress) {

        // The level is the percentage that CircularProgressDrawable turns into a sweep angle;
        // invalidateSelf asks the view holding the drawable, backgroundView once it is set, to
        // redraw.
        progressDrawable.setLevel(progress);
        progressDrawable.invalidateSelf();
        backgroundView.setBackground(progressDrawable);

    }

    public void showDownloadIcon() {

        if (state != 2) {

            state = 2;

            ViewUtils.setViewVisibility(this, VISIBLE);
            ViewUtils.setViewVisibility(downloadIcon, VISIBLE);
            ViewUtils.setViewVisibility(pauseIcon, GONE);
            ViewUtils.setViewVisibility(progressBar, GONE);
        }
    }

    public void showProcessing() {

        if (state != 3) {

            state = 3;
            // The processing state shows a full wedge behind the spinner, applied directly without
            // changing the stored progress.
            applyProgress(100);

            ViewUtils.setViewVisibility(this, VISIBLE);
            ViewUtils.setViewVisibility(downloadIcon, GONE);
            ViewUtils.setViewVisibility(pauseIcon, GONE);
            ViewUtils.setViewVisibility(progressBar, VISIBLE);
        }
    }

    public void reset() {
        state = 0;
        // Only hides the view; child visibility stays as the last state left it and is set again
        // on the next state change.
        ViewUtils.setViewVisibility(this, INVISIBLE);
    }

}
