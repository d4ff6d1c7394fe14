/*
 * Fills a BaseRecentItemViewHolder carousel with tweets from RecentTweetsListResponse: each page
 * shows the avatar, author name and text. Only "more" leads anywhere, asking the stored
 * TimeLineAdapter to open the Twitter feature. The title, the "more" layout and the button text
 * are fixed values.
 */
package com.brivivel.android.app.adapters.timeline;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.model.features.guide.page.TwitterFeature;
import com.brivivel.android.app.model.timeline.recent.RecentItem;
import com.brivivel.android.app.model.timeline.recent.RecentTweetsListResponse;
import com.brivivel.android.app.utils.Utils;

/**
 * Carousel of the latest tweets about the event; "more" opens the app's Twitter feature.
 */
public class RecentTweetsViewHolder extends BaseRecentItemViewHolder<RecentTweetsListResponse.Tweet> {

    private final TimeLineAdapter mTimeLineAdapter;

    public RecentTweetsViewHolder(TimeLineAdapter timeLineAdapter) {
        super(timeLineAdapter);
        mTimeLineAdapter = timeLineAdapter;
    }

    @Override
    public View createItemView(ViewGroup parent, int position, RecentTweetsListResponse.Tweet data) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_item_recent_tweet, parent, false);
        // The avatar goes into the badge_icon view, the same view id the attendee carousel uses
        // for its avatar.
        Utils.loadAvatarOrDefault(parent.getContext(), data.profileImageUrl, (ImageView) view.findViewById(R.id.badge_icon));
        ((TextView) view.findViewById(R.id.name_text_view)).setText(data.name);
        ((TextView) view.findViewById(R.id.text)).setText(data.text);
        // No click listener is set on the page, unlike the attendee and news carousels, so a tweet
        // page opens nothing by itself.
        return view;
    }

    @Override
    public void handleMoreItemsClick() {
        mTimeLineAdapter.openPagerFeature(TwitterFeature.class);
    }

    @Override
    public String getTitle(RecentItem<RecentTweetsListResponse.Tweet> recentItem) {
        return "Recent tweets";
    }

    @Override
    public int getMoreLayoutResource() {
        // Shares adapter_item_recent_more with the news and attendee carousels.
        return R.layout.adapter_item_recent_more;
    }

    @Override
    public String getBottomButtonText() {
        return "Show all tweets";
    }
}
