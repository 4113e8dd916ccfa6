// Stand-in for the Brightcove Player SDK's VideoListener (com.brightcove.player.media), the answer to a catalog
// look-up of the video service, which is not served here.
package com.brightcove.player.media;

import com.brightcove.player.model.Video;

public interface VideoListener {

    void onVideo(Video video);

    void onError(String error);
}
