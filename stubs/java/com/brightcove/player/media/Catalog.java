// Stand-in for the Brightcove Player SDK's Catalog (com.brightcove.player.media), the video service's look-up
// of videos by account token, which cannot be reached here. It answers from the videos registered on it for
// the token (none by default), later on the main thread as the service's answer would come.
package com.brightcove.player.media;

import android.os.Handler;
import android.os.Looper;

import com.brightcove.player.model.Video;

import java.util.HashMap;
import java.util.Map;

public class Catalog {

    private static final Map<String, Map<String, Video>> videosByToken = new HashMap<>();

    private final String token;

    public Catalog(String token) {
        this.token = token;
    }

    /**
     * Makes a video known to the catalogs of the given account token.
     */
    public static synchronized void register(String token, Video video) {
        Map<String, Video> videos = videosByToken.get(token);
        if (videos == null) {
            videos = new HashMap<>();
            videosByToken.put(token, videos);
        }
        videos.put(video.getId(), video);
    }

    public void findVideoByID(final String id, final VideoListener listener) {
        final Video video;
        synchronized (Catalog.class) {
            Map<String, Video> videos = videosByToken.get(token);
            video = videos != null ? videos.get(id) : null;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (video != null) {
                    listener.onVideo(video);
                } else {
                    listener.onError("No video " + id + " in the catalog");
                }
            }
        });
    }
}
