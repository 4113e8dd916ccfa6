/*
 * ButtonIcon preset with the favorite image; setHighlighted switches the button's own background
 * between two drawables.
 */
package com.evdarix.mlks.module.kiosk.title.views;

import android.content.Context;
import android.util.AttributeSet;

import com.evdarix.mlks.R;

public class ButtonIconFavorite extends ButtonIcon {

   public ButtonIconFavorite(Context context) {
      super(context);
   }

   public ButtonIconFavorite(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   public ButtonIconFavorite(Context context, AttributeSet attrs, int defStyleAttr) {
      super(context, attrs, defStyleAttr);
   }

   public ButtonIconFavorite(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
      super(context, attrs, defStyleAttr, defStyleRes);
   }

   @Override
   protected void initView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {

      super.initView(context, attrs, defStyleAttr, defStyleRes);
      // Runs after the base init, so this image source is set even when the layout attribute has
      // already set the icon view's background.
      setIcon(R.drawable.ic_favorite_white_24dp);
   }

   public void setHighlighted(boolean highlighted) {

      setBackgroundResource(highlighted ? R.drawable.bg_button_icon_primary : R.drawable.bg_button_icon);
   }
}
