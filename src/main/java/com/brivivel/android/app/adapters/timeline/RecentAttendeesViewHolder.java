/*
 * Fills a BaseRecentItemViewHolder carousel with attendees: createItemView inflates one page per
 * attendee showing the avatar, badge name and company. A tap on a page or on "more" calls
 * switchContent on the container's base activity, opening either that attendee's activity screen
 * or the attendee list. The title, the "more" layout and the button text are fixed values.
 */
package com.brivivel.android.app.adapters.timeline;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.AttendeeActivityFragment;
import com.brivivel.android.app.fragments.AttendeeFragment;
import com.brivivel.android.app.model.attendee.Attendee;
import com.brivivel.android.app.model.timeline.recent.RecentItem;
import com.brivivel.android.app.utils.Utils;

/**
 * Carousel of the attendees who joined lately; a page opens the attendee's profile, "more" opens
 * the attendees list.
 */
public class RecentAttendeesViewHolder extends BaseRecentItemViewHolder<Attendee> {

    public RecentAttendeesViewHolder(BaseSocialContentAdapter baseSocialContentAdapter) {
        super(baseSocialContentAdapter);
    }

    @Override
    public View createItemView(ViewGroup parent, int position, Attendee data) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_item_recent_attendee, parent, false);
        // The avatar, name and company all come from data.badge.attrs, so every attendee passed in
        // needs a badge with attributes.
        Utils.loadAvatarOrDefault(parent.getContext(), data.badge.attrs.icon, (ImageView) view.findViewById(R.id.badge_icon));
        ((TextView) view.findViewById(R.id.name_text_view)).setText(data.badge.attrs.name);
        Utils.setValueOrHide(data.badge.attrs.company, (TextView) view.findViewById(R.id.company_text_view));
        // The listener captures this attendee's id, so each page opens its own attendee in
        // AttendeeActivityFragment.
        view.setOnClickListener(v -> getBaseSocialContentAdapter().getSocialAdapterContainer().getBaseActivity()
                .switchContent(AttendeeActivityFragment.newInstance(data.id)));
        return view;
    }

    @Override
    public void handleMoreItemsClick() {
        getBaseSocialContentAdapter().getSocialAdapterContainer().getBaseActivity()
                .switchContent(new AttendeeFragment());
    }

    @Override
    public String getTitle(RecentItem<Attendee> recentItem) {
        // Fixed text; the recentItem argument is not used.
        return "New attendees";
    }

    @Override
    public int getMoreLayoutResource() {
        return R.layout.adapter_item_recent_more;
    }

    @Override
    public String getBottomButtonText() {
        return "Show all attendees";
    }
}
