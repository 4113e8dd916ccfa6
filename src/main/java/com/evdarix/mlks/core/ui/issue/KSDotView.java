/*
 * Draws an anti-aliased filled circle, gray until setColor is called, with a diameter equal to the
 * view's smaller side and centred in the view. setColor invalidates the view, so the next draw
 * uses the new colour.
 */
package com.evdarix.mlks.core.ui.issue;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Small filled circle showing an issue's status color, centred in the view's bounds.
 */
public class KSDotView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public KSDotView(Context context) {
        this(context, null);
    }

    public KSDotView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.GRAY);
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A 24x16 view gives a radius of 8, so the circle touches the top and bottom edges and
        // leaves 4 px at each side.
        final float radius = Math.min(getWidth(), getHeight()) / 2f;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
    }
}
