/*
 * Builds a full-screen tutorial from the page views that the kiosk configuration supplies. The
 * pages are shown in a ViewPager, with an optional page indicator and a skip button in a 48dp
 * strip below it. The constructor creates and adds the children. onMeasure then positions them by
 * hand with setX/setY and writes their measured sizes into their layout params, and the final
 * FrameLayout measure pass uses those sizes. Tapping skip asks the activity to remove its drawer
 * panel.
 */
package com.evdarix.mlks.module.tutorial;

import android.annotation.SuppressLint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evdarix.mlks.R;
import com.evdarix.mlks.core.BaseKioskActivity;
import com.evdarix.mlks.core.ui.form.PageIndicator;
import com.evdarix.mlks.drawer.KioskConfig;

import java.util.List;

@SuppressLint("ViewConstructor")
public class TutorialView extends FrameLayout {

    private final KioskConfig theme;

    private final ViewPager pager;

    private TextView skipButton;
    private PageIndicator pageIndicator;

    /**
     * Called from the constructor, so an override runs before any subclass fields are initialised
     * and must not depend on them.
     */
    public List<View> getPages(final BaseKioskActivity activity) {
        final List<View> pages = theme.createTutorialViews(activity);

        return pages;
    }

    /**
     * Hook called once from the constructor; returning false leaves skipButton null, and onMeasure
     * then skips it.
     */
    public boolean showSkipButton() {
        return true;
    }

    public boolean showPageIndicator() {
        return true;
    }

    public TutorialView(final BaseKioskActivity activity) {
        super(activity);
        // theme must be set before getPages runs, because getPages reads it.
        this.theme = activity.getKioskConfig();

        this.setBackgroundColor(0xFF2D2A2B);

        final List<View> pages = getPages(activity);

        // Configure pager
        this.pager = new ViewPager(activity);
        // The adapter hands out the same prebuilt view instances on every call instead of
        // inflating new ones. Each page object is the view itself, which is why isViewFromObject
        // compares by identity.
        this.pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public boolean isViewFromObject(final View view, final Object o) {
                return view == o;
            }

            @Override
            public Object instantiateItem(final ViewGroup parent, final int position) {
                final View view = pages.get(position);
                // destroyItem removes the view again, so a page is never attached twice when the
                // pager re-instantiates it.
                parent.addView(view);

                return view;
            }

            @Override
            public void destroyItem(final ViewGroup parent, final int position, final Object item) {
                parent.removeView((View) item);
            }
        });
        this.addView(this.pager);

        if (this.showPageIndicator()) {
            // Configure page indicator
            this.pageIndicator = new PageIndicator(activity);
            this.pageIndicator.setViewPager(this.pager);
            this.addView(this.pageIndicator);
        }

        if (this.showSkipButton()) {
            // Configure skip button
            this.skipButton = new TextView(activity);
            this.skipButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_forward_white_24dp, 0);
            this.skipButton.setCompoundDrawablePadding(Math.round(theme.getDefaultPadding(activity) / 2));
            this.skipButton.setText(R.string.tutorial_button_skip);
            this.skipButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            this.skipButton.setTextSize(this.theme.getMediumTextSize());
            this.skipButton.setTextColor(this.theme.getTutorialTextColor());
            this.skipButton.setTypeface(this.theme.getMediumTypeface(activity));
            this.skipButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View view) {
                    activity.removeDrawerPanel();
                }
            });
            this.addView(this.skipButton);
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int layoutWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int layoutHeight = MeasureSpec.getSize(heightMeasureSpec);
        final float xdpi = this.getResources().getDisplayMetrics().density;
        // Height of the bottom strip that holds the indicator and skip button. At density 2.0 it
        // is 96px, so on a 1920px-tall layout the pager gets 1824px and the strip starts at
        // y=1824.
        final int toolbarHeight = Math.round(48 * xdpi);
        int top = 0, left = 0;

        // Measure pager
        this.pager.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(layoutHeight - toolbarHeight, MeasureSpec.EXACTLY));
        // The measured sizes are copied into the layout params so that super.onMeasure at the end
        // re-measures the children at these exact sizes. addView has already given each child
        // default params.
        this.pager.getLayoutParams().width = this.pager.getMeasuredWidth();
        this.pager.getLayoutParams().height = this.pager.getMeasuredHeight();

        this.pager.setX(left);
        this.pager.setY(top);

        top += this.pager.getMeasuredHeight();

        if (this.pageIndicator != null) {
            // Measure page indicator
            this.pageIndicator.measure(0, 0);
            this.pageIndicator.getLayoutParams().width = this.pageIndicator.getMeasuredWidth();
            this.pageIndicator.getLayoutParams().height = this.pageIndicator.getMeasuredHeight();

            // Centers the indicator horizontally and vertically within the strip below the pager.
            this.pageIndicator.setX(Math.round((layoutWidth - this.pageIndicator.getMeasuredWidth()) / 2));
            this.pageIndicator.setY(top + Math.round((toolbarHeight - this.pageIndicator.getMeasuredHeight()) / 2));
        }

        if (this.skipButton != null) {
            // Measure skip button
            this.skipButton.measure(0, MeasureSpec.makeMeasureSpec(Math.round(48 * xdpi), MeasureSpec.EXACTLY));
            this.skipButton.getLayoutParams().width = this.skipButton.getMeasuredWidth();
            this.skipButton.getLayoutParams().height = this.skipButton.getMeasuredHeight();

            // Right-aligns the button with the theme's default padding as the right margin.
            this.skipButton.setX(layoutWidth - this.skipButton.getMeasuredWidth() - this.theme.getDefaultPadding(this.getContext()));
            this.skipButton.setY(top);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
