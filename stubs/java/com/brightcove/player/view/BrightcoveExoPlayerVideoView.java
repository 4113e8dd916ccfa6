// Stand-in for the Brightcove Player SDK's BrightcoveExoPlayerVideoView (com.brightcove.player.view), the
// video service's renderer, which is not served here. It accepts videos into its list; nothing is played.
package com.brightcove.player.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.brightcove.player.model.Video;

import java.util.ArrayList;
import java.util.List;

public class BrightcoveExoPlayerVideoView extends FrameLayout {

    private final List<Video> videos = new ArrayList<>();

    public BrightcoveExoPlayerVideoView(Context context) {
        super(context);
    }

    public BrightcoveExoPlayerVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void add(Video video) {
        videos.add(video);
    }

    /**
     * There is no renderer here, so starting plays nothing.
     */
    public void start() {
    }

    public List<Video> getList() {
        return new ArrayList<>(videos);
    }
}
