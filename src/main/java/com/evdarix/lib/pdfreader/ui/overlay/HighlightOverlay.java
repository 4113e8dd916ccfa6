package com.evdarix.lib.pdfreader.ui.overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;

import com.evdarix.foundation.log.AppLog;
import com.evdarix.lib.pdfreader.ui.zoom.ZoomableView;
import com.evdarix.lib.pdfreader.util.display.Job;

import java.util.ArrayList;
import java.util.List;

/**
 * OverlayDrawer for highlight areas on the current page.
 *
 */
public class HighlightOverlay implements Job, ZoomableView.OverlayDrawer {
    
    //
    // HighlightItem.
    // -------------------------------------------------------------------------------------------------------------
    
    /**
     * A single highlight item.
     *
     */
    public final static class HighlightItem {
        
        //
        // Constants.
        // ---------------------------------------------------------------------------------------------------------
        
        private final static String TAG = HighlightItem.class.getSimpleName();

        //
        // Fields.
        // ---------------------------------------------------------------------------------------------------------
        
        private final Resources resources;
        private final int id;
        private final RectF bounds;
        private final String path;
        private final int resId;
        private final String thumbPath;
        private final RectF thumbBounds;
        /**
         * Both bitmaps are loaded lazily by their getters and kept once loaded. A null result is
         * retried on the next call.
         */
        private Bitmap bitmap;
        private Bitmap thumbBitmap;
        /**
         * Items start unoutlined with color and alpha 0, so their fill stays invisible until a
         * color and alpha are set.
         */
        private boolean outlined = false;
        private int color = 0;
        private int alpha = 0;
        
        //
        // Constructors.
        // ---------------------------------------------------------------------------------------------------------
        
        /**
         * Constructor.
         * @param resources The resources, used to decode the embedded resource.
         * @param id The highlight ID.
         * @param bounds The highlight bounds on the page (normalized co-ordinates).
         * @param thumbPath The file path of the thumbnail, if any.
         * @param path The file path of the larger image, if any.
         * @param resId The resource of the larger image, if any.
         * @param thumbBounds The bounds of the larger image on the page, if any (normalized co-ordinates).
         */
        public HighlightItem(
                Resources resources,
                int id,
                RectF bounds,
                String thumbPath,
                String path,
                int resId,
                RectF thumbBounds) {
            this.resources = resources;
            this.id = id;
            this.bounds = bounds;
            this.path = path;
            this.resId = resId;
            this.thumbPath = thumbPath;
            this.thumbBounds = thumbBounds;
        }
        
        //
        // Methods.
        // ---------------------------------------------------------------------------------------------------------

        /**
         * Recycle the bitmaps.
         */
        public void recycleBitmaps() {
            // Once this is called, the item's bitmaps must not be drawn again.
            if (this.bitmap != null) {
                this.bitmap.recycle();
            }
            if (this.thumbBitmap != null) {
                this.thumbBitmap.recycle();
            }
        }
        
        /**
         * Getter for property 'resources'.
         *
         * @return Value for property 'resources'.
         */
        public Resources getResources() {
            return resources;
        }

        /**
         * Getter for property 'id'.
         *
         * @return Value for property 'id'.
         */
        public int getId() {
            return id;
        }

        /**
         * Getter for property 'bitmap'.
         *
         * @return Value for property 'bitmap'.
         */
        public Bitmap getBitmap() {
            // The file path takes priority over the resource, and a resource id of 0 means there
            // is no resource.
            if (this.bitmap == null) {
                if (this.path != null) {
                    this.bitmap = BitmapFactory.decodeFile(this.path);
                } else if (this.resId != 0) {
                    this.bitmap = BitmapFactory.decodeResource(this.resources, this.resId);
                    // decodeResource returns null for resources that are not bitmaps, so the
                    // drawable is rasterized instead. Intrinsic sizes of 0 or less, as for a plain
                    // color, are raised to 1 px.
                    if (bitmap == null) {
                        Drawable drawable = ResourcesCompat.getDrawable(this.resources, this.resId, null);
                        if (drawable == null) {
                            AppLog.error(TAG, "Error during drawable embedded resource decoding...");
                            return null;
                        }
                        this.bitmap = Bitmap.createBitmap(
                                drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : 1,
                                drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : 1,
                                Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bitmap);
                        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                        drawable.draw(canvas);
                    }
                }
            }
            return bitmap;
        }
        
        /**
         * Getter for property 'thumbBitmap'.
         *
         * @return Value for property 'thumbBitmap'.
         */
        public Bitmap getThumbBitmap() {
            // Decoded from the thumbnail path on first use and then cached. Draw calls this up to
            // three times per item.
            if (this.thumbBitmap == null) {
                this.thumbBitmap = BitmapFactory.decodeFile(this.thumbPath);
            }
            return thumbBitmap;
        }

        /**
         * Getter for property 'bounds'.
         *
         * @return Value for property 'bounds'.
         */
        public RectF getBounds() {
            return bounds;
        }

        /**
         * Getter for property 'path'.
         *
         * @return Value for property 'path'.
         */
        public String getPath() {
            return path;
        }

        /**
         * Getter for property 'resId'.
         *
         * @return Value for property 'resId'.
         */
        public int getResId() {
            return resId;
        }

        /**
         * Getter for property 'thumbPath'.
         *
         * @return Value for property 'thumbPath'.
         */
        public String getThumbPath() {
            return thumbPath;
        }

        /**
         * Getter for property 'thumbBounds'.
         *
         * @return Value for property 'thumbBounds'.
         */
        public RectF getThumbBounds() {
            return thumbBounds;
        }

        /**
         * Getter for property 'outlined'.
         *
         * @return Value for property 'outlined'.
         */
        public boolean isOutlined() {
            return outlined;
        }

        /**
         * Setter for property 'outlined'.
         *
         * @param outlined Value to set for property 'outlined'.
         */
        public void setOutlined(boolean outlined) {
            this.outlined = outlined;
        }

        /**
         * Getter for property 'color'.
         *
         * @return Value for property 'color'.
         */
        public int getColor() {
            return color;
        }

        /**
         * Setter for property 'color'.
         *
         * @param color Value to set for property 'color'.
         */
        public void setColor(int color) {
            this.color = color;
        }

        /**
         * Getter for property 'alpha'.
         *
         * @return Value for property 'alpha'.
         */
        public int getAlpha() {
            return alpha;
        }

        /**
         * Setter for property 'alpha'.
         *
         * @param alpha Value to set for property 'alpha'.
         */
        public void setAlpha(int alpha) {
            this.alpha = alpha;
        }
    }
    
    //
    // Fields.
    // -------------------------------------------------------------------------------------------------------------
    
    private final List<HighlightItem> highlights;
    
    /**
     * The paint and scratchRect are shared by every draw step to avoid allocating during draw.
     * Each step resets the rectangle, color and alpha before drawing.
     */
    private final Paint paint = new Paint();
    private final RectF scratchRect = new RectF(0, 0, 0, 0);
    
    //
    // Constructors.
    // -------------------------------------------------------------------------------------------------------------
    
    /**
     * Constructor.
     * @param highlights The highlights to display.
     * @param additionalHighlights Additional highlights to display, if any (for example, when pages are displayed
     * together).
     */
    public HighlightOverlay(List<HighlightItem> highlights, List<HighlightItem> additionalHighlights) {
        // With a second list, two pages share the width of one. The first list's x coordinates are
        // halved into the left half, and the second list's are mapped into the right half with (1
        // + x) / 2; y is unchanged. An x range of 0.2 to 0.6 becomes 0.1 to 0.3 on the left and
        // 0.6 to 0.8 on the right. Copies are made so the caller's items keep their bounds. The
        // copies start without bitmaps, outline or color.
        if (additionalHighlights != null) {
            this.highlights = new ArrayList<HighlightItem>(highlights.size() + additionalHighlights.size());
            for (HighlightItem highlight : highlights) {
                RectF bounds = highlight.getBounds();
                RectF thumbBounds = highlight.getThumbBounds();
                this.highlights.add(new HighlightItem(
                        highlight.getResources(),
                        highlight.getId(),
                        new RectF(bounds.left / 2, bounds.top, bounds.right / 2, bounds.bottom),
                        highlight.getThumbPath(),
                        highlight.getPath(),
                        highlight.getResId(),
                        thumbBounds == null ? null
                                : new RectF(thumbBounds.left / 2, thumbBounds.top, thumbBounds.right / 2, thumbBounds.bottom)));
            }
            for (HighlightItem highlight : additionalHighlights) {
                RectF bounds = highlight.getBounds();
                RectF thumbBounds = highlight.getThumbBounds();
                this.highlights.add(new HighlightItem(
                        highlight.getResources(),
                        highlight.getId(),
                        new RectF((1 + bounds.left) / 2, bounds.top, (1 + bounds.right) / 2, bounds.bottom),
                        highlight.getThumbPath(),
                        highlight.getPath(),
                        highlight.getResId(),
                        thumbBounds == null ? null : new RectF(
                                (1 + thumbBounds.left) / 2,
                                thumbBounds.top,
                                (1 + thumbBounds.right) / 2,
                                thumbBounds.bottom)));
            }
        } else {
            // Without a second list, the caller's list and items are used directly, so changes
            // made here show in them.
            this.highlights = highlights;
        }
    }
    
    //
    // Methods.
    // -------------------------------------------------------------------------------------------------------------
    
    /**
     * Set the color and the alpha of the highlight matching one of the given IDs to the given color.
     * @param id The IDs of the highlights to modify.
     * @param color The color to set.
     * @param alpha The alpha to set.
     */
    public void setColorAndAlphaForIds(int[] id, int color, int alpha) {
        // Every item whose ID appears in the array is changed, including items that share an ID.
        // An empty array changes nothing.
        for (HighlightItem it : this.highlights) {
            for (int i : id) {
                if (i == it.getId()) {
                    it.setColor(color);
                    it.setAlpha(alpha);
                }
            }
        }
    }

    /**
     * Set the highlight with the given ID outlined.
     * @param id The ID of the highlight to modify.
     * @param outlined Whether to set it outlined.
     */
    public void setOutlinedById(int id, boolean outlined) {
        // Only the first item with this ID changes, unlike in setColorAndAlphaForIds.
        for (HighlightItem it : this.highlights) {
            if (it.getId() == id) {
                it.setOutlined(outlined);
                break;
            }
        }
    }

    /**
     * Clear all outlines.
     */
    public void clearOutlines() {
        for (HighlightItem it : this.highlights) {
            it.setOutlined(false);
        }
    }

    //
    // OverlayDrawer Members.
    // -------------------------------------------------------------------------------------------------------------
    
    @Override
    public void draw(ZoomableView view, Canvas canvas) {
        
        // Bounds are fractions of the displayed page rect. With rect.left 100, a width of 800 and
        // bounds.left 0.25, the left edge lands at 300.
        RectF rect = view.getDisplayRect();
        float w = rect.right - rect.left;
        float h = rect.bottom - rect.top;

        for (HighlightItem it : this.highlights) {
            
            // The thumbnail is drawn in the highlight bounds and the larger image in the thumb
            // bounds.
            if (it.getThumbBitmap() != null) {
                this.drawScaledBitmap(rect, it.getBounds(), it.isOutlined(), it.getThumbBitmap(), canvas);
            }
            if (it.getBitmap() != null) {
                this.drawScaledBitmap(rect, it.getThumbBounds(), it.isOutlined(), it.getBitmap(), canvas);
            }
            
            // An outlined item with no image gets a dark shade instead.
            if (it.isOutlined() && it.getThumbBitmap() == null && it.getBitmap() == null) {
                RectF b = it.getBounds();
                this.paint.setColor(0xFF000000);
                this.paint.setAlpha(0x3C);
                this.scratchRect.set(
                        rect.left + b.left * w,
                        rect.top + b.top * h,
                        rect.left + b.right * w,
                        rect.top + b.bottom * h);
                canvas.drawRect(this.scratchRect, this.paint);
            }
            
            // The color fill is drawn last for every item, on top of its images. With the default
            // alpha of 0 it is invisible.
            this.scratchRect.set(
                    rect.left + it.getBounds().left * w,
                    rect.top + it.getBounds().top * h,
                    rect.left + it.getBounds().right * w,
                    rect.top + it.getBounds().bottom * h);
            this.paint.setColor(it.getColor());
            // setAlpha must follow setColor, because setColor replaces the alpha with the color's
            // own.
            this.paint.setAlpha(it.getAlpha());
            canvas.drawRect(this.scratchRect, this.paint);
            
        }
        
    }
    
    /**
     * Draw a bitmap in the given rect.
     * @param rect The current display rect.
     * @param bounds The relative bounds of the rect to draw.
     * @param outlined Whether the rect is outlined.
     * @param bitmap The bitmap to draw.
     * @param canvas The canvas to draw on.
     */
    private void drawScaledBitmap(RectF rect, RectF bounds, boolean outlined, Bitmap bitmap, Canvas canvas) {
        float w = rect.right - rect.left;
        float h = rect.bottom - rect.top;
        this.scratchRect.set(
                rect.left + bounds.left * w,
                rect.top + bounds.top * h,
                rect.left + bounds.right * w,
                rect.top + bounds.bottom * h);
        
        // For a bitmap, the paint's alpha sets the opacity: outlined images are drawn faint at
        // 0x3C, and others fully opaque.
        if (outlined) {
            this.paint.setColor(0xFF000000);
            this.paint.setAlpha(0x3C);
        } else {
            this.paint.setColor(0x0);
            this.paint.setAlpha(0xFF);
        }
        // A null source rectangle draws the whole bitmap, scaled into scratchRect.
        canvas.drawBitmap(bitmap, null, this.scratchRect, this.paint);
    }
    
    //
    // Job Members.
    // -------------------------------------------------------------------------------------------------------------
    
    @Override
    public void execute() {
        // Releases every loaded bitmap, so the overlay must not be drawn afterwards.
        for (HighlightItem item : this.highlights) {
            item.recycleBitmaps();
        }
    }

}
