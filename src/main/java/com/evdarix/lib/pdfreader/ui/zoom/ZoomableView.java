/*
 * Shows content of a set size fitted and centred in the view, and lets the user zoom it from 1
 * (fitted) up to MAX_SCALE and pan it while zoomed. Every touch event goes to both gesture
 * detectors. A pinch calls Attacher.scaleBy, a drag calls translateBy only above scale 1, and a
 * double tap calls zoomTo. The Attacher holds the fitted bounds at scale 1 and a display matrix of
 * scale and translation on top of them. Each change to that matrix ends in keepInBounds, so zoomed
 * content never leaves a gap at an edge. A size change or a new content size refits the content
 * and drops any zoom. Each draw hands the canvas to the overlay drawers, which can read the matrix
 * and the offsets through getAttacher.
 */
package com.evdarix.lib.pdfreader.ui.zoom;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * View showing content of a given size fitted in its bounds, which the user zooms with a pinch or
 * a double tap and pans when zoomed. The content itself is drawn by overlay drawers, in the order
 * they were added, through the display matrix of the view's {@link Attacher}.
 */
public class ZoomableView extends View {

    /**
     * Draws a part of the content on the view's canvas.
     */
    public interface OverlayDrawer {
        void draw(ZoomableView view, Canvas canvas);
    }

    /**
     * scaleTo clamps every scale to the range 1 to MAX_SCALE, so a pinch past 4 stays at 4 and a
     * pinch below the fitted size stays at 1.
     */
    private static final float MAX_SCALE = 4f;
    /**
     * A double tap at scale 1 goes to this scale, and a double tap at any scale above 1 goes back
     * to 1.
     */
    private static final float DOUBLE_TAP_SCALE = 2f;

    /**
     * Drawn in insertion order, so later drawers paint over earlier ones; getRenderers hands out
     * this live list, so changes made through it affect the next draw.
     */
    private final List<OverlayDrawer> renderers = new ArrayList<>();
    private final Attacher attacher = new Attacher();
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    /**
     * Holds the running zoom animation, if any; zoomTo cancels it before starting anything new, so
     * two animations never set the matrix in turn.
     */
    private ValueAnimator zoomAnimator;

    public ZoomableView(Context context) {
        super(context);

        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The detector's factor is relative to the previous scale event, so scaleBy
                // multiplies it onto the current scale; at 1.5 with a factor of 1.2 the target is
                // 1.8, taken around the fingers' focus point.
                attacher.scaleBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                invalidate();
                return true;
            }
        });

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Unzoomed content does not move; the pager around the view takes the swipe.
                if (getScale() > 1f && !scaleDetector.isInProgress()) {
                    // distanceX and distanceY are the last position minus the new one, so they are
                    // negated to move the content with the finger; a drag of 30 px to the right
                    // gives distanceX -30 and moves the content +30.
                    attacher.translateBy(-distanceX, -distanceY);
                    invalidate();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Zooms around the view's centre, not the tapped point; at 1.3 a double tap
                // returns to 1, and at 1 it goes to 2.
                zoomTo(getScale() > 1f ? 1f : DOUBLE_TAP_SCALE, true);
                return true;
            }
        });
    }

    /**
     * Sets the size of the content, in any unit; it is fitted in the view keeping its ratio.
     */
    protected void setContentSize(float width, float height) {
        attacher.setContentSize(width, height);
    }

    protected void addRenderer(OverlayDrawer renderer) {
        renderers.add(renderer);
    }

    public List<OverlayDrawer> getRenderers() {
        return renderers;
    }

    public Attacher getAttacher() {
        return attacher;
    }

    /**
     * The content's bounds on screen, zoom included.
     */
    public RectF getDisplayRect() {
        return attacher.getDisplayRect();
    }

    public float getScale() {
        return attacher.getScale();
    }

    /**
     * Zooms around the view's centre to the given scale, 1 being the fitted content.
     */
    public void zoomTo(float scale, boolean animate) {
        if (zoomAnimator != null) {
            zoomAnimator.cancel();
            zoomAnimator = null;
        }
        if (!animate) {
            // Without animation the matrix jumps straight to the clamped scale, and keepInBounds
            // inside scaleTo re-centres or closes any gap.
            attacher.scaleTo(scale, getWidth() / 2f, getHeight() / 2f);
            invalidate();
            return;
        }
        // Runs from the current scale to the requested one; each frame passes an absolute scale to
        // scaleTo, which recomputes the factor from the matrix, so clamping and bounds hold on
        // every frame.
        zoomAnimator = ValueAnimator.ofFloat(getScale(), scale);
        zoomAnimator.setDuration(200);
        zoomAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                attacher.scaleTo((Float) animation.getAnimatedValue(), getWidth() / 2f, getHeight() / 2f);
                invalidate();
            }
        });
        zoomAnimator.start();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // update refits the base bounds to the new size and resets the matrix, so any zoom in
        // progress is lost on a resize.
        attacher.update();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (OverlayDrawer renderer : renderers) {
            renderer.draw(this, canvas);
        }
    }

    /**
     * A zoomed view keeps the horizontal drags it can still pan, so the pager only turns the page
     * once the content's edge is reached.
     */
    @Override
    public boolean canScrollHorizontally(int direction) {
        RectF rect = getDisplayRect();
        // A negative direction asks whether content lies beyond the left edge, a positive one
        // whether it lies beyond the right. The 0.5 px tolerance absorbs float error from the
        // matrix, so an edge resting on the view's border counts as reached. At scale 1 the fitted
        // content lies inside the view, so this returns false both ways and the pager gets every
        // swipe.
        return direction < 0 ? rect.left < -0.5f : rect.right > getWidth() + 0.5f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector sees each event first, so isInProgress is already up to date for that
        // event when onScroll checks it.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // Always consumes the event; without claiming the first down event the view would get none
        // of the rest of the gesture.
        return true;
    }

    /**
     * Keeps where the content sits in the view: at scale 1 the content is fitted and centred, its
     * bounds being the view's bounds moved by the offsets and grown by the margins (negative where
     * the content is smaller than the view). The display matrix then scales and moves those
     * bounds on screen.
     */
    public class Attacher {

        /**
         * Starts as identity and changes only through uniform postScale and postTranslate calls,
         * so its x scale value is the zoom level.
         */
        private final Matrix displayMatrix = new Matrix();
        /**
         * Bounds of the fitted content at scale 1, in view pixels; the display matrix maps them to
         * their place on screen.
         */
        private final RectF baseRect = new RectF();
        /**
         * Reused buffer for Matrix.getValues, so reading the scale allocates nothing.
         */
        private final float[] values = new float[9];
        private float contentWidth;
        private float contentHeight;

        void setContentSize(float width, float height) {
            contentWidth = width;
            contentHeight = height;
            // Called before layout, the view is 0 by 0, the fit is 0 and the bounds collapse to
            // the origin; onSizeChanged refits once the real size is known.
            update();
        }

        /**
         * Fits the content in the view again and resets the zoom.
         */
        void update() {
            float w = getWidth();
            float h = getHeight();
            if (contentWidth > 0 && contentHeight > 0) {
                // Takes the smaller ratio so both sides fit. For a 1000x800 view and 600x900
                // content, fit = min(1.667, 0.889) = 0.889, which gives 533x800 placed from left
                // 233.5 to 766.5, top 0 to 800.
                float fit = Math.min(w / contentWidth, h / contentHeight);
                float fittedWidth = contentWidth * fit;
                float fittedHeight = contentHeight * fit;
                baseRect.set((w - fittedWidth) / 2f, (h - fittedHeight) / 2f,
                        (w + fittedWidth) / 2f, (h + fittedHeight) / 2f);
            } else {
                // With no positive content size, the whole view counts as the content.
                baseRect.set(0, 0, w, h);
            }
            displayMatrix.reset();
        }

        public Matrix getDisplayMatrix() {
            return displayMatrix;
        }

        float getScale() {
            displayMatrix.getValues(values);
            // Valid as the zoom only because the matrix never rotates or skews and always scales
            // both axes alike.
            return values[Matrix.MSCALE_X];
        }

        /**
         * Returns a new RectF on each call, so callers can change it freely.
         */
        RectF getDisplayRect() {
            RectF rect = new RectF(baseRect);
            displayMatrix.mapRect(rect);
            return rect;
        }

        void scaleBy(float factor, float focusX, float focusY) {
            scaleTo(getScale() * factor, focusX, focusY);
        }

        void scaleTo(float scale, float focusX, float focusY) {
            // The target is clamped first and then turned into a factor relative to the current
            // scale; going from 2 to 3 posts a factor of 1.5 around the focus point, which stays
            // fixed on screen.
            float target = Math.max(1f, Math.min(MAX_SCALE, scale));
            float factor = target / getScale();
            displayMatrix.postScale(factor, factor, focusX, focusY);
            // Scaling around a focus near an edge can pull the content off that edge, and this
            // closes the gap again.
            keepInBounds();
        }

        void translateBy(float dx, float dy) {
            displayMatrix.postTranslate(dx, dy);
            keepInBounds();
        }

        /**
         * Content smaller than the view is centred on that axis; larger content is moved so that
         * it leaves no gap at the view's edges.
         */
        private void keepInBounds() {
            // Worked out per axis from the current screen bounds and applied as one more
            // translation.
            RectF rect = getDisplayRect();
            displayMatrix.postTranslate(
                    delta(rect.left, rect.right, getWidth()),
                    delta(rect.top, rect.bottom, getHeight()));
        }

        private float delta(float start, float end, float size) {
            if (end - start <= size) {
                // Content no larger than the view is centred. In a 1000 px view, content from 100
                // to 700 (600 px wide) moves by (1000 - 600) / 2 - 100 = 100, to 200..800.
                return (size - (end - start)) / 2f - start;
            } else if (start > 0) {
                // Larger content with a gap on the leading side moves back by that gap; content
                // from 50 to 2050 moves by -50.
                return -start;
            } else if (end < size) {
                // A gap on the trailing side is closed the same way: content from -1200 to 800 in
                // a 1000 px view moves by +200.
                return size - end;
            }
            return 0;
        }

        public float getOffsetX() {
            return baseRect.left;
        }

        public float getOffsetY() {
            return baseRect.top;
        }

        public float getMarginX() {
            // Uses the fitted bounds, so it ignores the zoom; it is negative when the fitted
            // content is narrower than the view, for example 533 - 1000 = -467.
            return baseRect.width() - getWidth();
        }

        public float getMarginY() {
            return baseRect.height() - getHeight();
        }

        public float getLeftOffset() {
            return getOffsetX();
        }

        public float getTopOffset() {
            return getOffsetY();
        }

        public float getRightOffset() {
            // Returns the same value as getMarginX, the fitted width minus the view width.
            return getMarginX();
        }

        public float getBottomOffset() {
            return getMarginY();
        }
    }
}
