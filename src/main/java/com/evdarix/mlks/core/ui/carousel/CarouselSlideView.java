/*
 * Shows one carousel slide as a full-size background image with a foreground image on top, and
 * opens the slide's deeplink action when tapped. The caller sets the four image URLs and the
 * action before layout. Each change in measured size then reloads both images through Glide,
 * choosing the large-screen URLs on tablets that are not in portrait. The SwipeRefreshLayout
 * spinner is shown while loads are pending, and the view acts as Glide's listener to count each
 * load down. setBackgroundOffset shifts the background for a parallax effect, and clearImages
 * releases both Glide targets.
 */
package com.evdarix.mlks.core.ui.carousel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.evdarix.mlks.actions.DeeplinkHandler;
import com.evdarix.mlks.actions.IssueUiUtils;
import com.evdarix.mlks.core.BaseKioskActivity;

@SuppressLint("ViewConstructor")
public final class CarouselSlideView extends SwipeRefreshLayout implements View.OnClickListener, RequestListener<Bitmap> {
    private final BaseKioskActivity activity;
    private final ImageView foregroundView;
    private final ImageView backgroundView;
    /**
     * Number of image requests still outstanding; loadImages sets it to 2 and each success or
     * failure lowers it.
     */
    private int pendingLoads;
    private String smallScreenForegroundUrl;
    private String largeScreenForegroundUrl;
    private String smallScreenBackgroundUrl;
    private String largeScreenBackgroundUrl;
    private String action;
    /**
     * The last measured size starts at 0 by 0, so the first non-zero measurement triggers the
     * first load.
     */
    private int lastWidth = 0;
    private int lastHeight = 0;

    public CarouselSlideView(BaseKioskActivity kioskActivity) {
        super(kioskActivity);
        // Disabling the layout turns off the pull-to-refresh gesture. The refresh spinner then
        // serves only as a loading indicator.
        setEnabled(false);

        activity = kioskActivity;

        FrameLayout layout = new FrameLayout(kioskActivity);
        // The click listener is on the inner frame that fills the slide, so a tap anywhere runs
        // the deeplink action.
        layout.setOnClickListener(this);
        addView(layout);

        backgroundView = new ImageView(kioskActivity);
        backgroundView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The background is added first and the foreground second, so the foreground draws on top.
        layout.addView(backgroundView);

        foregroundView = new ImageView(kioskActivity);
        foregroundView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        layout.addView(foregroundView);
    }

    @Override
    public void onClick(View v) {
        DeeplinkHandler.handleDeeplink(activity, action);
    }

    public void setSmallScreenBackgroundURL(String smallScreenBackgroundUrl) {
        this.smallScreenBackgroundUrl = smallScreenBackgroundUrl;
    }

    public void setLargeScreenBackgroundURL(String largeScreenBackgroundUrl) {
        this.largeScreenBackgroundUrl = largeScreenBackgroundUrl;
    }

    public void setSmallScreenForegroundURL(String smallScreenForegroundUrl) {
        this.smallScreenForegroundUrl = smallScreenForegroundUrl;
    }

    public void setLargeScreenForegroundURL(String largeScreenForegroundUrl) {
        this.largeScreenForegroundUrl = largeScreenForegroundUrl;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setBackgroundOffset(float offset) {
        // The offset moves only the background image horizontally; the foreground stays in place,
        // which gives the parallax effect.
        backgroundView.setX(offset);
    }

    /**
     * Loads background and foreground images, using the large-screen URLs on tablets
     * unless in portrait orientation.
     */
    private void loadImages() {
        Context context = getContext();
        Configuration configuration = context.getResources().getConfiguration();
        int orientation = configuration.orientation;

        setRefreshing(true);
        // Two requests, background and foreground, must both report back before the spinner is
        // hidden.
        pendingLoads = 2;

        RequestOptions options = new RequestOptions()
                .autoClone()
                .diskCacheStrategy(DiskCacheStrategy.ALL);

        Glide.with(context).asBitmap()
                .load(IssueUiUtils.isTablet(context) && (!IssueUiUtils.isTablet(context) || orientation != Configuration.ORIENTATION_PORTRAIT) ? largeScreenBackgroundUrl : smallScreenBackgroundUrl)
                .apply(options).listener(this)
                .into(backgroundView);

        Glide.with(context).asBitmap()
                .load(IssueUiUtils.isTablet(context) && (!IssueUiUtils.isTablet(context) || orientation != Configuration.ORIENTATION_PORTRAIT) ? largeScreenForegroundUrl : smallScreenForegroundUrl)
                .apply(options).listener(this)
                .into(foregroundView);
    }

    private void onImageLoadFinished() {
        pendingLoads--;

        // Only when the count reaches zero is the spinner stopped. A failed load counts as
        // finished too, so one broken URL does not leave the spinner running.
        if (pendingLoads == 0) {
            setRefreshing(false);
        }
    }

    @Override
    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
        onImageLoadFinished();

        // Returning false lets Glide go on with its normal failure handling for the target.
        return false;
    }

    @Override
    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
        onImageLoadFinished();

        // Returning false lets Glide still set the bitmap into the image view.
        return false;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Reloading only on a real size change avoids new requests on every measure pass, yet
        // picks up changes such as a rotation.
        if (lastWidth != getMeasuredWidth() || lastHeight != getMeasuredHeight()) {
            lastWidth = getMeasuredWidth();
            lastHeight = getMeasuredHeight();

            loadImages();
        }
    }

    public void clearImages() {
        Glide.with(getContext()).clear(backgroundView);
        Glide.with(getContext()).clear(foregroundView);
    }
}
