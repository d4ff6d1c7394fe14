/*
 * Maps the news feature to its feeds, each naming a title and the address of one feed shown as a
 * page.
 */
package com.brivivel.android.app.model.features.guide.page;

import com.brivivel.android.app.model.features.base.Feature;
import com.brivivel.android.app.model.features.base.PagenableFeature;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * RSS news feeds, one page per feed. JSON type "news".
 */
public class NewsFeature extends Feature implements PagenableFeature<NewsFeature.Feed> {
    public List<Feed> feeds;

    @Override
    public List<Feed> getItems() {
        // Null when the JSON has no feeds.
        return feeds;
    }

    /**
     * Extra keys of a feed entry are skipped rather than failing the parse.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Feed {
        public String title;
        /** The feed address given to the RSS client. */
        public String url;
    }
}
