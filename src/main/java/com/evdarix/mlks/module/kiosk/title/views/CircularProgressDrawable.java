/*
 * Draws a pie-style progress indicator: a translucent black disc filling the bounds, with a filled
 * wedge on top that grows clockwise from the top. The level, treated as a percentage from 0 to
 * 100, sets the wedge angle, and onBoundsChange computes the rectangle the wedge is drawn in.
 */
package com.evdarix.mlks.module.kiosk.title.views;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class CircularProgressDrawable extends Drawable {

   private final float angleOffset = 0f;
   /**
    * Insets the wedge 20 pixels from each edge: on 200-pixel bounds the disc has radius 100 and
    * the wedge radius 80, leaving a dark ring around it.
    */
   private final float padding = 20f;
   private float sweepAngle;
   private Paint backgroundPaint;
   private Paint progressPaint;
   private RectF arcBounds;

   public CircularProgressDrawable() {
      backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      backgroundPaint.setColor(Color.BLACK);
      backgroundPaint.setStyle(Paint.Style.FILL);
      // Alpha 140 of 255 makes the disc about 55 percent opaque.
      backgroundPaint.setAlpha(140);
      progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      progressPaint.setColor(Color.RED);
      progressPaint.setStyle(Paint.Style.FILL);
   }

   public void setProgressColor(int colorId) {
      progressPaint.setColor(colorId);
   }

   @Override
   public void draw(Canvas canvas) {
      // Rotating by -90 degrees about the center moves angle 0 from three o'clock to twelve, so
      // the sweep starts at the top.
      canvas.rotate(-90, getBounds().centerX(), getBounds().centerY());
      canvas.drawCircle(getBounds().centerX(), getBounds().centerY(), getBounds().width() / 2, backgroundPaint);
      // useCenter true closes the arc through the center, giving a filled wedge rather than a ring
      // segment.
      canvas.drawArc(arcBounds, 0, sweepAngle, true, progressPaint);
   }

   @Override
   protected void onBoundsChange(Rect bounds) {

      super.onBoundsChange(bounds);

      arcBounds = new RectF(
         bounds.left + padding,
         bounds.top + padding,
         bounds.right - padding,
         bounds.bottom - padding);

      /*
      Inset the oval by half the stroke width, rounded, so that
      the stroke drawn along the path is not cut off at the edges.
       */
      int insetAmountPix = (int) (progressPaint.getStrokeWidth() / 2f + .5f);
      // With the FILL paint's default stroke width of 0, the inset is 0.5 truncated to 0; a
      // 5-pixel stroke would give 3.
      arcBounds.inset(insetAmountPix, insetAmountPix);

   }

   @Override
   protected boolean onLevelChange(int progress) {

      // Level 25 gives 360 * 25 / 100 = 90 degrees, a quarter disc, and level 100 gives a full
      // circle; the result reports whether the angle changed.
      float newSweepAngle = ((360 * progress) / 100f) + angleOffset;
      boolean hasChanged = newSweepAngle != sweepAngle;

      sweepAngle = newSweepAngle;

      return hasChanged;
   }

   @Override
   public void setAlpha(int alpha) {
      // Only the wedge paint takes alpha and the color filter; the disc keeps its alpha of 140.
      progressPaint.setAlpha(alpha);
   }

   @Override
   public void setColorFilter(ColorFilter cf) {
      progressPaint.setColorFilter(cf);
   }

   @Override
   public int getOpacity() {
      return progressPaint.getAlpha();
   }
}
