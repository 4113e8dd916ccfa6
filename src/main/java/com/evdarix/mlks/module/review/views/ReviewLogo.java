/*
 * Shows a logo image with a backing view sized to the area the logo actually fills. loadLogo
 * fetches the bitmap with Glide. It hides the backing view at the start of each load and shows it
 * again only when a bitmap is ready, so a failed load leaves just the image view with no backing.
 * onMeasure scales the current drawable to fit the available space. If there is no drawable, it
 * uses a box 0.7 times as wide as it is tall. It then sizes and places the backing view at the
 * top-left before measuring the children, so the backing view's new size applies in that pass.
 */
package com.evdarix.mlks.module.review.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.evdarix.mlks.R;
import com.evdarix.mlks.actions.ViewUtils;

import kotlin.jvm.internal.Intrinsics;

public final class ReviewLogo extends FrameLayout {

    private final ImageView logoImage;
    private final View backgroundView;
    /**
     * This is the width-to-height ratio of the backing box when no drawable is loaded yet.
     */
    private final float logoRatio = 0.7F;
    /**
     * Both rects are reused on every measure pass and rewritten each time.
     */
    private final Rect logoRect = new Rect();
    private final Rect containerRect = new Rect();

    public ReviewLogo(Context context) {
        super(context);

        LayoutInflater.from(getContext()).inflate(R.layout.review_view_logo, this, true);

        View findViewById = findViewById(R.id.logo);
        Intrinsics.checkExpressionValueIsNotNull(findViewById, "findViewById(R.id.logo)");
        logoImage = (ImageView) findViewById;

        View findViewById2 = findViewById(R.id.backgroundLogo);
        Intrinsics.checkExpressionValueIsNotNull(findViewById2, "findViewById(R.id.backgroundLogo)");
        backgroundView = findViewById2;

    }

    public ReviewLogo(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(getContext()).inflate(R.layout.review_view_logo, this, true);

        View findViewById = findViewById(R.id.logo);
        Intrinsics.checkExpressionValueIsNotNull(findViewById, "findViewById(R.id.logo)");
        logoImage = (ImageView) findViewById;

        View findViewById2 = findViewById(R.id.backgroundLogo);
        Intrinsics.checkExpressionValueIsNotNull(findViewById2, "findViewById(R.id.backgroundLogo)");
        backgroundView = findViewById2;

    }

    public ReviewLogo(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater.from(getContext()).inflate(R.layout.review_view_logo, this, true);

        View findViewById = findViewById(R.id.logo);
        Intrinsics.checkExpressionValueIsNotNull(findViewById, "findViewById(R.id.logo)");
        logoImage = (ImageView) findViewById;

        View findViewById2 = findViewById(R.id.backgroundLogo);
        Intrinsics.checkExpressionValueIsNotNull(findViewById2, "findViewById(R.id.backgroundLogo)");
        backgroundView = findViewById2;

    }

    public final View getBackgroundLogo() {
        return backgroundView;
    }

    public final void loadLogo(String logoPath) {
        Intrinsics.checkParameterIsNotNull(logoPath, "path");

        // A null path has already thrown above, so this branch only separates an empty path from a
        // real one.
        if (!TextUtils.isEmpty(logoPath)) {
            logoImage.setVisibility(View.VISIBLE);
            backgroundView.setVisibility(View.INVISIBLE);

            RequestOptions options = new RequestOptions()
                .autoClone()
                .diskCacheStrategy(DiskCacheStrategy.ALL);

            Glide.with(getContext())
                .asBitmap()
                .load(logoPath)
                .apply(options)
                .listener(new RequestListener<Bitmap>() {

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        // Returning false in both callbacks lets Glide still deliver the bitmap,
                        // or its error handling, to logoImage as usual.
                        getBackgroundLogo().setVisibility(VISIBLE);
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        return false;
                    }
                })
                .into(logoImage);

        } else {
            logoImage.setVisibility(View.INVISIBLE);
            backgroundView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getSize returns the spec's size whatever its mode, so these can be 0 under an
        // unspecified spec.
        int availableWidth = MeasureSpec.getSize(widthMeasureSpec);
        int availableHeight = MeasureSpec.getSize(heightMeasureSpec);
        Drawable drawable = logoImage.getDrawable();
        int drawableContainerWidth = availableWidth;
        int drawableContainerHeight = availableHeight;

        if (drawable != null) {
            float diffWidth = 1f * availableWidth / (drawable).getIntrinsicWidth();
            float diffHeight = 1f * availableHeight / (drawable).getIntrinsicHeight();
            // Taking the smaller ratio makes the logo fit inside both limits. For example, with
            // 300x100 available and a 200x50 drawable, the ratios are 1.5 and 2.0, so coeff is 1.5
            // and the box is 300x75.
            float coeff = Math.min(diffWidth, diffHeight);

            drawableContainerWidth = Math.round((drawable).getIntrinsicWidth() * coeff);
            drawableContainerHeight = Math.round((drawable).getIntrinsicHeight() * coeff);
        } else {

            // With no drawable and a height of 100, the box is round(100 * 0.7) = 70 wide and 100
            // high.
            drawableContainerWidth = Math.round(availableHeight * logoRatio);
            drawableContainerHeight = availableHeight;
        }

        containerRect.set(0, 0, availableWidth, availableHeight);

        // Place the background behind the area actually covered by the logo
        Gravity.apply(Gravity.LEFT | Gravity.TOP, drawableContainerWidth, drawableContainerHeight, containerRect, logoRect);

        ViewUtils.dpToPx(getContext(), 5);
        // The layout params are written before super.onMeasure, so the children are measured with
        // the backing view's new size in the same pass.
        backgroundView.getLayoutParams().width = (logoRect).width();
        backgroundView.getLayoutParams().height = (logoRect).height();
        backgroundView.setX((logoRect).left);
        backgroundView.setY((logoRect).top);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
