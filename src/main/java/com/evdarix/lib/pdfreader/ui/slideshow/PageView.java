/*
 * Full-size view of one slideshow photo, with a title bar pinned to the top and a caption bar to
 * the bottom, both translucent over the image. The image is zoomable through PhotoViewAttacher,
 * and a tap on it toggles both bars together. loadPage decodes the file and sets the texts, and
 * release recycles that bitmap when the page is discarded.
 */
package com.evdarix.lib.pdfreader.ui.slideshow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.chrisbanes.photoview.OnPhotoTapListener;
import com.github.chrisbanes.photoview.PhotoViewAttacher;

public final class PageView extends FrameLayout {

    private final ImageView image;
    private final TextView title;
    private final TextView subtitle;
    private final PhotoViewAttacher attacher;

    private Bitmap bitmap;

    public PageView(Context context) {
        super(context);

        int pad = Math.round(10 * context.getResources().getDisplayMetrics().density);

        image = new ImageView(context);

        // The click and the photo tap apply the same toggle: if both bars are showing, both are
        // hidden; otherwise both are shown, so they always end in the same state.
        image.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (title.getVisibility() != GONE && subtitle.getVisibility() != GONE) {
                    title.setVisibility(GONE);
                    subtitle.setVisibility(GONE);

                } else {
                    title.setVisibility(VISIBLE);
                    subtitle.setVisibility(VISIBLE);
                }
            }
        });

        addView(image);

        title = new TextView(context);

        title.setTextColor(Color.WHITE);
        title.setGravity(Gravity.CENTER);
        title.setBackgroundColor(0x99000000);
        title.setPadding(pad, pad, pad, pad);
        title.setTextSize(20);
        title.setTypeface(Typeface.DEFAULT_BOLD);

        addView(title);

        subtitle = new TextView(context);

        subtitle.setTextColor(Color.WHITE);
        subtitle.setPadding(pad, pad, pad,pad);
        subtitle.setBackgroundColor(0x99000000);
        subtitle.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
        subtitle.setTextSize(16);

        subtitle.setGravity(Gravity.CENTER);

        addView(subtitle);

        attacher = new PhotoViewAttacher(image);

        // Taps that land on the photo are reported here by the attacher and apply the same toggle
        // as the click listener.
        attacher.setOnPhotoTapListener(new OnPhotoTapListener() {

            @Override
            public void onPhotoTap(ImageView view, float x, float y) {
                if (title.getVisibility() != GONE && subtitle.getVisibility() != GONE) {
                    title.setVisibility(GONE);
                    subtitle.setVisibility(GONE);

                } else {
                    title.setVisibility(VISIBLE);
                    subtitle.setVisibility(VISIBLE);
                }
            }

        });
    }

    public void loadPage(String uri, String title, String subtitle) {
        // Decoding runs on the calling thread at the file's full size; a file that cannot be
        // decoded gives null and leaves the image empty.
        bitmap = BitmapFactory.decodeFile(uri);

        image.setImageBitmap(bitmap);

        // A null text leaves the bar's previous text in place.
        if (title != null) {
            this.title.setText(title);
        }

        if (subtitle != null) {
            this.subtitle.setText(subtitle);
        }

        // Lets the attacher recompute its scaling for the newly set drawable.
        attacher.update();
    }

    public void release() {
        if (bitmap != null) {
            bitmap.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = MeasureSpec.getSize(heightMeasureSpec);

        image.measure(widthMeasureSpec, heightMeasureSpec);

        image.getLayoutParams().width = image.getMeasuredWidth();
        image.getLayoutParams().height = image.getMeasuredHeight();

        image.setX(0);
        image.setY(0);

        // A height spec of 0 is UNSPECIFIED, so each bar takes the height of its wrapped text
        // within the given width.
        title.measure(widthMeasureSpec, 0);

        title.getLayoutParams().width = title.getMeasuredWidth();
        title.getLayoutParams().height = title.getMeasuredHeight();

        title.setX(0);
        title.setY(0);

        subtitle.measure(widthMeasureSpec, 0);

        subtitle.getLayoutParams().width = subtitle.getMeasuredWidth();
        subtitle.getLayoutParams().height = subtitle.getMeasuredHeight();

        subtitle.setX(0);
        // The caption sits at the bottom; with a 1000 px height and an 80 px caption it starts at
        // y 920.
        subtitle.setY(height - subtitle.getMeasuredHeight());

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
