/*
 * Holds a slideshow parsed from a property map: each entry under photos becomes a SlideshowPhoto,
 * and the title, description and format strings are copied, defaulting to empty strings when their
 * keys are absent. The photo list is exposed only as an unmodifiable view, and the description and
 * format fields surface only through toString.
 */
package com.evdarix.lib.pdfreader.model.slideshow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class Slideshow {
    private final List<SlideshowPhoto> photos;

    private final String title;

    private final String description;

    private final String formatVersion;

    private final String formatName;

    public Slideshow(Map<String, Object> hash) {
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> photos = hash.containsKey("photos") ? (List<Map<String, Object>>) hash.get("photos")
                : Collections.<Map<String, Object>>emptyList();
        this.photos = new ArrayList<>(photos.size());
        for (Map<String, Object> photo : photos) {
            this.photos.add(new SlideshowPhoto(photo));
        }
        this.title = hash.containsKey("MLSlideshowTitle") ? (String) hash.get("MLSlideshowTitle") : "";
        this.description = hash.containsKey("MLSlideshowDescription") ? (String) hash.get("MLSlideshowDescription")
                : "";
        this.formatVersion = hash.containsKey("MLFormatVersion") ? (String) hash.get("MLFormatVersion") : "";
        this.formatName = hash.containsKey("MLFormatName") ? (String) hash.get("MLFormatName") : "";
    }

    public List<SlideshowPhoto> getPhotos() {
        return Collections.unmodifiableList(this.photos);
    }

    public String getTitle() {
        return this.title;
    }

    @Override
    public String toString() {
        // A null locale applies no localization to the formatted text.
        return String.format((Locale) null,
                "mPages: %s\nmTitle: %s\nmDescription: %s\nmFormatVersion: %s\nmFormatName: %s", this.photos.toString(),
                this.title, this.description, this.formatVersion, this.formatName);
    }
}
