/*
 * Draws a row of white dots, one per carousel page, with the current page's dot larger.
 * attachToPager must be called before measuring and drawing, because it registers the indicator as
 * a page listener and sets the dot count. Each selected adapter position is then reduced modulo
 * that count, which lets the endless pager map back onto the real slides.
 */
package com.evdarix.mlks.core.ui.carousel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.view.View;

public final class PageIndicator extends View implements ViewPager.OnPageChangeListener {
    private final Paint dotPaint = new Paint();
    private int currentPage;
    private int dotSize;
    private int dotSpacing;
    /**
     * The number of real slides, not the pager's adapter count; it must be positive before a page
     * is selected, since it is used as a modulus.
     */
    private int pageCount;

    public PageIndicator(Context context) {
        super(context);

        dotPaint.setColor(Color.WHITE);
        dotPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
    }

    public void attachToPager(ViewPager viewPager, int pageCount) {
        viewPager.addOnPageChangeListener(this);
        this.pageCount = pageCount;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Endless pager positions fold onto the real pages; with 3 pages, position 7 selects dot
        // 1.
        int newPage = position % pageCount;

        if (currentPage != newPage) {
            currentPage = newPage;
            invalidate();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;

        dotSize = Math.round(8 * density);
        dotSpacing = Math.round(6 * density);

        // Width holds every dot plus the gaps between them. At density 2, dots are 16 pixels with
        // 12-pixel gaps, so three pages give 3×16 + 2×12 = 72 by 16 pixels.
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(dotSize * pageCount + dotSpacing * (pageCount - 1), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(dotSize, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int totalDotSize = dotSize + dotSpacing;

        for (int i = 0; i < pageCount; i++) {
            // Dot i is centered at (dotSize + dotSpacing) × i + dotSize/2, so with 16-pixel dots
            // and 12-pixel gaps, dot 1 sits at x = 36. Its radius is half the dot size on the
            // current page and a third on the others.
            canvas.drawCircle(totalDotSize * i + dotSize / 2f, dotSize / 2f, dotSize / ((currentPage == i ? 2f : 3f)), dotPaint);
        }
    }
}
