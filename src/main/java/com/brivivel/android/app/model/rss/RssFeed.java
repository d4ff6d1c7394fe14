/*
 * Maps a feed's title and entries; each entry keeps date and content as raw strings, and unknown
 * keys are skipped at both levels.
 */
package com.brivivel.android.app.model.rss;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * A feed in the Google feed API shape.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RssFeed {
    public String title;
    public List<RssEntry> entries;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class RssEntry {
        public String title;
        public String link;
        public String contentSnippet;
        public String content;
        /**
         * Kept as text, not parsed into a Date.
         */
        public String publishedDate;
        public String author;
        /** Not sent: the first picture of the content, found by the app. */
        public String imageURL;
    }
}
