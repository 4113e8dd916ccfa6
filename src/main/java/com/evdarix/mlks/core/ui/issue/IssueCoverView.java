/*
 * Shows an issue's cover image with an IssueStatusView overlay of the same size on top of it. Both
 * are fitted to the cover's aspect ratio and placed inside the view by a gravity. onMeasure
 * computes the fitted rectangle, hands it to both children through their layout params and X/Y,
 * and then lets FrameLayout measure them. loadCover passes the issue to the overlay and fetches
 * one of three cover URLs, chosen by coverType, through either ImageLoader or Glide. clearCover
 * cancels both kinds of request and empties the overlay.
 */
package com.evdarix.mlks.core.ui.issue;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.mlks.actions.ImageLoader;
import com.evdarix.mlks.core.BaseKioskActivity;

@SuppressLint("ViewConstructor")
public final class IssueCoverView extends FrameLayout {
    private final Rect contentBounds = new Rect();
    private final Rect containerBounds = new Rect();
    private final ImageView coverView;
    private final IssueStatusView statusView;
    /**
     * Selects the URL in loadCover: 1 gives the thumbnail, 2 the large cover, and any other value
     * the standard cover.
     */
    private final int coverType;

    private int gravity = Gravity.CENTER;
    /**
     * Border thickness in pixels, painted over the image's edges; 0 switches the border off.
     */
    private int borderWidth = 1;

    public IssueCoverView(BaseKioskActivity activity, int coverType) {
        super(activity);

        this.coverType = coverType;

        Paint borderPaint = new Paint();
        // The anonymous ImageView paints the border after the image, so the frame lies on top of
        // the bitmap.
        this.coverView = new ImageView(activity) {
            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);

                if (IssueCoverView.this.borderWidth != 0) {
                    borderPaint.setColor(0xffdddddd);

                    // Four strips, each borderWidth px wide, run along the top, left, bottom and
                    // right edges, all inside the image's bounds.
                    canvas.drawRect(0, 0, this.getWidth(), 1.0f * IssueCoverView.this.borderWidth, borderPaint);
                    canvas.drawRect(0, 0, 1.0f * IssueCoverView.this.borderWidth, this.getHeight(), borderPaint);

                    canvas.drawRect(0, this.getHeight() - 1.0f * IssueCoverView.this.borderWidth, this.getWidth(), this.getHeight(), borderPaint);
                    canvas.drawRect(this.getWidth() - 1.0f * IssueCoverView.this.borderWidth, 0, this.getWidth(), this.getHeight(), borderPaint);
                }
            }
        };

        this.addView(this.coverView);

        this.statusView = new IssueStatusView(activity);
        // The overlay is added after the image, so FrameLayout draws the status above the cover.
        this.addView(this.statusView);
    }

    public void setBorder(int width) {
        if (this.borderWidth != width) {
            this.borderWidth = width;
            this.invalidate();
        }
    }

    public void setGravity(int _gravity) {
        if (this.gravity != _gravity) {
            this.gravity = _gravity;
            this.invalidate();
        }
    }

    public ImageView getImageView() {
        return this.coverView;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // Fit the cover's aspect ratio, or assume a 0.7 ratio while no image is loaded
        Drawable csDrawable = this.coverView.getDrawable();
        if (csDrawable != null) {
            // The factor fits the drawable inside the offered size while keeping its ratio. A
            // 300×400 spec with a 600×900 cover gives min(0.5, 0.444) = 0.444, so the content is
            // 267×400. With no drawable, a height of 400 gives a width of 280.
            float factor = Math.min(width * 1f / csDrawable.getIntrinsicWidth(), height * 1f / csDrawable.getIntrinsicHeight());

            width = Math.round(csDrawable.getIntrinsicWidth() * factor);
            height = Math.round(csDrawable.getIntrinsicHeight() * factor);
        } else {
            width = Math.round(height * 0.7f);
        }

        this.containerBounds.set(0, 0, MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        // Gravity.apply places the content size inside the full offered box; for example, CENTER
        // puts 267-wide content at left 17 in a 300-wide box.
        Gravity.apply(this.gravity, width, height, this.containerBounds, this.contentBounds);

        // Sizes and positions must be set before super.onMeasure, so that FrameLayout measures
        // both children at the content size. Placement uses translation through setX/setY rather
        // than margins.
        ViewGroup.LayoutParams lp1 = this.coverView.getLayoutParams();
        lp1.width = this.contentBounds.width();
        lp1.height = this.contentBounds.height();
        this.coverView.setX(this.contentBounds.left);
        this.coverView.setY(this.contentBounds.top);

        ViewGroup.LayoutParams lp2 = this.statusView.getLayoutParams();
        lp2.width = this.contentBounds.width();
        lp2.height = this.contentBounds.height();
        this.statusView.setX(this.contentBounds.left);
        this.statusView.setY(this.contentBounds.top);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setIssue(KCIssue issue) {
        this.loadCover(issue, false);
    }

    /**
     * immediately picks the loader. true uses ImageLoader, tagged with the image view's hash code
     * so that clearCover can cancel by that tag. false goes through Glide with the ALL disk cache
     * strategy. A null issue only clears the overlay and starts no load.
     */
    public void loadCover(KCIssue issue, boolean immediately) {
        this.statusView.setIssue(issue);

        if (issue != null) {
            String url;

            switch (this.coverType) {
                case 1:
                    url = KCIssue.coverThumbnail(issue);
                    break;

                case 2:
                    url = KCIssue.coverLarge(issue);
                    break;

                default:
                    url = KCIssue.cover(issue);
                    break;
            }

            if (immediately) {
                ImageLoader.loadImage(this.getContext(), url, this.coverView, String.valueOf(this.coverView.hashCode()));
            } else {
                RequestOptions requestOptions = new RequestOptions().autoClone().diskCacheStrategy(DiskCacheStrategy.ALL);
                Glide.with(this.getContext()).asBitmap().load(url).apply(requestOptions).into(this.coverView);
            }
        }
    }

    /**
     * Both loaders are cancelled because loadCover may have used either one.
     */
    public void clearCover() {
        this.statusView.setIssue(null);
        ImageLoader.cancelRequestsByTag(String.valueOf(this.coverView.hashCode()));
        Glide.with(this.getContext().getApplicationContext()).clear(this.coverView);
    }
}
