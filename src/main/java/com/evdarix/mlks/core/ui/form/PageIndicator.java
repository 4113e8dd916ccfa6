/*
 * Draws a row of dots that marks the current page of a ViewPager. setViewPager registers this view
 * as a page-change listener and reads the current item. onPageSelected then tracks the selected
 * index and redraws. onMeasure sizes the row from the adapter's page count, and onDraw enlarges
 * the current dot. Once a pager is attached it must have an adapter, because measuring and drawing
 * both read its count.
 */
package com.evdarix.mlks.core.ui.form;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.view.View;

public final class PageIndicator extends View implements ViewPager.OnPageChangeListener {
    private final Paint paint = new Paint();
    private ViewPager viewPager;
    private int currentPage;
    private int dotSize;
    private int dotSpacing;

    public PageIndicator(Context context) {
        super(context);

        // Dots are opaque white until setIndicatorColor changes the paint.
        this.paint.setColor(0xffffffff);
        this.paint.setFlags(1);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // A redraw happens only when the selected page actually changes.
        if (this.currentPage != position) {
            this.currentPage = position;
            this.invalidate();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        this.viewPager.addOnPageChangeListener(this);
        this.currentPage = viewPager.getCurrentItem();
        this.invalidate();
    }

    public void setIndicatorColor(int color) {
        this.paint.setColor(color);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = this.getResources().getDisplayMetrics().density;

        // At density 2 with 3 pages, the dots are 16 px and the gaps 12 px, so the width is 3×16 +
        // 2×12 = 72 px and the height is 16 px.
        this.dotSize = Math.round(8 * density);
        this.dotSpacing = Math.round(6 * density);

        // One dot per page, with spacing between consecutive dots
        int width = this.dotSize * (this.viewPager != null ? this.viewPager.getAdapter().getCount() : 0) +
                this.dotSpacing * (this.viewPager != null ? this.viewPager.getAdapter().getCount() - 1 : 0);
        int height = this.dotSize;

        // Both dimensions are forced EXACTLY, so the parent's specs are ignored and the view
        // always takes the size of the dot row.
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int step = this.dotSize + this.dotSpacing;
        for (int i = 0; i < (this.viewPager != null ? this.viewPager.getAdapter().getCount() : 0); i++) {
            // Dot i is centered at dotSize/2 + i×(dotSize+dotSpacing); with 16 px dots and 12 px
            // gaps the centers fall at 8, 36 and 64. The current dot has radius 8 and each of the
            // others 16/3, about 5.3.
            canvas.drawCircle((this.dotSize / 2f + step * i), this.dotSize / 2f, this.dotSize / (this.currentPage == i ? 2f : 3f), this.paint);
        }
    }
}
