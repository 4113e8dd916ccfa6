/*
 * Draws one tutorial step as a row. A 25dp square on the left holds either an image or a step
 * number drawn over a filled circle, and a text label fills the remaining width to its right. The
 * constructor picks the image or number variant from the TutorialItem, so exactly one of iconView
 * and numberLabel is non-null. onMeasure sizes and places the children by hand and makes the row
 * as tall as the taller of icon and label. The setText overloads replace only the label text.
 */
package com.evdarix.mlks.module.tutorial.indicator;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdarix.mlks.core.BaseKioskActivity;
import com.evdarix.mlks.drawer.KioskConfig;

@SuppressLint("ViewConstructor")
public final class StepItemView extends FrameLayout {

    private final KioskConfig theme;

    private final TextView labelView;
    private final TextView numberLabel;
    private final ImageView iconView;
    /**
     * Records which variant was built, so onMeasure knows whether to use iconView or numberLabel.
     */
    private final boolean hasImage;

    public StepItemView(final BaseKioskActivity activity, final TutorialItem item) {
        super(activity);

        final Context context = activity.getApplicationContext();
        this.theme = activity.getKioskConfig();

        // Configure step icon
        this.hasImage = item.isImage();
        if (this.hasImage) {
            this.numberLabel = null;
            this.iconView = new ImageView(activity);
            this.iconView.setImageResource(item.getValue());
            this.addView(this.iconView);
        } else {
            // Item is integer
            this.iconView = null;
            // A negative value still gets a number view but with transparent circle and text. The
            // label therefore keeps the same indent as numbered steps while nothing is visible.
            final boolean negative = item.getValue() < 0;

            final Paint paint = new Paint();
            paint.setColor(negative ? Color.TRANSPARENT : this.theme.getTutorialBackgroundColor(context));

            // The paint is captured by this subclass. The circle is drawn before super.onDraw so
            // the number text lands on top of it, with radius min(cx, cy) so it fits the smaller
            // side.
            this.numberLabel = new TextView(activity) {
                @Override
                protected void onDraw(final Canvas canvas) {
                    final int cx = this.getMeasuredWidth() / 2;
                    final int cy = this.getMeasuredHeight() / 2;
                    canvas.drawCircle(cx, cy, Math.min(cx, cy), paint);
                    super.onDraw(canvas);
                }
            };
            this.numberLabel.setTextSize(this.theme.getSmallTextSize(context));
            this.numberLabel.setTypeface(this.theme.getButtonTypeface(activity));
            this.numberLabel.setTextColor(negative ? Color.TRANSPARENT : this.theme.getTutorialTextColor());
            this.numberLabel.setText(String.valueOf(item.getValue()));
            this.numberLabel.setGravity(Gravity.CENTER);
            this.addView(this.numberLabel);
        }

        // Configure step label
        this.labelView = new TextView(activity);
        this.labelView.setText(item.getLabel());
        this.labelView.setTextSize(this.theme.getSmallTextSize(context));
        this.labelView.setTextColor(this.theme.getTutorialTextColor());
        this.labelView.setTypeface(this.theme.getButtonTypeface(activity));
        this.labelView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        this.addView(this.labelView);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int layoutWidth = MeasureSpec.getSize(widthMeasureSpec);

        final int padding = this.theme.getDefaultSpacing(this.getContext());

        final float xdpi = this.getResources().getDisplayMetrics().density;
        // Fixed 25dp square for the icon or number; at density 3.0 that is 75px.
        final int size = Math.round(25 * xdpi);
        final int measureSpec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);

        // Measure image icon
        if (this.hasImage && this.iconView != null) {
            this.iconView.measure(measureSpec, measureSpec);
            this.iconView.getLayoutParams().width = this.iconView.getMeasuredWidth();
            this.iconView.getLayoutParams().height = this.iconView.getMeasuredHeight();
        } else if (this.numberLabel != null) {
            // Measure integer label
            this.numberLabel.measure(measureSpec, measureSpec);
            this.numberLabel.getLayoutParams().width = this.numberLabel.getMeasuredWidth();
            this.numberLabel.getLayoutParams().height = this.numberLabel.getMeasuredHeight();
        }

        // Measure label
        final int widthWithoutLabel = layoutWidth - View.MeasureSpec.getSize(measureSpec) - padding;
        final int widthSpec = MeasureSpec.makeMeasureSpec(widthWithoutLabel, MeasureSpec.EXACTLY);
        this.labelView.measure(widthSpec, 0);
        this.labelView.getLayoutParams().width = this.labelView.getMeasuredWidth();
        this.labelView.getLayoutParams().height = this.labelView.getMeasuredHeight();

        if (this.hasImage && this.iconView != null) {
            // Position the drawable icon
            this.iconView.setX(0);
            // Vertically centers the icon against the taller of icon and label. With a 120px label
            // and 75px icon, y = (120 - 75) / 2 = 22.
            this.iconView.setY(Math.round((Math.max(this.iconView.getMeasuredHeight(), this.labelView.getMeasuredHeight()) - this.iconView.getMeasuredHeight()) / 2));
        } else if (this.numberLabel != null) {
            // Position the integer label
            this.numberLabel.setX(0);
            this.numberLabel.setY(Math.round((Math.max(this.numberLabel.getMeasuredHeight(), this.labelView.getMeasuredHeight()) - this.numberLabel.getMeasuredHeight()) / 2));
        }

        // Position the main text label
        final int iconWidth;
        if (this.numberLabel != null) {
            iconWidth = this.numberLabel.getMeasuredWidth();
        } else if (this.iconView != null) {
            iconWidth = this.iconView.getMeasuredWidth();
        } else {
            iconWidth = 0;
        }
        // The label starts one spacing to the right of the icon. It sits at the top, because the
        // row height comes from the taller child.
        this.labelView.setX(iconWidth + padding);
        this.labelView.setY(0);

        int maxHeight = 0;
        if (this.numberLabel != null) {
            maxHeight = this.numberLabel.getMeasuredHeight();
        } else if (this.iconView != null) {
            maxHeight = this.iconView.getMeasuredHeight();
        }

        // Forces the row height to the taller of icon and label, regardless of the height spec
        // passed in.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Math.max(maxHeight, this.labelView.getMeasuredHeight()), MeasureSpec.EXACTLY));
    }

    public void setText(final String text) {
        this.labelView.setText(text);
    }

    public void setText(final int stringResource) {
        this.labelView.setText(stringResource);
    }
}
