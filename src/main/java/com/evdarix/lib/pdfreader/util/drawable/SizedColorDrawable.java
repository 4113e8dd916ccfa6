/*
 * Solid color drawable that reports a fixed intrinsic size, so views that measure it get the given
 * width and height instead of none.
 */
package com.evdarix.lib.pdfreader.util.drawable;

import android.graphics.drawable.ColorDrawable;

public final class SizedColorDrawable extends ColorDrawable {

    private final int intrinsicWidth, intrinsicHeight;

    public SizedColorDrawable(int color, int intrinsicWidth, int intrinsicHeight) {
        super(color);

        this.intrinsicWidth = intrinsicWidth;
        this.intrinsicHeight = intrinsicHeight;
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
