/*
 * A square, semi-transparent dark button with a down arrow that toggles the reader's panel when
 * tapped. The panel callbacks flip expanded and rotate the arrow to 180 degrees when opened or 0
 * degrees when closed; the flag stops repeated calls from restarting the animation. Only one
 * animator is kept. A new rotation cancels the one in progress and starts from the arrow's current
 * angle, so reversing halfway continues smoothly instead of jumping.
 */
package com.evdarix.lib.pdfreader.ui.arrow;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v4.content.res.ResourcesCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evdarix.lib.pdfreader.PdfReader;
import com.evdarix.lib.pdfreader.R;
import com.evdarix.lib.pdfreader.ui.ReaderView;
import com.evdarix.lib.pdfreader.util.display.DisplayUtils;

public class RotatingArrowView extends FrameLayout implements View.OnClickListener
{

    private static final String TAG = RotatingArrowView.class.getSimpleName();

    private final PdfReader reader;

    private final ImageView arrowImage;
    private final int size;

    private ValueAnimator animator;

    private boolean expanded;

    public RotatingArrowView(final Context context, final PdfReader reader)
    {
        super(context);
        // 45 dp converted to pixels; at density 2.0 this is 90 px, and the padding of size / 5
        // leaves 18 px on each side.
        size = Math.round(45 * DisplayUtils.getDisplayMetrics().density);
        expanded = false;

        // ARGB colour: alpha 0x77 over black gives a partly see-through dark backdrop.
        setBackgroundColor(0x77000000);

        this.reader = reader;

        arrowImage = new ImageView(getContext());
        arrowImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.icon_pdf_reader_arrow_down, null));
        arrowImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        arrowImage.setLayoutParams(new ViewGroup.LayoutParams(size, size));
        arrowImage.setPadding(Math.round(size / 5.0f), Math.round(size / 5.0f), Math.round(size / 5.0f), Math.round(size / 5.0f));

        addView(arrowImage);

        setOnClickListener(this);
    }

    @Override
    public void onClick(final View view)
    {
        // The view is looked up at click time, and the click does nothing if the reader currently
        // has no view.
        final ReaderView readerView = reader.getReaderView();
        if (readerView != null)
        {
            readerView.togglePanel();
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The parent's constraints are ignored, so the button is always size by size pixels.
        setMeasuredDimension(size, size);
    }

    public void onPanelOpened()
    {
        if (!expanded)
        {
            expanded = true;
            animateRotation(180);
        }
    }

    public void onPanelClosed()
    {
        if (expanded)
        {
            expanded = false;
            animateRotation(0);
        }
    }

    private boolean isAnimating()
    {
        return animator != null && animator.isRunning();
    }

    private void cancelAnimation()
    {
        if (animator != null)
        {
            // The field is cleared and the listeners are removed before cancel, so the cancel
            // cannot call back into this view and isAnimating reports false at once.
            ValueAnimator animator = this.animator;
            this.animator = null;
            animator.removeAllListeners();
            animator.removeAllUpdateListeners();
            animator.cancel();
        }
    }

    protected void animateRotation(final float rotation)
    {
        if (isAnimating())
        {
            cancelAnimation();
        }

        // Starting from the current angle keeps reversals smooth: an arrow at 90 degrees that is
        // told to close animates from 90 to 0.
        final float rotationStart = arrowImage.getRotation();

        // Animates a fraction from 0 to 1 over 200 ms, and the update listener maps it onto the
        // angle range.
        final ValueAnimator animator = ValueAnimator.ofFloat(0, 1).clone();
        this.animator = animator;

        animator.setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(final ValueAnimator animator)
            {
                final float fraction = (float) animator.getAnimatedValue();
                // For example, start 0, target 180 and fraction 0.5 give 90 degrees.
                arrowImage.setRotation(rotationStart + (rotation - rotationStart) * fraction);
            }
        });
        animator.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animation)
            {

            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
                // Only the animator that is still current clears itself, so an old one ending late
                // cannot drop its replacement.
                if (animation == RotatingArrowView.this.animator)
                {
                    cancelAnimation();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation)
            {

            }

            @Override
            public void onAnimationRepeat(Animator animation)
            {

            }
        });
        animator.start();
    }

}
