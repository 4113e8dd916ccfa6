/*
 * Full-size overlay showing an issue's large cover loaded with Glide: show displays it and any tap
 * hides it. bind starts the image load, and release stops it and drops the image view.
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

public class ZoomedImageView extends ConstraintLayout implements View.OnClickListener {

    private ImageView coverImage;
    private String coverUrl;

    public ZoomedImageView(Context context) {
        super(context);
        initView(context);
    }

    public ZoomedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ZoomedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.titlev2_view_cover_zoom, this, true);
        setClickable(true);
        setOnClickListener(this);
        coverImage = (ImageView) findViewById(R.id.image);
    }

    public void release() {
        // Clearing through the application context cancels the load and lets Glide free the bitmap
        // before the image view reference is dropped.
        Glide.with(getContext().getApplicationContext()).clear(coverImage);
        setOnClickListener(null);
        coverImage = null;
    }

    public void bind(Context context, KCIssue issue) {

        // A null issue starts no load, leaving whatever image was bound before.
        if (issue != null) {

            coverUrl = KCIssue.coverLarge(issue);

            // Uses the same cover URL and cache settings as CoverTitleView, so a source image
            // already cached on disk can be reused.
            RequestOptions requestOptions = new RequestOptions()
                    .autoClone()
                    .diskCacheStrategy(DiskCacheStrategy.ALL);

            Glide.with(context)
                    .asBitmap()
                    .load(coverUrl)
                    .apply(requestOptions)
                    .into(coverImage);
        }
    }

    public void show() {
        ViewUtils.setViewVisibility(this, VISIBLE);
    }

    public void hide() {
        // INVISIBLE keeps the overlay's layout space while it is hidden.
        ViewUtils.setViewVisibility(this, INVISIBLE);
    }

    @Override public void onClick(View v) {
        hide();
    }
}
