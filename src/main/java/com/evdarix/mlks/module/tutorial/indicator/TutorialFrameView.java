/*
 * Shows a tutorial screenshot inside a device-frame image, with optional numbered or image markers
 * placed over it. onMeasure scales the frame to fit the layout while keeping the screenshot's
 * aspect ratio. It insets the screenshot by a percentage of the frame size, which differs for
 * tablets and phones. Each marker is then positioned at a fraction of the screenshot's width and
 * height. addNumberMarker and addImageMarker add marker views after the two images. Because
 * FrameLayout draws later children on top, the markers appear above the screenshot.
 */
package com.evdarix.mlks.module.tutorial.indicator;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdarix.mlks.R;
import com.evdarix.mlks.actions.IssueUiUtils;
import com.evdarix.mlks.core.BaseKioskActivity;
import com.evdarix.mlks.drawer.KioskConfig;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ViewConstructor")
public final class TutorialFrameView extends FrameLayout {

    private final List<Marker> markers = new ArrayList<>();
    /**
     * Shared by every number marker; each draw sets the color before using it.
     */
    private final Paint markerPaint = new Paint();

    private final KioskConfig theme;
    private final ImageView contentImage;
    private final ImageView frameImage;

    public TutorialFrameView(final BaseKioskActivity activity, final int resourceId) {
        super(activity);

        this.theme = activity.getKioskConfig();

        this.frameImage = new ImageView(activity.getApplicationContext());
        this.frameImage.setImageResource(R.drawable.frame);
        this.frameImage.setAdjustViewBounds(true);
        this.frameImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        this.addView(this.frameImage);

        this.contentImage = new ImageView(activity.getApplicationContext());
        this.contentImage.setImageResource(resourceId);
        this.contentImage.setAdjustViewBounds(true);
        this.contentImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        this.addView(this.contentImage);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int layoutWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int layoutHeight = MeasureSpec.getSize(heightMeasureSpec);

        // The content image's intrinsic size drives all sizing. It expects a drawable with
        // positive intrinsic width and height.
        final int imageWidth = this.contentImage.getDrawable().getIntrinsicWidth();
        final int imageHeight = this.contentImage.getDrawable().getIntrinsicHeight();

        final float ratio = ((float) imageWidth) / imageHeight;

        int width = imageWidth;
        int height = imageHeight;

        // Fit the image into the layout, keeping its aspect ratio
        if (imageWidth > layoutWidth) {
            width = layoutWidth;
            height = Math.round(width / ratio);
        }
        if (height > layoutHeight) {
            height = layoutHeight;
            width = Math.round(height * ratio);
        }
        if (width < layoutWidth && height < layoutHeight) {
            if (layoutWidth / ratio <= layoutHeight) {
                width = layoutWidth;
                height = Math.round(width / ratio);
            }
            if (layoutHeight * ratio <= layoutWidth) {
                height = layoutHeight;
                width = Math.round(height * ratio);
            }
        }

        // Measure frame image view
        this.frameImage.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        this.frameImage.getLayoutParams().width = this.frameImage.getMeasuredWidth();
        this.frameImage.getLayoutParams().height = this.frameImage.getMeasuredHeight();
        if (layoutWidth == this.frameImage.getMeasuredWidth()) {
            this.frameImage.setX(0);
        } else {
            // Centers the frame horizontally. With the example above, x = (1080 - 750) / 2 = 165.
            this.frameImage.setX(Math.round(layoutWidth - this.frameImage.getMeasuredWidth()) / 2);
        }
        this.frameImage.setY(0);
        final int contentPadX;
        final int contentPadY;
        // Insets of the screenshot within the frame, as a share of frame size. On a phone with a
        // 750x1500 frame they are 98px and 120px, leaving 554x1260 for the content.
        if (IssueUiUtils.isTablet(this.getContext())) {
            contentPadX = Math.round(this.frameImage.getMeasuredWidth() * 0.12f);
            contentPadY = Math.round(this.frameImage.getMeasuredHeight() * 0.12f);
        } else {
            contentPadX = Math.round(this.frameImage.getMeasuredWidth() * 0.13f);
            contentPadY = Math.round(this.frameImage.getMeasuredHeight() * 0.08f);
        }

        // Measure content image view
        this.contentImage.measure(MeasureSpec.makeMeasureSpec(width - contentPadX * 2, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height - contentPadY * 2, MeasureSpec.EXACTLY));
        this.contentImage.getLayoutParams().width = this.contentImage.getMeasuredWidth();
        this.contentImage.getLayoutParams().height = this.contentImage.getMeasuredHeight();
        if (layoutWidth == this.contentImage.getMeasuredWidth()) {
            this.contentImage.setX(0);
        } else {
            // The content is centered in the full layout width, which keeps it aligned with the
            // centered frame. In the example, x = (1080 - 554) / 2 = 263.
            this.contentImage.setX(Math.round(layoutWidth - this.contentImage.getMeasuredWidth()) / 2);
        }
        this.contentImage.setY(contentPadY);

        final float sizeDP = 25;
        final float xdpi = this.getResources().getDisplayMetrics().density;
        final int size = Math.round(sizeDP * xdpi);
        final int measureSpec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);

        // Measure markers
        for (Marker marker : this.markers) {
            final View view = marker.getView();
            view.measure(measureSpec, measureSpec);
            // The views are measured at 25dp, but the scaled size goes into the layout params.
            // super.onMeasure therefore re-measures them at the scaled size; at density 2 with
            // scale 0.5, that is 50px measured and 25px final.
            view.getLayoutParams().width = (int) (view.getMeasuredWidth() * marker.getScale());
            view.getLayoutParams().height = (int) (view.getMeasuredHeight() * marker.getScale());

            // The fractions are relative to the screenshot, not the whole view. xFraction 0.5 in
            // the example gives 263 + 554 * 0.5 = 540.
            view.setX(this.contentImage.getX() + this.contentImage.getMeasuredWidth() * marker.getXFraction());
            view.setY(this.contentImage.getY() + this.contentImage.getMeasuredHeight() * marker.getYFraction());
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void addNumberMarker(final int number, final float xFraction, final float yFraction) {
        final Context context = this.getContext();

        final TextView markerView = new TextView(context) {
            @Override
            protected void onDraw(final Canvas canvas) {
                final int cx = Math.round(this.getMeasuredWidth() / 2);
                final int cy = Math.round(this.getMeasuredHeight() / 2);
                final int radius = Math.min(cx, cy);

                // A full circle in the text color with a second one, one pixel smaller, in the
                // background color on top yields a 1px ring around the number.
                markerPaint.setColor(theme.getTutorialTextColor());
                canvas.drawCircle(cx, cy, radius, markerPaint);

                markerPaint.setColor(theme.getTutorialBackgroundColor(context));
                canvas.drawCircle(cx, cy, radius - 1, markerPaint);

                super.onDraw(canvas);
            }
        };

        markerView.setGravity(Gravity.CENTER);
        markerView.setTextSize(this.theme.getSmallTextSize(context));
        markerView.setTypeface(this.theme.getButtonTypeface(context));
        markerView.setTextColor(this.theme.getTutorialTextColor());
        markerView.setText(String.valueOf(number));
        this.addView(markerView);

        // Uses scale 1.0, so number markers stay at the full 25dp size.
        this.markers.add(new Marker(xFraction, yFraction, markerView));
    }

    public void addImageMarker(final int resourceId, final float xFraction, final float yFraction, final float scale) {
        final ImageView markerView = new ImageView(this.getContext());
        markerView.setImageResource(resourceId);
        this.addView(markerView);

        this.markers.add(new Marker(xFraction, yFraction, markerView, scale));
    }

    /**
     * Holds a marker view with its position as fractions of the content image and a size
     * multiplier applied in onMeasure.
     */
    private static class Marker {
        private final float xFraction;
        private final float yFraction;
        private final View view;
        private final float scale;

        /**
         * Defaults the scale to 1.0, leaving the marker at its measured size.
         */
        public Marker(final float xFraction, final float yFraction, final View view) {
            this(xFraction, yFraction, view, 1.0f);
        }

        public Marker(final float xFraction, final float yFraction, final View view, final float scale) {
            this.xFraction = xFraction;
            this.yFraction = yFraction;
            this.view = view;
            this.scale = scale;
        }

        public float getScale() {
            return this.scale;
        }

        public float getXFraction() {
            return this.xFraction;
        }

        public float getYFraction() {
            return this.yFraction;
        }

        public View getView() {
            return this.view;
        }
    }

}
