/*
 * Renders a region of a PDF page into a bitmap supplied by the caller, on a shared background
 * thread, and reports back on the main thread. render re-posts itself to the background looper
 * when called from another thread. It then runs the engine and posts exactly one of onSuccess or
 * onError, passing the same bitmap. A single shared instance is held in a static field that
 * subclasses fill.
 */
package com.evdarix.lib.pdfreader.util.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.evdarix.lib.pdfreader.util.display.ThreadHandler;
import com.evdarix.lib.pdfreader.util.render.engine.BitmapRenderer;
import com.evdarix.lib.pdfreader.util.render.engine.PdfRenderer;

import java.io.File;

public class BasePdfRenderer {

    protected static BasePdfRenderer instance;

    protected final ThreadHandler backgroundThread;
    protected final Handler mainHandler;

    protected final Context context;
    protected final BitmapRenderer renderer;

    public static interface RenderCallback {
        public void onSuccess(Bitmap finishedBitmap);
        public void onError(Bitmap originalBitmap);
    }

    protected BasePdfRenderer(Context context) {
        // Every renderer uses the one thread registered under this name, so renders run one after
        // another.
        this.backgroundThread = ThreadHandler.getInstance("pdf_reader_background", false);
        this.context = context;
        this.renderer = new PdfRenderer(context);
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    public ThreadHandler getBackgroundThread() {
        return this.backgroundThread;
    }

    public void render(final File file, final int pageIndex, //
            final int x, final int y, final int width, final int height, //
            final Bitmap pageBitmap, final RenderCallback callback) {

        if (!this.backgroundThread.isCurrentThread()) {
            this.backgroundThread.getHandler().post(new Runnable() {
                @Override public void run() {
                    render(file, pageIndex, x, y, width, height, pageBitmap, callback);
                }
            });
            return;
        }

        try {
            this.renderer.render(file, pageIndex, x, y, width, height, pageBitmap);
        } catch (Throwable t) {
            this.mainHandler.post(new Runnable() {
                @Override public void run() {
                    callback.onError(pageBitmap);
                }
            });
            return;
        }
        this.mainHandler.post(new Runnable() {
            @Override public void run() {
                callback.onSuccess(pageBitmap);
            }
        });
    }

}
