package com.evdarix.lib.pdfreader.util.render.engine;

import android.graphics.Bitmap;

import java.io.File;

/**
 * Rasterises a part of a document page into a bitmap.
 */
public interface BitmapRenderer {

    /**
     * Draws page pageNumber (1-based) of file, scaled to pageWidth x pageHeight pixels, into
     * bitmap, whose top-left pixel shows the point (offsetX, offsetY) of the scaled page. Throws
     * when the page cannot be rendered.
     */
    void render(File file, int pageNumber, int pageWidth, int pageHeight, int offsetX, int offsetY, Bitmap bitmap) throws Exception;
}
