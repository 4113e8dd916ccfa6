/*
 * Shows one video on a black background, using a VideoView with standard media controls. onMeasure
 * lets the VideoView pick its own size within the given space and then centres it in the frame.
 * Callers set the source with setVideoURI before calling play.
 */
package com.evdarix.lib.pdfreader.ui.video;

import android.content.Context;
import android.net.Uri;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Layout for displaying a video.
 *
 */
public final class VideoLayout extends FrameLayout {

    //
    // Fields.
    // -------------------------------------------------------------------------------------------------------------
    
    private final VideoView videoView;
    
    //
    // Constructors.
    // -------------------------------------------------------------------------------------------------------------
    
    /**
     * Constructor.
     * @param context The context.
     */
    public VideoLayout(Context context) {
        
        super(context);
        
        this.setBackgroundColor(0xFF000000);
        
        this.videoView = new VideoView(this.getContext());
        this.videoView.setMediaController(new MediaController(this.getContext()));
        this.addView(this.videoView);
        
    }

    //
    // Layout methods.
    // -------------------------------------------------------------------------------------------------------------
    
    /*
     * (non-Javadoc)
     * @see android.view.View#onMeasure(int, int)
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        
        // The VideoView is measured with the same specs first, so its measured size keeps the
        // video's proportions. That size is then copied into its layout params, so the frame lays
        // it out at exactly that size.
        this.videoView.measure(widthMeasureSpec, heightMeasureSpec);
        this.videoView.getLayoutParams().width = this.videoView.getMeasuredWidth();
        this.videoView.getLayoutParams().height = this.videoView.getMeasuredHeight();
        
        // Any spare space is split evenly. For a 1080x1920 frame holding a 1080x608 video, x stays
        // 0 and y becomes (1920 - 608) / 2 = 656.
        if (width > this.videoView.getLayoutParams().width) {
            this.videoView.setX((width - this.videoView.getLayoutParams().width) / 2);
        } else {
            this.videoView.setX(0);
        }
        if (height > this.videoView.getLayoutParams().height) {
            this.videoView.setY((height - this.videoView.getLayoutParams().height) / 2);
        } else {
            this.videoView.setY(0);
        }
        
        // The superclass measures the children again, now with the fixed layout params, and sizes
        // this frame from the specs.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
    }
    
    //
    // Methods.
    // -------------------------------------------------------------------------------------------------------------
    
    /**
     * Set the URL of the video to play.
     * @param uri The URL.
     */
    public void setVideoURI(Uri uri) {
        this.videoView.setVideoURI(uri);
    }
    
    /**
     * Start playing the video.
     */
    public void play() {
        // Playback uses whatever URI setVideoURI last set.
        this.videoView.start();
    }
    
}
