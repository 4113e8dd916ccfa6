/*
 * Hosts a Brightcove player screen that plays a single video picked by intent extras. onCreate
 * reads an API key and a video id from the extras, builds a Catalog with the key and looks the
 * video up asynchronously. When the lookup returns, the video is added to the layout's video view
 * and playback starts. Lookup errors are only logged, while a missing key or missing extras close
 * the activity at once.
 */
package com.evdarix.lib.pdfreader.ui.brightcove;

import android.os.Bundle;

import com.brightcove.player.media.Catalog;
import com.brightcove.player.media.VideoListener;
import com.brightcove.player.model.Video;
import com.brightcove.player.view.BrightcoveExoPlayerVideoView;
import com.brightcove.player.view.BrightcovePlayer;
import com.evdarix.foundation.log.AppLog;
import com.evdarix.lib.pdfreader.R;

public final class BrightCoveActivity extends BrightcovePlayer {

    private static final String TAG = BrightCoveActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();

        setContentView(R.layout.activity_brightcove);
        final BrightcoveExoPlayerVideoView videoView = (BrightcoveExoPlayerVideoView) findViewById(R.id.brightcove_video_view);

        String key = null;
        if (bundle != null) {
            key = bundle.getString("EXTRA_API_KEY");
        }

        // A null key covers both a missing bundle and a missing key extra, so bundle is known to
        // be non-null inside this branch.
        if (key != null) {
            Catalog catalog = new Catalog(key);

            String videoId = bundle.getString("EXTRA_VIDEO_ID");

            catalog.findVideoByID(videoId, new VideoListener() {

                @Override
                public void onVideo(Video video) {
                    videoView.add(video);
                    videoView.start();

                }

                @Override
                public void onError(String error) {
                    AppLog.error(TAG, "Error during Brightcove video load: " + error);
                }

            });

        } else {
            AppLog.debug(TAG, "Brightcove API key is null in activity bundle");
            finish();
        }

    }

}
