/*
 * Carousel row of tweets under the fixed id "recent:tweets", keeping the passed list as given.
 */
package com.brivivel.android.app.model.timeline.recent;

import java.util.List;

/**
 * The latest tweets about the event.
 */
public class RecentTwitterItem extends RecentItem<RecentTweetsListResponse.Tweet> {
    public RecentTwitterItem(List<RecentTweetsListResponse.Tweet> tweets) {
        super("recent:tweets", tweets);
    }
}
