/*
 * FrameLayout button that inflates button_icon and shows an icon in its ImageView, taken from the
 * ButtonIcon icon attribute or set in code. Every constructor funnels into initView, which
 * subclasses override to add their own icon or views once the base layout exists.
 */
package com.evdarix.mlks.module.kiosk.title.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evdarix.mlks.R;

public class ButtonIcon extends FrameLayout {

   protected ImageView iconView;

   public ButtonIcon(Context context) {

      super(context);
      initView(context, null, 0, 0);
   }

   public ButtonIcon(Context context, AttributeSet attrs) {

      super(context, attrs);
      initView(context, attrs, 0, 0);
   }

   public ButtonIcon(Context context, AttributeSet attrs, int defStyleAttr) {

      super(context, attrs, defStyleAttr);
      initView(context, attrs, defStyleAttr, 0);
   }

   /**
    * The four-argument FrameLayout constructor exists only from API 21.
    */
   @TargetApi(21)
   public ButtonIcon(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
      super(context, attrs, defStyleAttr, defStyleRes);
      initView(context, attrs, defStyleAttr, defStyleRes);
   }


   /**
    * Runs inside the constructors, before any subclass field initializers, so a subclass field
    * assigned in an override must have no initializer of its own or it is overwritten.
    */
   protected void initView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {

      LayoutInflater.from(context).inflate(R.layout.button_icon, this, true);
      iconView = (ImageView) findViewById(R.id.imageView);
      applyAttributes(context, attrs, defStyleAttr, defStyleRes);
   }

   private void applyAttributes(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {

      if (attrs != null) {

         // The attribute drawable is read with the given default style and the TypedArray is
         // recycled right after; a missing attribute yields null, which setIcon(Drawable) ignores.
         TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ButtonIcon, defStyleAttr, defStyleRes);
         setIcon(a.getDrawable(R.styleable.ButtonIcon_icon));
         a.recycle();
      }
   }

   /**
    * The resource version sets the image source, while the Drawable version sets the image view's
    * background, so both can show at once.
    */
   public void setIcon(int resId) {

      iconView.setImageResource(resId);
   }

   public void setIcon(Drawable drawable) {

      if (drawable != null) {
         iconView.setBackground(drawable);
      }
   }
}
