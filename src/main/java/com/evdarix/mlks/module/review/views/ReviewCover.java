/*
 * A cover view that shows an article's background image, logo, title and date over an optional
 * dimming overlay. Each of the three constructors inflates the same layout into itself and looks
 * up the same five child views, and any id missing from that layout makes the non-null check
 * throw. bind chooses between two looks. With an image, Glide loads it with a dark grey
 * placeholder, the overlay is shown and the text is white. Without one, any Glide request on the
 * image view is cleared, the overlay is hidden and the text is black on white. setFont and
 * setTitleAndDateTextSize style the text views independently of bind.
 */
package com.evdarix.mlks.module.review.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.evdarix.lib.mlkc.model.pressreview.RealmPressReviewArticle;
import com.evdarix.mlks.R;
import com.evdarix.mlks.core.util.DateFormats;

import kotlin.jvm.internal.Intrinsics;

public final class ReviewCover extends ConstraintLayout {

    private final ImageView backgroundImage;
    private final ReviewLogo logoView;
    private final TextView titleView;
    private final TextView dateView;
    private final View alphaView;

    public ReviewCover(Context context) {
        super(context);
        LayoutInflater.from(getContext()).inflate(R.layout.review_view_cover, this, true);

        View findViewById = findViewById(R.id.imageViewBackground);
        Intrinsics.checkExpressionValueIsNotNull(findViewById, "findViewById(R.id.imageViewBackground)");
        backgroundImage = (ImageView) findViewById;

        View findViewById2 = findViewById(R.id.reviewLogo);
        Intrinsics.checkExpressionValueIsNotNull(findViewById2, "findViewById(R.id.reviewLogo)");
        logoView = (ReviewLogo) findViewById2;

        View findViewById3 = findViewById(R.id.textViewTitle);
        Intrinsics.checkExpressionValueIsNotNull(findViewById3, "findViewById(R.id.textViewTitle)");
        titleView = (TextView) findViewById3;

        View findViewById4 = findViewById(R.id.textViewDate);
        Intrinsics.checkExpressionValueIsNotNull(findViewById4, "findViewById(R.id.textViewDate)");
        dateView = (TextView) findViewById4;

        View findViewById5 = findViewById(R.id.viewAlphaBlack);
        Intrinsics.checkExpressionValueIsNotNull(findViewById5, "findViewById(R.id.viewAlphaBlack)");
        alphaView = findViewById5;

    }

    public ReviewCover(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(getContext()).inflate(R.layout.review_view_cover, this, true);

        View findViewById = findViewById(R.id.imageViewBackground);
        Intrinsics.checkExpressionValueIsNotNull(findViewById, "findViewById(R.id.imageViewBackground)");
        backgroundImage = (ImageView) findViewById;

        View findViewById2 = findViewById(R.id.reviewLogo);
        Intrinsics.checkExpressionValueIsNotNull(findViewById2, "findViewById(R.id.reviewLogo)");
        logoView = (ReviewLogo) findViewById2;

        View findViewById3 = findViewById(R.id.textViewTitle);
        Intrinsics.checkExpressionValueIsNotNull(findViewById3, "findViewById(R.id.textViewTitle)");
        titleView = (TextView) findViewById3;

        View findViewById4 = findViewById(R.id.textViewDate);
        Intrinsics.checkExpressionValueIsNotNull(findViewById4, "findViewById(R.id.textViewDate)");
        dateView = (TextView) findViewById4;

        View findViewById5 = findViewById(R.id.viewAlphaBlack);
        Intrinsics.checkExpressionValueIsNotNull(findViewById5, "findViewById(R.id.viewAlphaBlack)");
        alphaView = findViewById5;

    }

    public ReviewCover(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(getContext()).inflate(R.layout.review_view_cover, this, true);

        View findViewById = findViewById(R.id.imageViewBackground);
        Intrinsics.checkExpressionValueIsNotNull(findViewById, "findViewById(R.id.imageViewBackground)");
        backgroundImage = (ImageView) findViewById;

        View findViewById2 = findViewById(R.id.reviewLogo);
        Intrinsics.checkExpressionValueIsNotNull(findViewById2, "findViewById(R.id.reviewLogo)");
        logoView = (ReviewLogo) findViewById2;

        View findViewById3 = findViewById(R.id.textViewTitle);
        Intrinsics.checkExpressionValueIsNotNull(findViewById3, "findViewById(R.id.textViewTitle)");
        titleView = (TextView) findViewById3;

        View findViewById4 = findViewById(R.id.textViewDate);
        Intrinsics.checkExpressionValueIsNotNull(findViewById4, "findViewById(R.id.textViewDate)");
        dateView = (TextView) findViewById4;

        View findViewById5 = findViewById(R.id.viewAlphaBlack);
        Intrinsics.checkExpressionValueIsNotNull(findViewById5, "findViewById(R.id.viewAlphaBlack)");
        alphaView = findViewById5;

    }

    /**
     * Only the title takes the font; the date keeps its layout typeface.
     */
    public final void setFont(Typeface font) {
        Intrinsics.checkParameterIsNotNull(font, "font");

        titleView.setTypeface(font);
    }

    /**
     * Both sizes are raw pixels (COMPLEX_UNIT_PX), so callers must convert from sp or dp
     * themselves.
     */
    public final void setTitleAndDateTextSize(float dateTextSizePixel, float titleTextSizePixel) {
        dateView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dateTextSizePixel);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSizePixel);
    }

    /**
     * The overlay is made visible so white text stays readable over any image.
     */
    private final void applyBackground(Fragment host, RealmPressReviewArticle article) {
        alphaView.setVisibility(VISIBLE);

        // DiskCacheStrategy.ALL caches both the downloaded data and the decoded result. The dark
        // grey drawable fills the view until the bitmap arrives.
        RequestOptions options = new RequestOptions()
            .autoClone()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .placeholder(new ColorDrawable(Color.DKGRAY));

        // Glide.with(host) ties the request to the fragment's lifecycle, so the load stops when
        // the host stops.
        Glide.with(host).asBitmap().load(article.getBackgroundImage()).apply(options).into(backgroundImage);

        titleView.setTextColor(Color.WHITE);
        dateView.setTextColor(Color.WHITE);
    }

    private final void applyDefaultBackground(Fragment host, RealmPressReviewArticle article) {
        // Clearing first stops an earlier request on this view from later drawing an old image
        // over the white background, for example when the cover is bound again.
        Glide.with(host).clear((View) backgroundImage);
        alphaView.setVisibility(View.INVISIBLE);

        backgroundImage.setBackgroundColor(Color.WHITE);
        titleView.setTextColor(Color.BLACK);
        dateView.setTextColor(Color.BLACK);
    }

    public final void bind(Fragment host, RealmPressReviewArticle article) {
        Intrinsics.checkParameterIsNotNull(host, "host");

        // A null article changes nothing, so whatever was bound before stays on screen.
        if (article != null) {
            // Both null and an empty string count as no image here.
            if (TextUtils.isEmpty(article.getBackgroundImage())) {
                applyDefaultBackground(host, article);
            } else {
                applyBackground(host, article);
            }

            // loadLogo rejects a null path with an exception, so the article's logo path must not
            // be null. An empty path hides the logo instead.
            logoView.loadLogo(article.getLogoImage());
            titleView.setText(article.getTitle());

            if (article.getDate() != null) {
                dateView.setText(DateFormats.getInstance().formatDefault(article.getDate()));
            } else {
                // The date is cleared explicitly so a cover bound again does not keep the previous
                // article's date.
                dateView.setText("");
            }
        }
    }

}
