/*
 * Draws a title's cover image inside a box of whatever size the parent gives, keeping the image's
 * aspect ratio and placing it by a Gravity value. onMeasure fits the ImageView to its drawable, or
 * to a fixed portrait ratio while none is loaded, and positions it with setX and setY. setTitle
 * picks a cover by coverType and loads it through ImageLoader, tagged with the image view's hash
 * code so clearCover can cancel that load and clear Glide's target.
 */
package com.evdarix.mlks.module.kiosk.catalog2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.evdarix.lib.mlkc.model.KCTitle;
import com.evdarix.mlks.actions.ImageLoader;

public final class TitleCoverView extends FrameLayout {
    private final Rect contentRect = new Rect();
    private final Rect padRect = new Rect();
    private final ImageView image;
    private final int coverType;
    private int gravity = Gravity.CENTER;
    /**
     * Thickness in pixels of the edge lines drawn over the image; 0 turns them off.
     */
    private int border = 1;

    public TitleCoverView(Context context, int coverType) {
        super(context);
        this.coverType = coverType;

        final Paint paint = new Paint();
        // border
        image = new ImageView(context) {
            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                // Drawn after super.onDraw so the four strips, each border pixels wide along one
                // edge, sit on top of the picture.
                if (border != 0) {
                    paint.setColor(0xFFDDDDDD); // TODO hardcoded color
                    // photo border
                    canvas.drawRect(0, 0, getWidth(), 1 * border, paint);
                    canvas.drawRect(0, 0, 1 * border, getHeight(), paint);
                    canvas.drawRect(0, getHeight() - (1 * border), getWidth(), getHeight(), paint);
                    canvas.drawRect(getWidth() - (1 * border), 0, getWidth(), getHeight(), paint);
                }
            }
        };
        image.setBackgroundColor(0x09000000); // TODO hardcoded color
        addView(image);
    }

    public void setBorder(int size) {
        this.border = size;
        invalidate();
    }

    public void setGravity(int gravity) {
        // Only stored; it is used at the next measure pass.
        this.gravity = gravity;
    }

    public ImageView getImageView() {
        return image;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        int contentWidth;
        int contentHeight;
        Drawable drawable = image.getDrawable();
        if (drawable != null) {
            float widthRatio = width * 1.0f / drawable.getIntrinsicWidth();
            float heightRatio = height * 1.0f / drawable.getIntrinsicHeight();
            // The smaller ratio fits the whole image: for a 200x300 box and a 100x100 drawable the
            // ratios are 2 and 3, so the content is 200x200.
            float ratio = Math.min(widthRatio, heightRatio);

            contentWidth = Math.round(drawable.getIntrinsicWidth() * ratio);
            contentHeight = Math.round(drawable.getIntrinsicHeight() * ratio);
        } else {
            // For a height of 300 this gives a 210x300 placeholder box.
            contentWidth = Math.round(height * 0.7f); // w/h of about 1/1.43 while no image is loaded
            contentHeight = height;
        }

        padRect.set(0, 0, width, height);

        // With Gravity.BOTTOM, the 200x200 content in a 200x300 box lands at top 100, bottom 300.
        Gravity.apply(gravity, contentWidth, contentHeight, padRect, contentRect);

        image.getLayoutParams().width = contentRect.width();
        image.getLayoutParams().height = contentRect.height();
        image.setX(contentRect.left);
        image.setY(contentRect.top);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setTitle(KCTitle title) {
        // A null title loads nothing and leaves the current image.
        if (title != null) {
            final String cover;
            // 1 selects the thumbnail, 2 the large cover, any other value the default cover.
            switch (coverType) {
                case 1:
                    cover = KCTitle.coverThumbnail(title);
                    break;
                case 2:
                    cover = KCTitle.coverLarge(title);
                    break;
                default:
                    cover = KCTitle.cover(title);
                    break;
            }
            ImageLoader.loadImage(getContext(), cover, image, String.valueOf(image.hashCode()));
        }
    }

    public void clearCover() {
        ImageLoader.cancelRequestsByTag(String.valueOf(image.hashCode()));
        Glide.with(getContext()).clear(image);
    }
}
