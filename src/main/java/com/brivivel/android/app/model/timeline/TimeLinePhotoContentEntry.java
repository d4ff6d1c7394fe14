/*
 * Adds a photo's title and picture address to the shared content fields; unknown keys in attrs are
 * ignored.
 */
package com.brivivel.android.app.model.timeline;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A photo with its caption. JSON type "photo".
 */
public class TimeLinePhotoContentEntry extends AbstractTimeLineContentEntry {
    public Attrs attrs;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Attrs {
        public String title;
        public String url;
    }
}
