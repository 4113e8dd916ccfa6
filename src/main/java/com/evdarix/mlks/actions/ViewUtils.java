package com.evdarix.mlks.actions;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ProgressBar;

public class ViewUtils
{
	public static void tintIndeterminateDrawable(@NonNull ProgressBar progressBar, @ColorInt int tintColor)
	{
		// Tint ProgressBar indeterminate drawable if it exists
		Drawable indeterminateDrawable = progressBar.getIndeterminateDrawable();
		// A drawable without a constant state cannot be copied, so it is left untinted.
		if (indeterminateDrawable != null && indeterminateDrawable.getConstantState() != null)
		{
			Drawable drawable = indeterminateDrawable.getConstantState().newDrawable().mutate(); // Without mutate(), changing the color filter below would change the ProgressBar spinner color everywhere in all view hierarchies
			drawable.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
			progressBar.setIndeterminateDrawable(drawable);
		}
	}

	/**
	 * Sets the visibility of a view without animation.
	 *
	 * @param view Target view.
	 * @param visibility Wanted visibility.
	 */
	public static void setViewVisibility(@Nullable final View view, int visibility)
	{
		setViewVisibilityAnimated(view, visibility, false);
	}

	/**
	 * Apply animated or not animated on visibilty of view.
	 *
	 * @param view Target view.
	 * @param visibility Visibility of view.
	 * @param animated If should animate visibility.
	 */
	public static void setViewVisibilityAnimated(@Nullable final View view, final int visibility, boolean animated)
	{
		// A pending fade-out would hide the view when it ends, so it is dropped when the view is
		// shown again.
		if (view != null && visibility == View.VISIBLE && view.getAnimation() != null && view.getAnimation().getStartOffset() > 0)
		{
			view.getAnimation().setAnimationListener(null);
			view.clearAnimation();
		}

		// Does nothing for a null view or one already at the target visibility, so repeated calls
		// do not restart an animation.
		if (view != null && view.getVisibility() != visibility)
		{
			if (animated)
			{
				Animation animation;
				if (visibility == View.VISIBLE)
				{
					animation = new AlphaAnimation(0f, 1f);
					animation.setInterpolator(new DecelerateInterpolator());
					animation.setDuration(300);

					// The view is made visible before the fade-in starts, otherwise the animation
					// would not be seen.
					view.setVisibility(visibility);
				}
				else
				{
					animation = new AlphaAnimation(1f, 0f);
					animation.setInterpolator(new AccelerateInterpolator());
					// The fade-out waits 300 ms, then runs 300 ms. The view keeps its old
					// visibility until the listener applies the new one, about 600 ms later.
					animation.setStartOffset(300);
					animation.setDuration(300);
					animation.setAnimationListener(new Animation.AnimationListener()
					{
						@Override
						public void onAnimationStart(Animation animation)
						{
						}

						@Override
						public void onAnimationEnd(Animation animation)
						{
							view.setVisibility(visibility);
						}

						@Override
						public void onAnimationRepeat(Animation animation)
						{
						}
					});
				}

				view.startAnimation(animation);
			}
			else
			{
				view.setVisibility(visibility);
			}
		}
	}

	public static int dpToPx(@NonNull Context context, int dp)
	{
		// Uses the physical horizontal dpi against the 160 dpi baseline, not the density bucket.
		// At xdpi 320, 10 dp gives 20 px.
		return Math.round(((float) dp) * (context.getResources().getDisplayMetrics().xdpi / 160.0f));
	}
}
