/*
 * Binds one attendee story row. The item is cast to a story, and the story's verb, target and
 * actor are turned into one line of text; the actor's avatar and the story's relative age are also
 * shown. inflateView supplies the layout when TimelineViewHolder.createView builds the row.
 */
package com.brivivel.android.app.adapters.timeline;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.model.attendee.AbstractStory;
import com.brivivel.android.app.model.timeline.TimeLineItem;
import com.brivivel.android.app.model.timeline.TimeLinePostContentEntry;
import com.brivivel.android.app.utils.Utils;

/**
 * A story of an attendee's activity: "<actor> liked|commented a post|photo", with the actor's
 * avatar and the story's age. The list's own item click opens the story's target.
 */
public class StoryViewHolder extends TimelineViewHolder {

    @InjectView(R.id.badge_icon)
    ImageView mBadgeIcon;
    @InjectView(R.id.text)
    TextView mText;
    @InjectView(R.id.time_text_view)
    TextView mTime;

    public StoryViewHolder(BaseSocialContentAdapter baseSocialContentAdapter) {
        super(baseSocialContentAdapter);
    }

    @Override
    protected void bindView(TimeLineItem entry, Context context) {
        // The adapter gives this holder only AbstractStory items, because getItemViewType throws
        // for any class it does not list.
        AbstractStory story = (AbstractStory) entry;
        // Any verb other than exactly "like", null included, reads as "commented".
        String verb = "like".equals(story.entry.verb) ? "liked" : "commented";
        // Any target that is not a post entry, null included, reads as "photo". For example, a
        // like on a post becomes "<actor name> liked a post".
        String object = story.entry.target instanceof TimeLinePostContentEntry ? "post" : "photo";
        mText.setText(String.format("%s %s a %s", story.entry.actor.badge.attrs.name, verb, object));
        Utils.loadAvatarOrDefault(context, story.entry.actor.badge.attrs.icon, mBadgeIcon);
        mTime.setText(Utils.getRelativeTimeSpanString(story.getTimeStamp().getTime()));
    }

    @Override
    protected View inflateView(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.adapter_item_story, parent, false);
    }
}
