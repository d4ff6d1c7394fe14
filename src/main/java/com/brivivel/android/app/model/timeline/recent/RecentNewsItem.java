/*
 * Carousel row of RSS entries under the fixed id "recent:news", holding the passed list as is.
 */
package com.brivivel.android.app.model.timeline.recent;

import com.brivivel.android.app.model.rss.RssFeed;

import java.util.List;

/**
 * The latest news of the event's feeds.
 */
public class RecentNewsItem extends RecentItem<RssFeed.RssEntry> {
    public RecentNewsItem(List<RssFeed.RssEntry> news) {
        super("recent:news", news);
    }
}
