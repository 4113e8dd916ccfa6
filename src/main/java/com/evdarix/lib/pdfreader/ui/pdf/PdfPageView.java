/*
 * Zoomable pager item showing one page or a two-page spread. The constructor scales the shorter
 * page of a spread up to the taller one's height, records the first page's share of the combined
 * width, sets the content size, and adds the tile renderer, backdrop and box highlights in draw
 * order. hitTest removes the pager scroll and the zoom to turn a touch into a page and a
 * fractional point, using that share to choose the page. onPageChanged switches tiles on or off by
 * distance from the current page, and release frees renderer resources.
 */
package com.evdarix.lib.pdfreader.ui.pdf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.View;

import com.evdarix.lib.pdfreader.PdfReader;
import com.evdarix.lib.pdfreader.box.PageBox;
import com.evdarix.lib.pdfreader.material.Page;
import com.evdarix.lib.pdfreader.ui.ReaderView;
import com.evdarix.lib.pdfreader.ui.overlay.HighlightOverlay;
import com.evdarix.lib.pdfreader.ui.overlay.PageBackdrop;
import com.evdarix.lib.pdfreader.ui.tile.PdfTiledZoomRenderer;
import com.evdarix.lib.pdfreader.ui.zoom.ZoomableView;
import com.evdarix.lib.pdfreader.util.display.Job;

import java.util.ArrayList;
import java.util.List;

/**
 * One pager item: a page, or two pages side by side, rendered in tiles from the PDF, with the
 * letterbox filled and the page boxes highlighted over it.
 */
public class PdfPageView extends ZoomableView {

    /**
     * Where a touch fell: the page under it and the point on that page, in fractions of the page
     * size (the unit of the box rects).
     */
    public static class HitResult {
        public final Page page;
        public final PointF point;

        HitResult(Page page, PointF point) {
            this.page = page;
            this.point = point;
        }
    }

    private final PdfReader reader;
    private final Page firstPage;
    /**
     * Null for a single page; isDoublePage and hitTest both depend on this.
     */
    private final Page secondPage;
    /**
     * Share of the spread's width taken by the first page; 1 for a single page.
     */
    private final float firstShare;
    /**
     * Null when the first page has no HD source, and onPageChanged checks for that.
     */
    private PdfTiledZoomRenderer tileRenderer;

    public PdfPageView(Context context, PdfReader reader, Page page) {
        this(context, reader, page, null);
    }

    /**
     * With no second page the view shows the first page alone.
     */
    public PdfPageView(Context context, PdfReader reader, Page firstPage, Page secondPage) {
        super(context);
        this.reader = reader;
        this.firstPage = firstPage;
        this.secondPage = secondPage;

        // A spread brings the lower page up to the other's height, as the tile renderer does.
        float firstW = firstPage.getWidth();
        float firstH = firstPage.getHeight();
        float secondW = 0;
        if (secondPage != null) {
            secondW = secondPage.getWidth();
            float secondH = secondPage.getHeight();
            // Example: with a 600x800 first page and a 600x1000 second page, the first scales by
            // 1.25 to 750x1000, so the content is 1350x1000 and firstShare is 750/1350 ≈ 0.556.
            if (firstH < secondH) {
                float ratio = secondH / firstH;
                firstW = firstW * ratio;
                firstH = firstH * ratio;
            } else if (firstH > secondH) {
                // Only the second width grows here. Its height is not kept, since the content
                // height is firstH.
                secondW = secondW * (firstH / secondH);
            }
        }
        // Equal heights skip scaling. With no second page the share is 1, so hitTest always lands
        // on the first page and never divides by 1 - firstShare.
        firstShare = secondPage != null ? firstW / (firstW + secondW) : 1f;
        // After scaling, the content height is the taller page's height.
        setContentSize(firstW + secondW, firstH);

        // Tiles first, then the letterbox over their margins, then the highlights on top. A page
        // without a PDF (an empty page) gets no tiles.
        if (firstPage.getHdPageSource() != null) {
            // Only the first page's source decides whether a spread gets tiles at all.
            tileRenderer = new PdfTiledZoomRenderer(1, 3, true);
            addRenderer(tileRenderer);
        }
        addRenderer(new PageBackdrop());
        // A single page passes null for the second page's highlight list.
        addRenderer(new HighlightOverlay(highlights(firstPage), secondPage != null ? highlights(secondPage) : null));
    }

    private List<HighlightOverlay.HighlightItem> highlights(Page page) {
        List<HighlightOverlay.HighlightItem> items = new ArrayList<>();
        // One highlight per box, in the order the page's box list gives them.
        for (PageBox box : page.getBoxes().toArray()) {
            // Keyed by the box's hash code, the id the reader view uses to flash or outline it.
            items.add(new HighlightOverlay.HighlightItem(getResources(), box.hashCode(), box.getBoxRect(),
                    box.getThumbnailPath(), box.getIconPath(), box.getIconResId(), box.getIconRect()));
        }
        return items;
    }

    /**
     * Draws the page, then the reader view's highlights (its touch ripple) over it.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // The renderers draw during super.onDraw, so the ripple drawn after it stays on top.
        super.onDraw(canvas);
        ReaderView readerView = reader.getReaderView();
        // When the reader view does not exist yet, only the page is drawn.
        if (readerView != null) {
            readerView.drawHighlights(canvas);
        }
    }

    public Page getFirstPage() {
        return firstPage;
    }

    public Page getSecondPage() {
        return secondPage;
    }

    public boolean isDoublePage() {
        return secondPage != null;
    }

    /**
     * Finds the page and the point on it under a touch of the reader view, or null outside the
     * pages. At rest the pager fills the reader view, so this view sits at its left less the
     * pager's scroll.
     */
    public HitResult hitTest(float x, float y) {
        // Touch coordinates are in reader-view space. Subtracting this view's left, less the
        // pager's scroll, and its top gives view-local coordinates.
        float left = getLeft();
        if (getParent() instanceof View) {
            left -= ((View) getParent()).getScrollX();
        }
        float[] point = {x - left, y - getTop()};
        Matrix inverse = new Matrix();
        // Inverting the display matrix undoes zoom and pan and gives content coordinates. If the
        // matrix cannot be inverted, the inverse stays the identity.
        getAttacher().getDisplayMatrix().invert(inverse);
        inverse.mapPoints(point);

        // Fractions are taken over the view size plus the margins, after subtracting the offsets
        // the attacher reports.
        float width = getWidth() + getAttacher().getMarginX();
        float height = getHeight() + getAttacher().getMarginY();
        float fx = (point[0] - getAttacher().getOffsetX()) / width;
        float fy = (point[1] - getAttacher().getOffsetY()) / height;
        // Points outside the pages return null; exactly 0 or exactly 1 still count as inside.
        if (fx < 0 || fx > 1 || fy < 0 || fy > 1) {
            return null;
        }
        // Example: with firstShare 0.556, fx 0.278 lands on the first page at 0.5 of its width,
        // and fx 0.8 lands on the second page at (0.8 - 0.556) / 0.444 ≈ 0.55.
        if (fx <= firstShare) {
            return new HitResult(firstPage, new PointF(fx / firstShare, fy));
        }
        return new HitResult(secondPage, new PointF((fx - firstShare) / (1 - firstShare), fy));
    }

    /**
     * Tiles are kept by the view of the page shown and by those up to two pages away (one step of
     * the pager, single or double pages); farther views free theirs.
     */
    public void onPageChanged(int pageIndex) {
        if (tileRenderer != null) {
            // Only the first page's index is compared, so a spread at indices 4 and 5 keeps its
            // tiles while the current page is anywhere from 2 to 6.
            tileRenderer.setEnabled(Math.abs(firstPage.getIndex() - pageIndex) <= 2);
        }
    }

    /**
     * Frees the tiles and the highlight images; the view is not drawn again.
     */
    public void release() {
        // Each renderer that is a Job has execute() called on it; the other renderers are left as
        // they are.
        for (OverlayDrawer renderer : getRenderers()) {
            if (renderer instanceof Job) {
                ((Job) renderer).execute();
            }
        }
    }
}
