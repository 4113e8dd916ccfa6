// Stand-in for PhotoView's OnPhotoTapListener (com.github.chrisbanes.photoview), which is served only from a
// repository this machine cannot reach.
package com.github.chrisbanes.photoview;

import android.widget.ImageView;

public interface OnPhotoTapListener {

    /**
     * @param x where the photo was tapped, as a fraction of the shown image's width (0 to 1)
     * @param y where the photo was tapped, as a fraction of the shown image's height (0 to 1)
     */
    void onPhotoTap(ImageView view, float x, float y);
}
