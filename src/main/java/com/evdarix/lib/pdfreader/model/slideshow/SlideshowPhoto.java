/*
 * Holds one slideshow picture read from a property map, with url and caption defaulting to empty
 * strings.
 */
package com.evdarix.lib.pdfreader.model.slideshow;

import java.util.Map;

public final class SlideshowPhoto {
    private final String url;

    private final String caption;

    private final int width;

    private final int height;

    public SlideshowPhoto(Map<String, Object> hash) {
        this.url = hash.containsKey("MLPictureURL") ? (String) hash.get("MLPictureURL") : "";
        this.caption = hash.containsKey("MLPictureCaption") ? (String) hash.get("MLPictureCaption") : "";
        // Width and height have no default: the map must hold both as Integer, since unboxing a
        // missing value throws.
        this.width = (Integer) hash.get("MLPictureWidth");
        this.height = (Integer) hash.get("MLPictureHeight");
    }

    public String getUrl() {
        return this.url;
    }

    public String getCaption() {
        return this.caption;
    }
}
