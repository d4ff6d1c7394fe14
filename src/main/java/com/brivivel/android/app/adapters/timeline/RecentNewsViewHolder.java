/*
 * Fills a BaseRecentItemViewHolder carousel with RSS entries: each page shows a title and a
 * snippet and opens the full entry when tapped. It keeps the TimeLineAdapter so that "more" can
 * call openPagerFeature with NewsFeature.
 */
package com.brivivel.android.app.adapters.timeline;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.guide.AboutDetailsFragment;
import com.brivivel.android.app.model.features.guide.page.NewsFeature;
import com.brivivel.android.app.model.rss.RssFeed;
import com.brivivel.android.app.model.timeline.recent.RecentItem;

/**
 * Carousel of the latest news; a page opens the entry, "more" opens the app's news feature.
 */
public class RecentNewsViewHolder extends BaseRecentItemViewHolder<RssFeed.RssEntry> {

    private final TimeLineAdapter mTimeLineAdapter;

    public RecentNewsViewHolder(TimeLineAdapter timeLineAdapter) {
        super(timeLineAdapter);
        mTimeLineAdapter = timeLineAdapter;
    }

    @Override
    public View createItemView(ViewGroup parent, int position, RssFeed.RssEntry data) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_item_recent_news, parent, false);
        ((TextView) view.findViewById(R.id.title_text_view)).setText(data.title);
        ((TextView) view.findViewById(R.id.text)).setText(data.contentSnippet);
        // The page shows only the snippet, but the tap passes the entry's title and full content
        // to AboutDetailsFragment.
        view.setOnClickListener(v -> getBaseSocialContentAdapter().getSocialAdapterContainer().getBaseActivity()
                .switchContent(AboutDetailsFragment.newInstance(data.title, data.content)));
        return view;
    }

    @Override
    public void handleMoreItemsClick() {
        // Uses the stored TimeLineAdapter rather than getBaseSocialContentAdapter, because
        // openPagerFeature is called on the TimeLineAdapter type.
        mTimeLineAdapter.openPagerFeature(NewsFeature.class);
    }

    @Override
    public String getTitle(RecentItem<RssFeed.RssEntry> recentItem) {
        return "Latest news";
    }

    @Override
    public int getMoreLayoutResource() {
        return R.layout.adapter_item_recent_more;
    }

    @Override
    public String getBottomButtonText() {
        return "Show all news";
    }
}
