// Stand-in for PhotoView's PhotoViewAttacher (com.github.chrisbanes.photoview), which is served only from a
// repository this machine cannot reach. It attaches to an ImageView and reports taps on the shown image with
// their position as fractions of it; it does not zoom.
package com.github.chrisbanes.photoview;

import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class PhotoViewAttacher implements View.OnTouchListener, View.OnLayoutChangeListener {

    private final ImageView imageView;
    private final GestureDetector gestureDetector;
    /**
     * Where the image is drawn, in the view's coordinates; empty without an image.
     */
    private final RectF displayRect = new RectF();

    private OnPhotoTapListener photoTapListener;

    public PhotoViewAttacher(ImageView imageView) {
        this.imageView = imageView;
        imageView.setOnTouchListener(this);
        imageView.addOnLayoutChangeListener(this);
        gestureDetector = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // A tap beside the image (e.g. on the bands of a fitted photo) is not reported.
                if (photoTapListener == null || !displayRect.contains(e.getX(), e.getY())) {
                    return false;
                }
                photoTapListener.onPhotoTap(PhotoViewAttacher.this.imageView,
                        (e.getX() - displayRect.left) / displayRect.width(),
                        (e.getY() - displayRect.top) / displayRect.height());
                return true;
            }
        });
        update();
    }

    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        photoTapListener = listener;
    }

    /**
     * Takes in a new image or size of the view: reads again where the image is drawn.
     */
    public void update() {
        Drawable drawable = imageView.getDrawable();
        if (drawable == null) {
            displayRect.setEmpty();
            return;
        }
        displayRect.set(drawable.getBounds());
        imageView.getImageMatrix().mapRect(displayRect);
        displayRect.offset(imageView.getPaddingLeft(), imageView.getPaddingTop());
    }

    /**
     * As in PhotoView, the attacher takes the touches while the view shows an image, so the view's own
     * click listener only answers when there is none.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (imageView.getDrawable() == null) {
            return false;
        }
        gestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        update();
    }
}
