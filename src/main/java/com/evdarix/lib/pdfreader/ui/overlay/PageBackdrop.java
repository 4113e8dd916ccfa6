package com.evdarix.lib.pdfreader.ui.overlay;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;

import com.evdarix.lib.pdfreader.ui.zoom.ZoomableView;

/**
 * Overlay drawer filling the areas around the page with a solid color.
 *
 */
public class PageBackdrop implements ZoomableView.OverlayDrawer {
    
    //
    // Fields.
    // -------------------------------------------------------------------------------------------------------------
    
    private int color;

    /**
     * Created on the first draw. While it is null, the rectangles have not been computed.
     */
    private ColorDrawable drawable;
    
    /**
     * Areas around the page in view coordinates before the display transform; each is null where
     * there is no gap.
     */
    protected RectF leftRect;
    protected RectF topRect;
    protected RectF rightRect;
    protected RectF bottomRect;
    
    //
    // Constructors.
    // -------------------------------------------------------------------------------------------------------------
    
    /**
     * Constructor.
     */
    public PageBackdrop() {
        this(0xFF000000);
    }
    
    /**
     * Constructor
     * @param color The background color.
     */
    public PageBackdrop(int color) {
        this.color = color;
    }

    //
    // Internal methods.
    // -------------------------------------------------------------------------------------------------------------

    /**
     * Compute the rectangles we need to fill from the view.
     * @param view The view to draw.
     */
    protected void computeRects(ZoomableView view) {

        // Setting the drawable marks the rectangles as computed. Draw calls this method only while
        // the drawable is null.
        this.drawable = new ColorDrawable(this.color);
        
        // Compute the view parameters.
        float w = view.getWidth();
        float h = view.getHeight();
        float lw = view.getAttacher().getLeftOffset();
        float lh = view.getAttacher().getTopOffset();
        float rw = view.getAttacher().getRightOffset();
        float rh = view.getAttacher().getBottomOffset();

        // Create left rectangle, if any.
        if (lw >= 1) {
            // Left and top gaps are kept only when their offset is at least one pixel.
            this.leftRect = new RectF(
                    0,
                    0,
                    lw,
                    h);
        } else {
            this.leftRect = null;
        }
        
        // Create top rectange, if any.
        if (lh >= 1) {
            this.topRect = new RectF(
                    0,
                    0,
                    w,
                    lh);
        } else {
            this.topRect = null;
        }
        
        // Create right rectange, if any.
        if (lw + rw <= -1) {
            // The right and bottom offsets add in as negatives, so a gap exists when the sum with
            // the opposite offset is -1 or less. With w 1000, lw 100 and rw -300, the sum is -200
            // and the rectangle spans x 800 to 1100.
            this.rightRect = new RectF(
                    w + lw + rw,
                    0,
                    w + lw,
                    h);
        } else {
            this.rightRect = null;
        }
        
        // Create bottom rectangle, if any.
        if (lh + rh <= -1) {
            this.bottomRect = new RectF(
                    0,
                    h + lh + rh,
                    w,
                    h + lh);
        } else {
            this.bottomRect = null;
        }
        
    }
    
    //
    // OverlayDrawer Members.
    // -------------------------------------------------------------------------------------------------------------
    
    @Override
    public void draw(ZoomableView view, Canvas canvas) {

        // Make sure the drawable cache is ready.
        if (this.drawable == null) {
            this.computeRects(view);
        }

        // Compute the current transform.
        Matrix target = view.getAttacher().getDisplayMatrix();
        // Only the x scale is read and applied to both axes, so the display matrix is taken to
        // scale uniformly, with no rotation or skew.
        float[] data = new float[9];
        target.getValues(data);
        float scale = data[Matrix.MSCALE_X];
        float offX = data[Matrix.MTRANS_X];
        float offY = data[Matrix.MTRANS_Y];
  
        // Draw the left rectangle, if any.
        if (this.leftRect != null) {
            // Bounds are rounded outward, floor for left and top and ceil for right and bottom, so
            // no sub-pixel seam is left between the fill and the page.
            this.drawable.setBounds(
                    (int)Math.floor(this.leftRect.left * scale + offX),
                    (int)Math.floor(this.leftRect.top * scale + offY),
                    (int)Math.ceil(this.leftRect.right * scale + offX),
                    (int)Math.ceil(this.leftRect.bottom * scale + offY));
            this.drawable.draw(canvas);
        }
        
        // Draw the top rectangle, if any.
        if (this.topRect != null) {
            this.drawable.setBounds(
                    (int)Math.floor(this.topRect.left * scale + offX),
                    (int)Math.floor(this.topRect.top * scale + offY),
                    (int)Math.ceil(this.topRect.right * scale + offX),
                    (int)Math.ceil(this.topRect.bottom * scale + offY));
            this.drawable.draw(canvas);
        }
        
        // Draw the right rectangle, if any.
        if (this.rightRect != null) {
            this.drawable.setBounds(
                    (int)Math.floor(this.rightRect.left * scale + offX),
                    (int)Math.floor(this.rightRect.top * scale + offY),
                    (int)Math.ceil(this.rightRect.right * scale + offX),
                    (int)Math.ceil(this.rightRect.bottom * scale + offY));
            this.drawable.draw(canvas);
        }
        
        // Draw the bottom rectangle, if any.
        if (this.bottomRect != null) {
            this.drawable.setBounds(
                    (int)Math.floor(this.bottomRect.left * scale + offX),
                    (int)Math.floor(this.bottomRect.top * scale + offY),
                    (int)Math.ceil(this.bottomRect.right * scale + offX),
                    (int)Math.ceil(this.bottomRect.bottom * scale + offY));
            this.drawable.draw(canvas);
        }

    }
    
    
    
}
