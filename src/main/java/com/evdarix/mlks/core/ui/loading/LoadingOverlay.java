/*
 * Covers its area with a semi-transparent overlay frame in the kiosk's overlay color, plus an
 * indeterminate progress spinner tinted with the kiosk's theme color. onMeasure centers the
 * spinner by hand on each measure pass, and setOverlayAlpha changes the frame's transparency
 * afterwards.
 */
package com.evdarix.mlks.core.ui.loading;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.evdarix.mlks.core.BaseKioskActivity;
import com.evdarix.mlks.drawer.KioskConfig;

@SuppressLint("ViewConstructor")
public final class LoadingOverlay extends FrameLayout {
    private final ProgressBar progressBar;
    private final FrameLayout overlayFrame;

    public LoadingOverlay(BaseKioskActivity kioskActivity) {
        super(kioskActivity);

        KioskConfig config = kioskActivity.getKioskConfig();
        Context context = kioskActivity.getApplicationContext();

        progressBar = new ProgressBar(kioskActivity);
        progressBar.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        progressBar.setIndeterminate(true);

        Drawable.ConstantState progressBarState = progressBar.getIndeterminateDrawable().getConstantState();

        if (progressBarState != null) {
            // mutate() on a fresh drawable from the constant state gives this bar its own copy, so
            // the color filter does not spread to other progress bars sharing that state.
            Drawable indeterminateDrawable = progressBarState.newDrawable().mutate();
            // SRC_IN keeps the spinner's shape and replaces its color with the theme color.
            indeterminateDrawable.setColorFilter(config.getThemeColor(context), PorterDuff.Mode.SRC_IN);
            progressBar.setIndeterminateDrawable(indeterminateDrawable);
        }

        addView(progressBar);

        overlayFrame = new FrameLayout(kioskActivity);
        overlayFrame.setAlpha(0.5f);
        overlayFrame.setBackgroundColor(config.getOverlayColor());
        // The overlay is added after the spinner, so it draws on top of it and dims it by the same
        // alpha.
        addView(overlayFrame);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // The spinner is measured with unspecified size and then placed by position rather than by
        // gravity. For a width of 1080 and a bar 96 pixels wide, x = 492.
        progressBar.measure(0, 0);
        progressBar.setX((width - progressBar.getMeasuredWidth()) / 2);
        progressBar.setY((height - progressBar.getMeasuredHeight()) / 2);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setOverlayAlpha(float alpha) {
        overlayFrame.setAlpha(alpha);
    }
}
