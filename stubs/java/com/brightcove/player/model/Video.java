// Stand-in for the Brightcove Player SDK's Video (com.brightcove.player.model), a video of the video service,
// which is not served here. It holds the video's properties; "id" names it in a catalog.
package com.brightcove.player.model;

import java.util.HashMap;
import java.util.Map;

public class Video {

    private final Map<String, Object> properties;

    public Video(Map<String, Object> properties) {
        this.properties = new HashMap<>(properties);
    }

    public String getId() {
        return (String) properties.get("id");
    }
}
