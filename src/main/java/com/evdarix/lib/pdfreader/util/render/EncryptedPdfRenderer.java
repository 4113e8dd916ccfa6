/*
 * Renders a page's high-resolution source, first copying encrypted sources into the file cache.
 * renderFromReader moves to the shared background thread and resolves the source file under the
 * page's foundation directory. When the page is marked encrypted, it uses a cached copy read
 * through the foundation's stream instead. It then hands off to the base render. getInstance fills
 * the shared singleton and throws when another renderer type already holds it.
 */
package com.evdarix.lib.pdfreader.util.render;

import android.content.Context;
import android.graphics.Bitmap;

import com.evdarix.lib.pdfreader.material.Page;
import com.evdarix.lib.pdfreader.util.cache.FileCopier;
import com.evdarix.lib.pdfreader.util.cache.PdfFileCache;

import java.io.File;
import java.io.IOException;

public class EncryptedPdfRenderer extends BasePdfRenderer {

    private static final String TAG = EncryptedPdfRenderer.class.getSimpleName();

    public static EncryptedPdfRenderer getInstance(Context context) {
        // The first call fixes the shared instance, and later contexts are ignored.
        BasePdfRenderer.instance = BasePdfRenderer.instance != null ? //
                BasePdfRenderer.instance : new EncryptedPdfRenderer(context);

        if (!(BasePdfRenderer.instance instanceof EncryptedPdfRenderer)) {
            throw new IllegalStateException(
                    "Calling EncryptedPdfRenderer.getInstance() after PdfRenderer.getInstance() is forbidden.");
        }

        return (EncryptedPdfRenderer) BasePdfRenderer.instance;
    }

    private EncryptedPdfRenderer(Context context) {
        super(context);
    }

    public void renderFromReader(final Page page, //
            final int x, final int y, final int width, final int height, //
            final Bitmap pageBitmap, final RenderCallback callback) {

        // Posting ahead keeps both the file copying and the rendering off the caller's thread.
        if (!this.backgroundThread.isCurrentThread()) {
            this.backgroundThread.getHandler().post(new Runnable() {
                @Override public void run() {
                    renderFromReader(page, x, y, width, height, pageBitmap, callback);
                }
            });
            return;
        }

        final String foundationPath = page.getHdPageSource();
        final int foundationPage = page.getHdPageIndex();
        File file = null;

        if (foundationPath != null) {
            file = new File(page.getFoundation().getUri().getPath(), foundationPath);
        }

        // encrypted pages are rendered from a copy in the cache directory
        if (page.getHdPageEncrypted()) {
            try {
                file = resolveCachedFile(page, foundationPath);
            } catch (IOException e) {
                e.printStackTrace();
                this.mainHandler.post(new Runnable() {
                    @Override public void run() {
                        callback.onError(pageBitmap);
                    }
                });
                return;
            }
        }

        // If the page has no source path and is not encrypted, nothing is rendered and no callback
        // is posted.
        if (file != null) {
            render(file, foundationPage, x, y, width, height, pageBitmap, callback);
        }
    }

    protected File resolveCachedFile(Page page, String encryptedPath) throws IOException {
        PdfFileCache cache = PdfFileCache.getInstance(this.context);
        // The cache key is the foundation directory joined with the encrypted relative path.
        String originalPath = page.getFoundation().getUri().getPath() + "/" + encryptedPath;

        String cachedPath = cache.getCachedPath(originalPath);
        File cachedFile = new File(cachedPath);

        // The cached name stays the same for each source path, so the copy is made once and later
        // renders reuse the file until the cache directory is cleared.
        if (!cachedFile.isFile()) {
            FileCopier.copy(page.getFoundation().openStream(encryptedPath), cachedFile);
        }

        return cachedFile;
    }

}
