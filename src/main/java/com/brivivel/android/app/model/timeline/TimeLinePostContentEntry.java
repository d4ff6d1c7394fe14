/*
 * Adds the post text, held in attrs, to the shared content fields; unknown keys in attrs are
 * skipped.
 */
package com.brivivel.android.app.model.timeline;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A text post. JSON type "post".
 */
public class TimeLinePostContentEntry extends AbstractTimeLineContentEntry {
    public Attrs attrs;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Attrs {
        public String text;
    }
}
