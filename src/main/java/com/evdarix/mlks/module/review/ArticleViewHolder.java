/*
 * Holds the ReviewCover of one press review article row and styles it once, when the row view is
 * created. The small date and title text sizes come from dimension resources and the font from the
 * kiosk configuration's issue title font. PressReviewArticlesAdapter later binds article data
 * through getCover.
 */
package com.evdarix.mlks.module.review;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import kotlin.jvm.internal.Intrinsics;

import com.evdarix.mlks.R;
import com.evdarix.mlks.drawer.KioskConfig;
import com.evdarix.mlks.module.review.views.ReviewCover;

public final class ArticleViewHolder

    extends RecyclerView.ViewHolder {

    private final ReviewCover cover;

    public ArticleViewHolder(KioskConfig configuration, View view) {
        super(view);
        // Each Intrinsics check throws at once on a null value, so a null argument or a row layout
        // without R.id.reviewCover fails here rather than at bind time.
        Intrinsics.checkParameterIsNotNull(configuration, "configuration");
        Intrinsics.checkParameterIsNotNull(view, "view");
        View findViewById = view.findViewById(R.id.reviewCover);
        Intrinsics.checkExpressionValueIsNotNull((Object) findViewById, "view.findViewById(R.id.reviewCover)");
        // The cast throws ClassCastException if the reviewCover view in the layout is not a
        // ReviewCover.
        this.cover = (ReviewCover) findViewById;
        Context context = view.getContext();
        Intrinsics.checkExpressionValueIsNotNull((Object) context, "view.context");
        // getDimension returns the size in pixels, already scaled for the screen density.
        float dimension = context.getResources().getDimension(R.dimen.review_date_text_size_small);
        Context context2 = view.getContext();
        Intrinsics.checkExpressionValueIsNotNull((Object) context2, "view.context");
        this.cover.setTitleAndDateTextSize(dimension, context2.getResources().getDimension(R.dimen.review_title_text_size_small));
        Typeface frontIssueFontFace = configuration.getIssueTitleFont(view.getContext());
        Intrinsics.checkExpressionValueIsNotNull((Object) frontIssueFontFace, "configuration.frontIssueFontFace(view.context)");
        this.cover.setFont(frontIssueFontFace);
    }

    public final ReviewCover getCover() {
        return this.cover;
    }
}
