/*
 * Draws two bitmaps side by side as one drawable. The constructor scales the shorter bitmap up so
 * both have the same height, then reports the combined width and the shared height as the
 * intrinsic size. draw splits the bounds using the left bitmap's aspect ratio and stretches each
 * bitmap into its part. Alpha and color filter go through one paint shared by both bitmaps.
 */
package com.evdarix.lib.pdfreader.util.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class SplitBitmapDrawable extends Drawable {
    private final Bitmap leftBitmap, rightBitmap;
    private final Rect leftBounds = new Rect(), rightBounds = new Rect();
    private final Paint paint = new Paint();
    private float leftWidth, leftHeight, rightWidth, rightHeight;

    private int intrinsicWidth, intrinsicHeight;

    public SplitBitmapDrawable(Bitmap leftBitmap, Bitmap rightBitmap) {
        this.leftBitmap = leftBitmap;
        this.rightBitmap = rightBitmap;

        // Sizes are measured at density 160, so both bitmaps are compared in the same units
        // whatever their own density.
        leftWidth = leftBitmap.getScaledWidth(160);
        leftHeight = leftBitmap.getScaledHeight(160);
        rightWidth = rightBitmap.getScaledWidth(160);
        rightHeight = rightBitmap.getScaledHeight(160);

        // Example: with left 100x200 and right 150x100, the right is zoomed by 2 to 300x200,
        // giving an intrinsic size of 400x200.
        if (leftHeight < rightHeight) {
            final float zoomLeft = rightHeight / leftHeight;
            leftWidth *= zoomLeft;
            leftHeight *= zoomLeft;
        } else if (leftHeight > rightHeight) {
            final float zoomLeft = leftHeight / rightHeight;
            rightWidth *= zoomLeft;
            rightHeight *= zoomLeft;
        }

        intrinsicWidth = Math.round(leftWidth + rightWidth);
        intrinsicHeight = Math.round(leftHeight);
    }

    @Override
    public void draw(final Canvas canvas) {
        final Rect bounds = getBounds();

        // The split point comes from the bounds height times the left bitmap's width-to-height
        // ratio, so the left part keeps its proportions.
        final int left = Math.round(bounds.top + bounds.height() * leftWidth / leftHeight);
        final int right = Math.round(bounds.top + bounds.height() * rightWidth / rightHeight);

        leftBounds.set(0, 0, left, bounds.top + bounds.height());
        canvas.drawBitmap(leftBitmap, null, leftBounds, paint);

        rightBounds.set(left, 0, bounds.right, bounds.bottom);
        canvas.drawBitmap(rightBitmap, null, rightBounds, paint);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public int getOpacity() {
        return paint.getAlpha() == 0xFF ? PixelFormat.OPAQUE : paint.getAlpha() >= 0 ? PixelFormat.TRANSPARENT : PixelFormat.UNKNOWN;
    }

    @Override
    public int getIntrinsicWidth() {
        return intrinsicWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return intrinsicHeight;
    }
}
