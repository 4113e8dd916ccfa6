/*
 * Renders tiles of one page, or two pages side by side, into pooled bitmaps off the UI thread for
 * the tiled zoom overlay. loadTile enqueues a task on a shared queue. The task finds the page
 * under the tile, computes a render size and offset for the tile's level, and posts to the
 * renderer's background thread, which takes a bitmap from a shared pool and renders into it. The
 * task stored on each tile ties a finished render to the request that started it. This lets
 * recycleTile cancel a render, and the late bitmap then goes back to the pool instead of onto the
 * tile.
 */
package com.evdarix.lib.pdfreader.ui.tile;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.evdarix.lib.pdfreader.material.Page;
import com.evdarix.lib.pdfreader.ui.pdf.PdfPageView;
import com.evdarix.lib.pdfreader.ui.zoom.ZoomableView;
import com.evdarix.lib.pdfreader.util.cache.BitmapPool;
import com.evdarix.lib.pdfreader.util.display.TaskQueue;
import com.evdarix.lib.pdfreader.util.render.BasePdfRenderer;
import com.evdarix.lib.pdfreader.util.render.EncryptedPdfRenderer;

/**
 * Tool to handle zoomable view overlay tile renderer.
 */
public class PdfTiledZoomRenderer extends AbstractTileRenderer {

    private static final String TAG = PdfTiledZoomRenderer.class.getSimpleName();

    /**
     * Set in attach; it is the attached view cast to its PDF type.
     */
    private PdfPageView pdfView;

    /**
     * Shared by all instances and created on first use.
     */
    private static TaskQueue renderQueue;

    /**
     * Shared by all instances; it holds tileSize by tileSize bitmaps.
     */
    private static BitmapPool bitmapPool;


    /**
     * Constructs a {@link PdfTiledZoomRenderer} with min and max levels.
     *
     * @param minLevel the minimum level to be rendered
     * @param maxLevel the maximum level to be rendered
     */
    public PdfTiledZoomRenderer(int minLevel, int maxLevel, boolean enabled) {
        super(minLevel, maxLevel, enabled);
    }

    @Override
    protected Tile createTile() {
        return new ZoomTile();
    }

    @Override
    protected void attach(ZoomableView view) {
        // Rejects any other view type, because the page geometry below needs PdfPageView.
        if (!(view instanceof PdfPageView)) {
            throw new IllegalStateException("PdfTiledZoomRenderer should only be used with PdfZoomView.");
        }
        // Assigned before super.attach, because that method calls getBaseScale, which reads
        // pdfView to anchor the grid.
        pdfView = (PdfPageView) view;
        super.attach(view);
    }

    @Override
    protected float getBaseScale() {
        // In double page mode, returns the scaled width of the left page, so a tile column edge
        // falls exactly on the page split.
        float baseScale;
        if (pdfView != null && pdfView.isDoublePage()) {
            float firstW = pdfView.getFirstPage().getWidth();
            float firstH = pdfView.getFirstPage().getHeight();
            assert pdfView.getSecondPage() != null;
            float secondW = pdfView.getSecondPage().getWidth();
            float secondH = pdfView.getSecondPage().getHeight();

            // Scales the shorter page up so both pages have the same height, scaling its width by
            // the same ratio.
            if (firstH < secondH) {
                float ratio = secondH / firstH;
                firstW = firstW * ratio;
                firstH = firstH * ratio;
            } else if (firstH > secondH) {
                float ratio = firstH / secondH;
                secondW = secondW * ratio;
            }

            // Fits the pair into the view by the smaller of the width and height ratios. For
            // example, two 600x800 pages in a 1200x800 view give scale 1 and a base of 600.
            float fractionPage = viewWidth / (firstW + secondW);
            float scale2Page = Math.min(fractionPage, viewHeight / firstH);
            float baseWidth = firstW * scale2Page;
            baseScale = baseWidth;
        } else {
            baseScale = super.getBaseScale();
        }
        return baseScale;
    }

    @Override
    protected void loadTile(Tile tile) {
        // The loading flag stops a tile from being queued again while a request is pending, since
        // draw calls this on every frame.
        if (!tile.loading) {
            tile.loading = true;
            requestTile((ZoomTile) tile);
        }
    }

    /**
     * Replaces the tile's task; the render callbacks compare against it to detect a recycled or
     * re-requested tile.
     */
    protected void requestTile(final ZoomTile tile) {
        tile.renderTask = new TaskQueue.Task() {
            @Override
            public void execute() {
                renderTile(tile, new Runnable() {
                    @Override
                    public void run() {
                        // The task ends only when the asynchronous render reports back, not when
                        // execute returns.
                        finish();
                    }
                });
            }

            @Override
            protected void finish() {
                // Clears the tile's reference only if no newer task has replaced it.
                if (tile.renderTask == this) {
                    tile.renderTask = null;
                }
                super.finish();
            }

            @Override
            public void cancel() {
                // Clearing the reference makes an in-flight render see a mismatch and return its
                // bitmap to the pool.
                tile.renderTask = null;
                super.cancel();
            }
        };

        getRenderQueue().enqueue(tile.renderTask);
    }

    protected void renderTile(final ZoomTile tile, final Runnable onDone) {
        // Captured now so the callbacks can tell whether the tile was recycled or re-requested in
        // the meantime.
        final TaskQueue.Task task = tile.renderTask;
        if (pdfView != null) {

            final Page page = findPageFor(tile);
            // Level i renders at 2^(i-1) times the view size. Its tiles are tileSize / 2^(i-1)
            // wide, so each one comes out tileSize pixels square, which matches the pool's
            // bitmaps.
            final float scale = powerOfTwo(tile.page);
            final int w;
            final int h;
            final int x;
            final int y;
            if (pdfView.isDoublePage()) {
                float firstW = pdfView.getFirstPage().getWidth();
                float firstH = pdfView.getFirstPage().getHeight();
                assert pdfView.getSecondPage() != null;
                float secondW = pdfView.getSecondPage().getWidth();
                float secondH = pdfView.getSecondPage().getHeight();

                if (firstH < secondH) {
                    float ratio = secondH / firstH;
                    firstW = firstW * ratio;
                    firstH = firstH * ratio;
                } else if (firstH > secondH) {
                    float ratio = firstH / secondH;
                    secondW = secondW * ratio;
                }

                float fractionPage = viewWidth / (firstW + secondW);
                float scale2Page = Math.min(fractionPage, viewHeight / firstH);
                float baseWidth = firstW * scale2Page;
                float baseHeight = secondW * scale2Page;

                // Here w and h give the page area at this scale, and x, y give the tile's top-left
                // within it. For the left page, the width subtracts baseHeight, the right page's
                // scaled width computed from secondW.
                if (page == pdfView.getFirstPage()) {
                    // left page
                    w = Math.round((viewWidth - baseHeight + marginX + 0) * scale);
                    h = Math.round((viewHeight + marginY) * scale);
                    x = Math.round((tile.bounds.left - offsetX) * scale);
                    y = Math.round((tile.bounds.top - offsetY) * scale);
                } else {
                    // right page
                    w = Math.round((viewWidth - baseWidth + marginX) * scale);
                    h = Math.round((viewHeight + marginY) * scale);
                    // For the right page, x is measured from the page split at baseWidth, so the
                    // tile maps into that page's own coordinates.
                    x = Math.round((tile.bounds.left - offsetX - baseWidth) * scale);
                    y = Math.round(((tile.bounds.top - offsetY)) * scale);
                }
            } else {
                // With a single page, the whole view plus margin is the render area; for example,
                // at level 2 a 1080-wide view with no margin renders 2160 wide.
                w = Math.round((viewWidth + marginX) * scale);
                h = Math.round((viewHeight + marginY) * scale);
                x = Math.round((tile.bounds.left - offsetX) * scale);
                y = Math.round((tile.bounds.top - offsetY) * scale);
            }


            EncryptedPdfRenderer.getInstance(pdfView.getContext()).getBackgroundThread().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    Bitmap bitmap;
                    try {
                        // Pool bitmaps are obtained on this background thread.
                        bitmap = getBitmapPool().obtain();
                    } catch (OutOfMemoryError e) {
                        // When memory runs out, frees the pooled bitmaps, requests garbage
                        // collection and retries the whole render one second later.
                        getBitmapPool().clear();
                        System.gc();
                        // Try again in 1 second
                        EncryptedPdfRenderer.getInstance(pdfView.getContext()).getBackgroundThread().getHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                renderTile(tile, onDone);
                            }
                        }, 1000);
                        return;
                    }

                    if (page == null) {
                        return;
                    }

                    // Passes the page, the scaled size w, h, the tile offset x, y and the pooled
                    // bitmap; the result arrives through the callback.
                    EncryptedPdfRenderer.getInstance(pdfView.getContext()).renderFromReader(
                            page,
                            w, h, x, y,
                            bitmap,
                            new BasePdfRenderer.RenderCallback() {
                                @Override
                                public void onSuccess(Bitmap bitmap) {
                                    // The tile was recycled while rendering, so the bitmap goes
                                    // back to the pool instead of onto the tile.
                                    if (tile.renderTask != task) {
                                        returnToPool(bitmap);
                                        onDone.run();
                                        return;
                                    }
                                    // Wrapping the bitmap gives it to the tile until recycleTile
                                    // sends it back to the pool.
                                    tile.drawable = new BitmapDrawable(pdfView.getResources(), bitmap);
                                    tile.loading = false;

                                    // Only a tile still on screen needs a redraw.
                                    if (tile.visible) {
                                        onTileUpdated(tile);
                                    }

                                    onDone.run();
                                }

                                @Override
                                public void onError(Bitmap error) {
                                    // A recycled or re-requested tile keeps its current loading
                                    // state.
                                    if (tile.renderTask == task) {
                                        tile.loading = false;
                                    }
                                    // Returns the bitmap taken from the pool, not the callback
                                    // argument.
                                    returnToPool(bitmap);
                                    onDone.run();
                                }
                            });
                }
            });
        }
    }

    /**
     * Picks the page under the tile's horizontal centre. Only double page mode can return the
     * second page, and the result is null before attach.
     */
    protected Page findPageFor(Tile tile) {
        Page page;
        if (pdfView == null) {
            page = null;
        } else {
            page = pdfView.getFirstPage();
            if (pdfView.isDoublePage()) {
                float firstW = pdfView.getFirstPage().getWidth();
                float firstH = pdfView.getFirstPage().getHeight();
                assert pdfView.getSecondPage() != null;
                float secondW = pdfView.getSecondPage().getWidth();
                float secondH = pdfView.getSecondPage().getHeight();

                if (firstH < secondH) {
                    float ratio = secondH / firstH;
                    firstW = firstW * ratio;
                    firstH = firstH * ratio;
                } else if (firstH > secondH) {
                    float ratio = firstH / secondH;
                    secondW = secondW * ratio;
                }

                float fractionPage = viewWidth / (firstW + secondW);
                float scale2Page = Math.min(fractionPage, viewHeight / firstH);
                float baseWidth = firstW * scale2Page;
                // Tile edges were aligned on the page split in attach, so the centre lies clearly
                // on one side. For example, with offset 0 and baseWidth 600, a tile from 600 to
                // 792 has its centre at 696 and maps to the second page.
                float x = (tile.bounds.left + tile.bounds.right) * 0.5f;
                if (x > offsetX + baseWidth) {
                    page = pdfView.getSecondPage();
                } else {
                    page = pdfView.getFirstPage();
                }
            }
        }
        return page;
    }

    @Override
    protected void recycleTile(Tile tile) {
        ZoomTile zoomTile = (ZoomTile) tile;
        // Cancelling clears renderTask, so a render still running sees the mismatch and returns
        // its bitmap to the pool.
        if (zoomTile.renderTask != null) {
            zoomTile.renderTask.cancel();
        }

        if (tile.drawable != null) {
            // The cast relies on drawables being set only as BitmapDrawable, as onSuccess does.
            final Bitmap bitmap = ((BitmapDrawable) tile.drawable).getBitmap();
            tile.drawable = null;
            if (pdfView != null) {
                // The bitmap goes back on the same background thread where pool bitmaps are
                // obtained.
                EncryptedPdfRenderer.getInstance(pdfView.getContext()).getBackgroundThread().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        getBitmapPool().recycle(bitmap);
                    }
                });
            }
        }

        // Reset so the next draw can request the tile again.
        tile.loading = false;
    }

    protected static TaskQueue getRenderQueue() {
        if (renderQueue == null) {
            renderQueue = new TaskQueue();
        }
        return renderQueue;
    }


    protected static BitmapPool getBitmapPool() {
        if (bitmapPool == null) {
            // Relies on draw having set tileSize before the first request; the bitmaps use
            // RGB_565.
            bitmapPool = new BitmapPool(tileSize, tileSize, Bitmap.Config.RGB_565);
        }
        return bitmapPool;
    }

    /**
     * Clears and drops the shared pool; the next getBitmapPool call builds a new one with the
     * current tileSize.
     */
    public static void releasePool() {
        if (bitmapPool != null) {
            bitmapPool.clear();
            bitmapPool = null;
        }
    }

    private void returnToPool(final Bitmap bitmap) {
        // Posts on the same background thread as obtain.
        EncryptedPdfRenderer.getInstance(pdfView.getContext()).getBackgroundThread().getHandler().post(new Runnable() {
            @Override
            public void run() {
                getBitmapPool().recycle(bitmap);
            }
        });
    }

    protected static class ZoomTile extends Tile {
        /**
         * The tile's current request, compared by identity; null when the tile is idle or its
         * request was cancelled.
         */
        public TaskQueue.Task renderTask = null;
    }
}
