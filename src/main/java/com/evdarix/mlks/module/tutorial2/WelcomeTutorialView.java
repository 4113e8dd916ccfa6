/*
 * Shows a welcome title and a subtitle filled with the kiosk title, centered around the middle of
 * this view. The constructor creates both TextViews and keeps them in fields along with the theme.
 * onMeasure sizes the texts to a shared width and positions them with setX/setY before
 * FrameLayout's own measuring runs.
 */
package com.evdarix.mlks.module.tutorial2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evdarix.mlks.R;
import com.evdarix.mlks.actions.IssueUiUtils;
import com.evdarix.mlks.core.BaseKioskActivity;
import com.evdarix.mlks.drawer.KioskConfig;

import java.util.Locale;

@SuppressLint("ViewConstructor")
public class WelcomeTutorialView extends FrameLayout {
    private final KioskConfig theme;
    private final TextView title;
    private final TextView subtitle;

    public WelcomeTutorialView(BaseKioskActivity activity) {
        super(activity);
        this.theme = activity.getKioskConfig();

        this.title = new TextView(activity);
        this.title.setText(R.string.tutorial_welcome_title);
        this.title.setTextColor(this.theme.getTutorialTextColor());
        this.title.setTypeface(this.theme.getLargeTypeface(activity), Typeface.BOLD);
        this.title.setTextSize(30f);
        this.title.setGravity(Gravity.CENTER_HORIZONTAL);
        this.addView(this.title);

        this.subtitle = new TextView(activity);
        // The subtitle resource is a format pattern whose argument is the kiosk title, formatted
        // without localization because the Locale is null.
        this.subtitle.setText(String.format((Locale) null, activity.getString(R.string.tutorial_welcome_subtitle), this.theme.getKioskTitle(activity)));
        this.subtitle.setTextColor(this.theme.getTutorialTextColor());
        this.subtitle.setTypeface(this.theme.getMediumTypeface(activity));
        this.subtitle.setTextSize(this.theme.getMediumTextSize());
        this.subtitle.setGravity(Gravity.CENTER_HORIZONTAL);
        this.addView(this.subtitle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Context context = this.getContext();
        final boolean isHorizontal = IssueUiUtils.isTablet(context) || !IssueUiUtils.isPortrait(context);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Tablets and landscape screens give each text half the width, so 1200 gives 600. Portrait
        // phones get the full width less padding on both sides, so 1080 - 2 * 32 = 1016.
        int targetWidthMeasureSpec = MeasureSpec.makeMeasureSpec(isHorizontal ? Math.round(width / 2) : width - (this.theme.getDefaultPadding(context) * 2), MeasureSpec.EXACTLY);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        this.title.measure(targetWidthMeasureSpec, MeasureSpec.UNSPECIFIED);
        // Storing measured sizes in the layout params makes super.onMeasure measure the texts at
        // exactly these sizes.
        this.title.getLayoutParams().width = this.title.getMeasuredWidth();
        this.title.getLayoutParams().height = this.title.getMeasuredHeight();
        this.subtitle.measure(targetWidthMeasureSpec, MeasureSpec.UNSPECIFIED);
        this.subtitle.getLayoutParams().width = this.subtitle.getMeasuredWidth();
        this.subtitle.getLayoutParams().height = this.subtitle.getMeasuredHeight();

        // Title sits just above the vertical center, subtitle just below it
        this.title.setX(isHorizontal ? (width - this.title.getMeasuredWidth()) / 2 : this.theme.getDefaultPadding(context));
        // With a height of 800 and a 100-pixel title, the title spans y 300 to 400 and the
        // subtitle starts at 400, so the pair meets at the middle.
        this.title.setY(Math.round(height / 2) - this.title.getMeasuredHeight());
        // In the horizontal case x centers each text, for example (1200 - 600) / 2 = 300.
        // Otherwise both texts start at the default padding, which centers them because their
        // width leaves one padding on each side.
        this.subtitle.setX(isHorizontal ? (width - this.subtitle.getMeasuredWidth()) / 2 : this.theme.getDefaultPadding(context));
        this.subtitle.setY(Math.round(height / 2));

        // This runs after positioning, so FrameLayout measures the children at the sizes stored in
        // their layout params and takes its own size from the incoming specs.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
