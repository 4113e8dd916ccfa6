/*
 * Splits the zoomable view into square tiles at several detail levels and draws, over the view,
 * only the tiles that meet the visible area at the current zoom. On the first draw, attach builds
 * one fixed grid per level, and each level's tiles are half the size of the previous level's.
 * After that, draw picks a level from the display matrix scale, asks subclasses to load visible
 * tiles and release the others, and places each loaded drawable in screen pixels. Subclasses
 * supply loading, recycling and an optional horizontal grid anchor, and tileSize is shared by all
 * instances.
 */
package com.evdarix.lib.pdfreader.ui.tile;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;

import com.evdarix.lib.pdfreader.ui.zoom.ZoomableView;
import com.evdarix.lib.pdfreader.util.display.Job;

import java.util.ArrayList;
import java.util.List;

/**
 * Tool designed for rendering a scaled {@link ZoomableView}.
 */
public abstract class AbstractTileRenderer implements Job, ZoomableView.OverlayDrawer {

    private static final String TAG = AbstractTileRenderer.class.getSimpleName();

    /**
     * Edge length in view pixels of a level 1 tile, shared by every instance; it stays -1 until
     * the first draw calls initTileSize.
     */
    protected static int tileSize = -1;

    /**
     * Tile grids keyed by level, filled once by attach for each level from minLevel to maxLevel.
     */
    protected final SparseArray<Tile[]> tiles = new SparseArray<Tile[]>();
    protected ZoomableView view;
    protected int minLevel;
    protected int maxLevel;
    /**
     * Visible area in unscaled view coordinates, recomputed on every enabled draw.
     */
    protected RectF visibleRect;
    protected int viewWidth = -1;
    protected int viewHeight = -1;
    /**
     * Offsets and margins are read from the view's attacher at attach time and are not refreshed
     * afterwards.
     */
    protected int offsetX = 0;
    protected int offsetY = 0;
    protected int marginX = 0;
    protected int marginY = 0;
    protected boolean enabled;

    /**
     * Constructs a {@link AbstractTileRenderer} with min and max levels.
     *
     * @param minLevel the minimum level to be rendered
     * @param maxLevel the maximum level to be rendered
     */
    public AbstractTileRenderer(int minLevel, int maxLevel, boolean enabled) {
        this.minLevel = minLevel;
        this.maxLevel = maxLevel;
        this.enabled = enabled;
    }

    /**
     * Called once, from the first draw, so the grids reflect the view size, offsets and margins at
     * that moment.
     */
    protected void attach(ZoomableView view) {
        this.view = view;
        visibleRect = new RectF();
        viewWidth = view.getWidth();
        viewHeight = view.getHeight();
        offsetX = Math.round(view.getAttacher().getOffsetX());
        offsetY = Math.round(view.getAttacher().getOffsetY());
        marginX = Math.round(view.getAttacher().getMarginX());
        marginY = Math.round(view.getAttacher().getMarginY());

        final int mw = viewWidth + marginX;
        final int mh = viewHeight + marginY;

        for (int i = minLevel; i <= maxLevel; i++) {
            final List<Tile> tiles = new ArrayList<Tile>();
            float initXPos;
            float initYPos;
            // Moves the first column left by whole tiles until it is at or below zero, so one
            // column edge falls exactly on the base scale value. For example, base 1000 with tile
            // size 768 gives 232 and then -536, with edges at 232 and 1000.
            initXPos = Math.round(getBaseScale());
            initYPos = 0;
            while (initXPos > 0) {
                initXPos -= tileSize;
            }

            // Level i divides the tile edge by 2^(i-1): with tile size 768, level 1 uses 768 and
            // level 3 uses 192, and every level keeps an edge on the same anchor.
            int n = powerOfTwo(i);
            float wUnit = (tileSize * 1f) / n;
            float hUnit = (tileSize * 1f) / n;

            // Rows start at 0 and columns at the anchor, and both run until they pass the view
            // size plus margin; bounds are then shifted by the attacher offset.
            for (float y = initYPos; y < mh; y += hUnit) {
                for (float x = initXPos; x < mw; x += wUnit) {
                    Tile tile = createTile();
                    tile.page = i;
                    tile.bounds = new RectF(
                            1f * (offsetX + x), 1f * (offsetY + y),
                            1f * (offsetX + x + wUnit), 1f * (offsetY + y + hUnit));
                    tiles.add(tile);
                }
            }

            this.tiles.put(i, tiles.toArray(new Tile[tiles.size()]));
        }
    }

    /**
     * Only a change of state acts: enabling triggers a redraw, which loads tiles, and disabling
     * releases every tile.
     */
    public void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (this.enabled) {
                invalidateView();
            } else {
                clearTiles();
            }
        }
    }

    /**
     * Does nothing before attach, because the grids do not exist yet.
     */
    protected void clearTiles() {
        if (view != null) {
            for (int i = minLevel; i <= maxLevel; i++) {
                for (Tile tile : this.tiles.get(i)) {
                    if (tile.drawable != null || tile.loading) {
                        recycleTile(tile);
                    }
                    tile.visible = false;
                }
            }
            invalidateView();
        }
    }

    protected Tile createTile() {
        return new Tile();
    }

    /**
     * Horizontal anchor for the tile grids; it is 0 here, so columns start at the view's left edge
     * plus offset.
     */
    protected float getBaseScale() {
        return 0f;
    }

    @Override
    public void draw(ZoomableView view, Canvas canvas) {
        if (tileSize <= 0) {
            initTileSize(view);
        }

        if (this.view == null) {
            attach(view);
        }

        if (enabled) {
            Matrix matrix = view.getAttacher().getDisplayMatrix();
            float[] values = new float[9];
            matrix.getValues(values);

            float scale = values[Matrix.MSCALE_X];
            float transX = values[Matrix.MTRANS_X];
            float transY = values[Matrix.MTRANS_Y];

            // The scale is raised by 1.33 and rounded before the level is taken. Scale 1 gives
            // round(1.33)=1 and level 1, scale 1.5 gives round(1.995)=2 and level 2, and scale 3
            // gives 4 and level 3.
            int level = log2Level(Math.round(1.33f * scale));

            if (visibleRect != null) {
                // Maps the screen back to unscaled view coordinates. The left edge is the negated
                // translation divided by scale and adjusted by the view-to-canvas size ratio, and
                // the width is the view width divided by scale.
                visibleRect.set(
                        -transX * this.viewWidth * 1f / (canvas.getWidth() * scale),
                        -transY * this.viewHeight * 1f / (canvas.getHeight() * scale),
                        (-transX * this.viewWidth * 1f / (canvas.getWidth() * scale)) +
                                (1f * this.viewWidth / scale),
                        (-transY * this.viewHeight * 1f / (canvas.getHeight() * scale)) +
                                (1f * this.viewHeight / scale));
            }

            // Levels below level - 1 are not visited. Level - 1 is drawn before level, so finer
            // tiles paint over coarser ones, and the coarser ones show through while finer ones
            // are still loading.
            for (int lv = Math.max(minLevel, level - 1); lv <= maxLevel; lv++) {
                if (lv == level || lv == level - 1) {
                    for (Tile tile : tiles.get(lv)) {
                        if (RectF.intersects(tile.bounds, visibleRect)) {
                            if (tile.drawable == null) {
                                loadTile(tile);
                            }
                            tile.visible = true;
                            if (tile.drawable != null) {
                                // Converts unscaled tile bounds to screen pixels with the same
                                // scale and translation as the display matrix.
                                tile.drawable.setBounds(
                                        Math.round((tile.bounds.left * scale / 1f) + transX),
                                        Math.round((tile.bounds.top * scale / 1f) + transY),
                                        Math.round((tile.bounds.right * scale / 1f) + transX),
                                        Math.round((tile.bounds.bottom * scale / 1f) + transY));
                                tile.drawable.draw(canvas);
                            }
                        } else {
                            // A tile that scrolled out of view releases its drawable or its
                            // pending load.
                            if (tile.drawable != null || tile.loading) {
                                recycleTile(tile);
                            }
                            tile.visible = false;
                        }
                    }
                } else {
                    // Levels above the current one are released entirely.
                    for (Tile tile : tiles.get(lv)) {
                        if (tile.drawable != null || tile.loading) {
                            recycleTile(tile);
                        }
                        tile.visible = false;
                    }
                }
            }
        }
    }

    /**
     * Fixed at 768 view pixels; the view argument is not used here.
     */
    protected void initTileSize(ZoomableView view) {
        tileSize = 4 * 192;
    }

    /**
     * Expected to start filling tile.drawable; draw calls it on every frame while a visible tile
     * has no drawable.
     */
    protected abstract void loadTile(final Tile tile);

    /**
     * Expected to drop the tile's drawable and any pending load; it is called for tiles that have
     * a drawable or are loading.
     */
    protected abstract void recycleTile(final Tile tile);


    /**
     * Returns two raised to the power of {@code n - 1}, or 1 when n is at most 1.
     *
     * @param n the level.
     * @return two raised to the power of {@code n - 1}
     */
    public static int powerOfTwo(int n) {
        // For example, n = 3 doubles twice, giving 4, and n of 1 or less returns 1.
        int pot = 1;
        while (n > 1) {
            n--;
            pot = pot * 2;
        }
        return pot;
    }

    /**
     * Returns a rendering level from a given dimension.
     *
     * @param n a value.
     * @return the corresponding level.
     */
    public static int log2Level(int n) {
        // Counts halvings plus one: 1 gives 1, 2 and 3 give 2, and 8 gives 4.
        int lvl = 1;
        while (n > 1) {
            n = n / 2;
            lvl++;
        }
        return lvl;
    }

    protected void invalidateView() {
        if (view != null) {
            view.invalidate();
        }
    }

    /**
     * Hook for subclasses when a tile's drawable becomes ready; the redraw places the drawable on
     * screen.
     */
    protected void onTileUpdated(Tile tile) {
        invalidateView();
    }

    /**
     * Running this job disables tiling, which releases every tile.
     */
    @Override
    public void execute() {
        setEnabled(false);
    }

    /**
     * Base class to represent rendered tiles stored into a {@link AbstractTileRenderer}
     */
    protected static class Tile {
        /**
         * Holds the tile's level rather than a document page; subclasses derive the render scale
         * from it.
         */
        public int page;
        public RectF bounds;
        public boolean visible = false;
        public boolean loading = false;
        public Drawable drawable = null;

        @Override
        public String toString() {
            return page + "/" + bounds.toString();
        }
    }
}
