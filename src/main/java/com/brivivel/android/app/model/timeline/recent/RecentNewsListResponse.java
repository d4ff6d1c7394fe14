/*
 * Jackson-bound reply with the news entries in items; unknown keys are skipped, and a missing key
 * leaves items null.
 */
package com.brivivel.android.app.model.timeline.recent;

import com.brivivel.android.app.model.rss.RssFeed;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * Answer of recentNews.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RecentNewsListResponse {
    public List<RssFeed.RssEntry> items;
}
