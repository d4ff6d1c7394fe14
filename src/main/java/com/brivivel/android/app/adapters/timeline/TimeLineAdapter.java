/*
 * Feeds a list view with timeline items and gives each item one of seven view types by its class.
 * getView creates the matching TimelineViewHolder for a fresh row, which inflates, injects and
 * tags the view, or reuses the holder tagged on a recycled row, then binds the item. The item list
 * is held by reference: swap and setItems replace it and redraw, and getItems returns that same
 * list. openPagerFeature is package-private, so the holders in this package can call it through
 * their adapter reference to open a feature page in the host's activity.
 */
package com.brivivel.android.app.adapters.timeline;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivivel.android.app.activities.base.BaseAppActivity;
import com.brivivel.android.app.fragments.guide.PagerFragment;
import com.brivivel.android.app.model.attendee.AbstractStory;
import com.brivivel.android.app.model.features.base.Feature;
import com.brivivel.android.app.model.timeline.TimeLineDisplayGroup;
import com.brivivel.android.app.model.timeline.TimeLineItem;
import com.brivivel.android.app.model.timeline.TimeLinePhoto;
import com.brivivel.android.app.model.timeline.TimeLinePost;
import com.brivivel.android.app.model.timeline.quickpoll.QuickPollTimeLineItem;
import com.brivivel.android.app.model.timeline.recent.RecentAttendeeItem;
import com.brivivel.android.app.model.timeline.recent.RecentNewsItem;
import com.brivivel.android.app.model.timeline.recent.RecentTwitterItem;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.utils.FlowUtils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import timber.log.Timber;

/**
 * Rows of the event timeline (posts, photo groups, polls, recent carousels) and of an attendee's
 * activity (the same content plus stories). Each kind of item has its own view holder and view
 * type, so recycled rows keep their layout.
 */
public class TimeLineAdapter extends BaseSocialContentAdapter {

    /**
     * View type ids must stay within 0 to getViewTypeCount() - 1, because the list view uses them
     * to pick its recycle pools. createHolder maps each id to one holder class.
     */
    private static final int TYPE_POST = 0;
    private static final int TYPE_PHOTOS = 1;
    private static final int TYPE_POLL = 2;
    private static final int TYPE_RECENT_ATTENDEES = 3;
    private static final int TYPE_RECENT_TWEETS = 4;
    private static final int TYPE_RECENT_NEWS = 5;
    private static final int TYPE_STORY = 6;

    /**
     * True on the event timeline, false on an attendee's activity list.
     */
    private final boolean mIsTimeline;
    /**
     * Starts empty, so getCount is 0 before the first swap. swap stores the caller's list itself
     * rather than a copy, so later changes the caller makes to it show on the next redraw.
     */
    private List<TimeLineItem> mItems = new ArrayList<>();

    public TimeLineAdapter(SocialProvider socialProvider,
                           ObjectMapper objectMapper,
                           boolean isTimeline,
                           SocialAdapterContainer socialAdapterContainer,
                           ReactiveDataFacade reactiveDataFacade,
                           FlowUtils flowUtils) {
        super(socialProvider, objectMapper, socialAdapterContainer, reactiveDataFacade, flowUtils);
        mIsTimeline = isTimeline;
    }

    /**
     * Replaces the whole list and asks the list view to rebind every visible row; items are not
     * compared.
     */
    public void swap(List<TimeLineItem> items) {
        mItems = items;
        notifyDataSetChanged();
    }

    public void setItems(List<TimeLineItem> items) {
        swap(items);
    }

    public List<TimeLineItem> getItems() {
        return mItems;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public TimeLineItem getItem(int position) {
        return mItems.get(position);
    }

    /**
     * The id is just the row's position and is not taken from the item.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Must equal the number of TYPE_ constants, 0 to 6.
     */
    @Override
    public int getViewTypeCount() {
        return 7;
    }

    /**
     * A lone TimeLinePhoto shares the photo-group type because getView wraps it in a group before
     * binding. Any unlisted class throws, so every kind of item passed to swap must appear here.
     */
    @Override
    public int getItemViewType(int position) {
        TimeLineItem item = getItem(position);
        if (item instanceof TimeLinePost) {
            return TYPE_POST;
        } else if (item instanceof TimeLineDisplayGroup || item instanceof TimeLinePhoto) {
            return TYPE_PHOTOS;
        } else if (item instanceof QuickPollTimeLineItem) {
            return TYPE_POLL;
        } else if (item instanceof RecentAttendeeItem) {
            return TYPE_RECENT_ATTENDEES;
        } else if (item instanceof RecentTwitterItem) {
            return TYPE_RECENT_TWEETS;
        } else if (item instanceof RecentNewsItem) {
            return TYPE_RECENT_NEWS;
        } else if (item instanceof AbstractStory) {
            return TYPE_STORY;
        }
        throw new IllegalArgumentException("Unknown timeline item: " + item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TimelineViewHolder holder;
        // A fresh row gets the holder for its type. A recycled row already carries a holder of the
        // same type as its tag, because the list view recycles rows only within one view type.
        if (convertView == null) {
            holder = createHolder(getItemViewType(position));
            convertView = holder.createView(LayoutInflater.from(getContext()), parent);
            // Photo rows open the full-screen photos on a tap; other rows leave the tap to the
            // list's own item click.
            if (holder instanceof PhotosViewHolder) {
                convertView.setOnClickListener(holder);
            }
        } else {
            holder = (TimelineViewHolder) convertView.getTag();
        }
        TimeLineItem item = getItem(position);
        // A single photo is wrapped so that the photos holder always receives a
        // TimeLineDisplayGroup, whichever of the two classes the item was.
        if (item instanceof TimeLinePhoto) {
            item = groupOf((TimeLinePhoto) item);
        }
        holder.bindView(item, getContext());
        return convertView;
    }

    private TimelineViewHolder createHolder(int viewType) {
        switch (viewType) {
            case TYPE_POST:
                return new PostViewHolder(this);
            case TYPE_PHOTOS:
                return new PhotosViewHolder(this);
            case TYPE_POLL:
                return new PollQuestionTimeLineViewHolder(this);
            case TYPE_RECENT_ATTENDEES:
                return new RecentAttendeesViewHolder(this);
            case TYPE_RECENT_TWEETS:
                return new RecentTweetsViewHolder(this);
            case TYPE_RECENT_NEWS:
                return new RecentNewsViewHolder(this);
            // Reached only for TYPE_STORY, since getItemViewType has already thrown for any
            // unknown item.
            default:
                return new StoryViewHolder(this);
        }
    }

    /**
     * A single photo is shown as a group of one, under the photo's own id.
     */
    private static TimeLineDisplayGroup groupOf(TimeLinePhoto photo) {
        // A new group is built each time the row binds. Its entry list from singletonList is
        // immutable and holds exactly the one photo.
        TimeLineDisplayGroup group = new TimeLineDisplayGroup();
        group.id = photo.id;
        group.entry = Collections.singletonList(photo);
        return group;
    }

    /**
     * Opens the pages of the first feature of the given class in the current config, if any.
     */
    <F extends Feature> void openPagerFeature(Class<F> featureClass) {
        // Takes only the first config emitted, so the lookup runs once per call. If no feature of
        // the class exists, nothing happens; an error is only logged.
        BaseAppActivity activity = getSocialAdapterContainer().getBaseActivity();
        activity.getHoustonProvider().getApplicationConfig().first()
                .subscribe(config -> {
                    List<F> features = config.data.getFeaturesByClass(featureClass);
                    if (!features.isEmpty()) {
                        activity.switchContent(PagerFragment.newInstance(features.get(0)));
                    }
                }, e -> Timber.e(e, "can not open feature %s", featureClass.getSimpleName()));
    }
}
