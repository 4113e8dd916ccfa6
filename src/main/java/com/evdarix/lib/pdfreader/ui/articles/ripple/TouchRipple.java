/*
 * Draws a circular touch ripple on a caller's canvas and drives it with a ValueAnimator that runs
 * a caller-supplied action on every frame. startWithPowerCheck or startQuick sets the mode and
 * starts the animator. onTouch or startAt then fixes the timeline and the centre. draw, called on
 * each redraw, derives the radius and alpha from the current time and clears the active flag once
 * the timeline ends. The animator's update listener then sees that flag and cancels itself, which
 * runs the start action one last time as the end action.
 */
package com.evdarix.lib.pdfreader.ui.articles.ripple;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.MotionEvent;

import com.evdarix.lib.pdfreader.util.display.DisplayUtils;

public class TouchRipple {

	// region Fields

	private static final String TAG = TouchRipple.class.getSimpleName();

	private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private final RectF bounds = new RectF();

	/**
	 * Full radius of 80 dp in pixels; at density 2 this is 160 px. A normal ripple grows to twice
	 * this size while fading out.
	 */
	private final int maxRadius = Math.round(80f * DisplayUtils.getDisplayMetrics().density);
	private final Rect dirtyRect = new Rect();

	/**
	 * Timeline set by startAt, in wall-clock milliseconds: a 200 ms fade-in, then a 500 ms filled
	 * phase (zero in quick mode), then a 300 ms fade-out.
	 */
	private long startTime;
	private long fadeInEnd;
	private long fadeOutStart;
	private long endTime;

	private float touchX;
	private float touchY;

	private boolean quickMode = false;

	/**
	 * True from animate(true, ...) until draw reaches the end of the timeline or stop is called;
	 * draw paints nothing while it is false.
	 */
	private boolean active;

	private ValueAnimator animator = null;

	/**
	 * endAction runs once when the animator is cancelled; draw posts cancelAction once when the
	 * fade-out begins.
	 */
	private Runnable endAction = null;
	private Runnable cancelAction = null;

	/**
	 * Main-thread handler used to post cancelAction.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	// endregion

	// region Constructor

	public TouchRipple() {

		int dpWidth = Math.round(8f * DisplayUtils.getDisplayMetrics().density);

		fillPaint.setDither(true);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(0xff646363);
		fillPaint.setAlpha(130);
		fillPaint.setStrokeWidth(dpWidth);

		strokePaint.setDither(true);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeCap(Paint.Cap.BUTT);
		strokePaint.setStrokeJoin(Paint.Join.BEVEL);
		strokePaint.setColor(0xffffffff);
		strokePaint.setStrokeWidth(dpWidth);
	}

	// endregion

	// region Public getters

	public boolean isRunning() {
		return active;
	}

	// endregion

	// region Public methods

	public void startWithPowerCheck(Context context, Runnable startAction, Runnable cancelAction) {
		if (startAction != null || cancelAction != null) {
			// isPowerSaveMode is checked only above API 20. In power-save mode both actions run at
			// once, cancel first, and no animator is started.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
				PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				if (powerManager != null && powerManager.isPowerSaveMode()) {
					if (cancelAction != null)
						cancelAction.run();
					if (startAction != null)
						startAction.run();
					return;
				}
			}
		}
		animate(true, false, startAction, cancelAction);
	}

	public void startQuick(Context context, Runnable startAction) {
		// Unlike startWithPowerCheck, this does not return after running the action in power-save
		// mode, so the animation is started either way.
		if (startAction != null) {
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
				PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				if (powerManager != null && powerManager.isPowerSaveMode()) {
					startAction.run();
				}
			}
		}
		animate(true, true, startAction, null);
	}

	public void stop() {
		// Clears active and cancels the animator, which runs the pending end action; no new
		// animator is created.
		animate(false, false, null, null);
	}

	// endregion

	// region PrivateMethods

	private void animate(boolean active, boolean quickMode, final Runnable action, final Runnable cancel) {

		this.active = active;
		this.quickMode = quickMode;

		// Cancelling before the new actions are stored runs the previous ripple's end action
		// rather than the new one.
		cancelAnimator();

		this.endAction = action;
		this.cancelAction = cancel;

		ValueAnimator anim = null;

		if (action != null) {
			// The 2000 ms duration only caps how long the action keeps running; the update
			// listener stops earlier once draw or stop clears active.
			anim = ValueAnimator.ofFloat(0f, 1f).clone();
			anim.setDuration(2000);
			anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator valueAnimator) {
					action.run();
					if (!TouchRipple.this.active)
						cancelAnimator();
				}
			});
			anim.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					// A stale animator that ends after being replaced is ignored.
					if (animation == animator)
						cancelAnimator();
				}

				@Override
				public void onAnimationCancel(Animator animation) {
					action.run();
				}

				@Override
				public void onAnimationRepeat(Animator animation) {
				}
			});
		}

		// Restores full alpha in case a previous ripple left the paints partly faded.
		if (this.active) {
			fillPaint.setAlpha(130);
			strokePaint.setAlpha(255);
		}

		animator = anim;
		if (animator != null)
			animator.start();

	}

	private void cancelAnimator() {

		if (animator != null) {

			if (endAction != null)
				endAction.run();
			endAction = null;

			ValueAnimator anim = animator;

			animator = null;

			anim.removeAllListeners();
			anim.removeAllUpdateListeners();
			anim.cancel();
		}
	}

	public void draw(Canvas canvas) {
		if (active) {
			double now = System.currentTimeMillis();

			// Each phase's progress is the elapsed fraction of its window, clamped to 0..1, and
			// the fade-in is eased. Example: 100 ms after the start the raw value 0.5 eases to
			// (2-0.5)*0.5 = 0.75, so with a 160 px maximum the radius is 120 px.
			float inProgress = easeOut((float) Math.min(1.0, Math.max(0.0, (now - (double) startTime) / ((double) fadeInEnd - (double) startTime))));
			float filledProgress = (float) Math.min(1.0, Math.max(0.0, (now - (double) fadeInEnd) / ((double) fadeOutStart - (double) fadeInEnd)));
			float outInProgress = (float) Math.min(1.0, Math.max(0.0, (now - (double) fadeOutStart) / ((double) endTime - (double) fadeOutStart)));

			// Normal mode adds the fade-out progress, so the circle grows to twice maxRadius;
			// quick mode subtracts it, so the circle shrinks back to zero.
			int radius = Math.round((inProgress + (quickMode ? -outInProgress : outInProgress)) * (float) maxRadius);

			updateBounds(radius);

			// Draw an pulsing circle
			if (inProgress < 1.0F) {
				strokePaint.setAlpha(255);
				fillPaint.setAlpha(130);
			}
			// Background + spinning stroke
			else if (filledProgress < 1.0F && !quickMode) {
				strokePaint.setAlpha(255);
				fillPaint.setAlpha(130);
			}
			// Back to the background
			else if (outInProgress < 1.0F) {
				// The cancel action is posted only on the first fade-out frame, because the field
				// is cleared here.
				Runnable cancelAction = this.cancelAction;
				if (cancelAction != null) {
					this.cancelAction = null;
					handler.postDelayed(cancelAction, 50);
				}
				// Alpha falls linearly from 255 and 130 to zero across the 300 ms fade-out.
				strokePaint.setAlpha(Math.round(255f - 255f * (outInProgress)));
				fillPaint.setAlpha(Math.round(130f - 130f * (outInProgress)));
			} else {
				// Ending here stops drawing and lets the animator's next update cancel it.
				active = false;
			}

			// Fill
			canvas.drawCircle(touchX, touchY, radius, fillPaint);

			// Border
			if (filledProgress > 0f && !quickMode)
				canvas.drawArc(bounds, 270f, 360f * (filledProgress), false, strokePaint);
		}
	}

	/**
	 * The arc box is 82% of the fill radius and centred on the touch point; radius 100 gives a 164
	 * px square. draw sweeps the arc clockwise from the top over this box.
	 */
	private void updateBounds(int radius) {
		int rad = Math.round(radius * 0.82f);

		float top = touchY - rad;
		float left = touchX - rad;

		bounds.set(left, top, left + 2 * rad, top + 2 * rad);
		bounds.roundOut(dirtyRect);
	}

	public void onTouch(MotionEvent event) {
		startAt(event.getX(), event.getY());
	}

	/**
	 * Reads quickMode, so startQuick or startWithPowerCheck must run before this for the timeline
	 * to match the mode.
	 */
	public void startAt(float x, float y) {
		long now = System.currentTimeMillis();

		startTime = now;
		fadeInEnd = startTime + 200;

		if (quickMode)
			fadeOutStart = fadeInEnd;
		else
			fadeOutStart = fadeInEnd + 500;
		endTime = fadeOutStart + 300;
		touchX = x;
		touchY = y;

		updateBounds(maxRadius);

	}

	/**
	 * Quadratic ease-out: 0 maps to 0 and 1 maps to 1, with the slope falling from 2 to 0.
	 */
	private static float easeOut(float time) {
		return (2f - time) * time;
	}

	// endregion
}
