/*
 * Hands out bitmaps of one fixed width, height and config. obtain reuses a bitmap returned through
 * recycle when one is pooled, and otherwise allocates a new one.
 */
package com.evdarix.lib.pdfreader.util.cache;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class BitmapPool {

    private static final String TAG = BitmapPool.class.getSimpleName();

    private final List<Bitmap> pool = new ArrayList<Bitmap>();
    private final int width, height;
    private final Bitmap.Config config;

    public BitmapPool(int width, int height, Bitmap.Config config) {
        this.width = width;
        this.height = height;
        this.config = config;
    }

    public Bitmap obtain() throws OutOfMemoryError {
        // The oldest pooled bitmap is reused first. A fresh allocation may throw OutOfMemoryError.
        return this.pool.size() > 0 ? this.pool.remove(0) : //
                Bitmap.createBitmap(this.width, this.height, this.config);
    }

    public void recycle(Bitmap bitmap) {
        this.pool.add(bitmap);
    }

    public void clear() {
        this.pool.clear();
    }
}
