/*
 * ButtonIcon preset with the visibility image and an indeterminate white spinner layered on top,
 * so a loading state can replace the icon.
 */
package com.evdarix.mlks.module.kiosk.title.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.evdarix.mlks.R;
import com.evdarix.mlks.actions.ViewUtils;

public class ButtonIconPreview extends ButtonIcon {

   private ProgressBar progressBar;

   public ButtonIconPreview(Context context) {
      super(context);
   }

   public ButtonIconPreview(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   public ButtonIconPreview(Context context, AttributeSet attrs, int defStyleAttr) {
      super(context, attrs, defStyleAttr);
   }

   public ButtonIconPreview(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
      super(context, attrs, defStyleAttr, defStyleRes);
   }

   @Override
   protected void initView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
      super.initView(context, attrs, defStyleAttr, defStyleRes);
      setIcon(R.drawable.ic_visibility_white_24dp);
      addProgressBar(context);
   }

   private void addProgressBar(Context context) {
      progressBar = new ProgressBar(context);
      progressBar.setIndeterminate(true);
      progressBar.setVisibility(INVISIBLE);
      ViewUtils.tintIndeterminateDrawable(progressBar, Color.WHITE);
      // Added after the inflated layout, so the FrameLayout draws the spinner above the icon; it
      // starts INVISIBLE but keeps its space.
      addView(progressBar);
   }

   /**
    * While loading, the button ignores clicks and swaps the icon for the spinner; INVISIBLE rather
    * than GONE keeps the button's size steady.
    */
   public void setLoading(boolean isLoading) {
      setClickable(!isLoading);
      progressBar.setVisibility(isLoading ? VISIBLE : INVISIBLE);
      iconView.setVisibility(isLoading ? INVISIBLE : VISIBLE);
   }
}
