/*
 * Jackson-bound reply listing tweets. Both levels skip unknown JSON keys, and any key the JSON
 * lacks leaves its field null.
 */
package com.brivivel.android.app.model.timeline.recent;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;
import java.util.List;

/**
 * Answer of recentTweets.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RecentTweetsListResponse {
    public List<Tweet> items;

    /**
     * Static so Jackson can build it without an outer instance; it is also the item type of
     * RecentTwitterItem.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Tweet {
        public String id;
        public String text;
        public String name;
        public String screenName;
        public String profileImageUrl;
        public Date createdAt;
    }
}
